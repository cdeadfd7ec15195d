/*
 * Holds a chess game's engine state in static fields, on a 12-wide bordered board. It provides the
 * routines that take moves back, test legality and attacks, step the move history backwards and
 * forwards, and score positions. The history lives in historyMoves as encoded moves: squareCount moves
 * are played and historyLength marks the end of the redo range. Undo and redo decode an entry,
 * reverse or replay it, adjust the capture tallies and move texts, then flip activeSide. Legality
 * is tested once side_ already names the side to reply, by asking isSquareAttacked about the
 * mover's king. Scores are built from white's view and negated unless side_ is 1.
 */
import javax.microedition.lcdui.game.GameCanvas;

class ChessCanvas extends GameCanvas implements Runnable {

    // Piece types: 1=WP, 2=BP, 3=WN, 4=BN, 5=WK, 6=BK, 7=WR, 8=BR, 9=WQ, 10=BQ, 11=WB, 12=BB, 13=empty
    // The board is 12 squares wide with a two-square border (0 = off board); a1 = 26, h8 = 117

    private static String versionKey = "MIDlet-Version";
    static View firstView;
    static View secondView;
    static boolean recordFlag = false;
    static boolean filled = false;
    static boolean animating = false;
    static boolean enabled = true;
    static int state = 0;
    static boolean recordPending = false;
    static boolean resourceFlag = true;
    static int elementCount = 0;
    static int indexValue = 0;
    static int keyDelay = 3;
    static int lengthValue = 1;
    static int nextValue = 2;
    static int recordId = 1;
    static int alphaLevel = 0;
    static int storeSize = 10;
    static int clipValue = 0;
    static int colorValue = 0;

    // Point values for piece types (indexed by piece type, negative for black)
    static short[] currentValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};

    /**
     * One tally per piece type 1 to 12, at index type minus one; undoing a capture lowers the
     * captured type's entry and redoing it raises the entry again.
     */
    static int[] recordCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};

    // Unsigned point values for piece types
    static int[] absoluteValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};

    // Piece at each square
    static byte[] board = new byte[144];
    static byte[] boardBackup = new byte[144];
    static int bestFrom = 0;

    // Current search depth
    static int searchPly;
    static int[][] attackMap = new int[15][15];
    static long[] timers = new long[15];
    static Move[] bestMove = new Move[15];

    /**
     * Set by undoLastMove to the score stored for the position it steps back to.
     */
    static int currentHash;
    static int enPassantSquare;
    /**
     * A value of 1 makes the evaluations return white's view unchanged, otherwise negated; every
     * take-back branch flips it once with XOR 1.
     */
    static int side_;
    /**
     * Cleared whenever a white castling is taken back.
     */
    static int lastTick;
    /**
     * Cleared whenever a black castling is taken back.
     */
    static int blackCastleState;
    /**
     * Reloaded from clockStack on take-back and from halfMoveHistory on undo; switchSide copies it into
     * savedIndex.
     */
    static int fiftyMoveCount;
    /**
     * Lowered by one on every take-back.
     */
    static int recordCount;
    /**
     * Cleared by undoLastMove; a nonzero value makes a full redo call startThinking.
     */
    static int endReason;
    /**
     * While this is below nonPawnCount, evaluateEndgame widens any lead of more than 90.
     */
    static int moveThreshold;

    // Number of non-pawn pieces on the board
    static int nonPawnCount;

    // Number of entries in pieceSquares
    static int pieceCount;

    // King squares: white, black
    static int whiteKingSquare;
    static int blackKingSquare;

    // Square of each piece, and piece id at each square
    static int[] pieceSquares;
    /**
     * Four straight steps, each walked until a square holding 0.
     */
    static int[] rookOffsets;
    /**
     * Four diagonal steps; isSquareAttacked treats odd indices as the directions toward an
     * attacking white pawn and even ones toward an attacking black pawn.
     */
    static int[] bishopOffsets;
    /**
     * Eight knight jumps, each tested for one step only.
     */
    static int[] knightOffsets;
    /**
     * Per-square counter; every square a take-back touches is lowered by one.
     */
    static int[] squareMoveCounts;
    /**
     * For every listed piece, pieceSquares[pieceIndex[s]] equals s; the take-back code updates
     * both arrays together to keep that true.
     */
    static int[] pieceIndex;
    /**
     * Indexed by searchPly; a take-back reloads fiftyMoveCount from it, so searchPly must
     * point at the entry matching the move.
     */
    static int[] clockStack;

    /**
     * Scratch Move for the step being undone or redone; both paths set it back to null at the end.
     */
    static Move currentMove;

    static String moveText2;
    static String solutionText;
    static String moveTextWhite;
    static String blackMoveText;

    // Game history
    static int[] historyMoves;
    /**
     * Moves currently played; historyMoves[0] to historyMoves[squareCount - 1] is the live history.
     */
    static int squareCount;
    /**
     * End of the redoable history, never below squareCount; redo stops when squareCount reaches
     * it, and switchSide lowers it to squareCount.
     */
    static int historyLength;
    /**
     * Score per history entry; undoLastMove puts the top two back and sets currentHash from the
     * top one.
     */
    static int[] moveScores;
    /**
     * halfMoveHistory[n] holds fiftyMoveCount as it stood after n moves, as redoOneMove writes it.
     */
    static byte[] halfMoveHistory;

    // Piece-square bonuses
    static byte[] bishopBonus;
    static byte[] knightBonus;
    static byte[] whitePawnBonus;
    static byte[] blackPawnBonus;
    static byte[] kingBonus;
    /**
     * Indexed by piece type, then square; evaluateMaterial adds pieceTables[type][square] to each
     * piece's value.
     */
    static byte[][] pieceTables;

    /**
     * Always 0 or 1; flipped after every undo and redo step.
     */
    static byte activeSide;
    /**
     * Set by switchSide to the opposite of activeSide; undo and redo run pickMove with activeSide
     * temporarily set to it.
     */
    static byte otherSide;
    static int savedIndex;
    static int savedHistoryTop;
    static boolean hintActive;
    static byte playMode;
    /**
     * True only while unwindStack runs, so that each undo skips its own rebuild.
     */
    static boolean undoingAll;
    /**
     * True while redoMoves replays all but its last move, so those redos skip the refresh work.
     */
    static boolean redoingAll;

    // Pawn structure scratch, indexed by file
    static int[] blackPawnsOnFile;
    static int[] whitePawnsOnFile;
    /**
     * At the start of each evaluateEndgame call, whitePawnMinRank is set to 7 and blackPawnMaxRank
     * to 2; these values stand for a file without pawns of that colour.
     */
    static int[] whitePawnMinRank;
    static int[] blackPawnMaxRank;

    static boolean autoMove;
    static boolean helpDone;
    static boolean puzzleMode;
    /**
     * Values 6 and 0 make isMoveAllowed skip the king test in puzzle mode.
     */
    static byte difficulty;
    static boolean autoPlay;

    // Takes a move back: the moved piece returns, the captured piece and a castled rook are restored
    private static final Move applyMove(Move m) {
        // The move's fields are only read; m itself is never changed and is returned as passed.
        byte enPassantFlag = m.enPassant;
        byte fromSquare = m.from;
        byte toSquare = m.to;
        byte capturedPiece = m.captured;
        byte promotionPiece = m.promotion;
        byte castleType = m.castling;

        // fiftyMoveCount is read back from clockStack at index searchPly.
        recordCount--;
        fiftyMoveCount = clockStack[searchPly];
        // The id at to goes back to from, the captured piece's id kept in m.pieceId returns to to,
        // and pieceSquares is pointed at both squares again.
        pieceIndex[fromSquare] = pieceIndex[toSquare];
        pieceIndex[toSquare] = m.pieceId;
        pieceSquares[pieceIndex[toSquare]] = toSquare;
        pieceSquares[pieceIndex[fromSquare]] = fromSquare;
        // Any captured value other than 1, 2 or 13 raises nonPawnCount by one.
        switch (capturedPiece) {
            case 1:
            case 2:
            case 13:
                break;

            default:
                nonPawnCount++;
                break;
        }

        // The branch is chosen by what now stands on to, i.e. the piece that moved; a promoted
        // pawn shows up as its new piece and is handled further down.
        if (board[toSquare] == 1)  // white pawn
        {
            if (enPassantFlag != 0)  // en passant
            {
                // The to square empties, the white pawn goes back to from, and the black pawn
                // reappears one rank lower at to - 12. A capture to e6 (90) puts the black pawn
                // back on e5 (78).
                board[toSquare] = 13;  // empty
                board[fromSquare] = 1;
                board[toSquare - 12] = 2;
                squareMoveCounts[toSquare]--;
                squareMoveCounts[fromSquare]--;
                squareMoveCounts[toSquare - 12]--;
                // Every branch flips side_ exactly once, handing the turn back to the side that
                // made the move.
                side_ ^= 1;
                // The captured pawn's id follows it to to - 12, and to is left with no id.
                pieceIndex[toSquare - 12] = m.pieceId;
                pieceSquares[m.pieceId] = toSquare - 12;
                pieceIndex[toSquare] = 0;
                return m;
            }

            // On a normal pawn move, to gets back whatever it held before, 13 if it was empty.
            board[toSquare] = capturedPiece;
            board[fromSquare] = 1;
            squareMoveCounts[toSquare]--;
            squareMoveCounts[fromSquare]--;
            side_ ^= 1;
            return m;
        } else if (board[toSquare] == 2)  // black pawn
        {
            if (enPassantFlag != 0)  // en passant
            {
                // Mirror of the white case: a black capture to e3 (54) puts the white pawn back on
                // e4 (66), at to + 12.
                board[toSquare] = 13;  // empty
                board[fromSquare] = 2;
                board[toSquare + 12] = 1;

                squareMoveCounts[toSquare]--;
                squareMoveCounts[fromSquare]--;
                squareMoveCounts[toSquare + 12]--;

                side_ ^= 1;

                pieceIndex[toSquare + 12] = m.pieceId;
                pieceSquares[m.pieceId] = toSquare + 12;
                pieceIndex[toSquare] = 0;
                return m;
            }

            board[toSquare] = capturedPiece;
            board[fromSquare] = 2;
            squareMoveCounts[toSquare]--;
            squareMoveCounts[fromSquare]--;

            side_ ^= 1;
            return m;
        } else if (board[toSquare] != 5 && board[toSquare] != 6 && promotionPiece == 0) // neither a king nor a promotion
        {
            // Any other piece simply moves back; kings are excluded because they also carry the
            // king-square fields and castling.
            board[fromSquare] = board[toSquare];
            board[toSquare] = capturedPiece;
            squareMoveCounts[toSquare]--;
            squareMoveCounts[fromSquare]--;
            side_ ^= 1;
            return m;
        }
        // promotion: the pawn comes back
        if (promotionPiece != 0) {
            // White piece types are odd, so an odd code on to means a white promotion; the
            // promoted piece is replaced by a pawn of that colour on from.
            if (board[toSquare] % 2 != 0)  // white
            {
                board[toSquare] = capturedPiece;
                board[fromSquare] = 1;
                squareMoveCounts[toSquare]--;
                squareMoveCounts[fromSquare]--;
                side_ ^= 1;
                return m;
            } else {
                board[toSquare] = capturedPiece;
                board[fromSquare] = 2;

                squareMoveCounts[toSquare]--;
                squareMoveCounts[fromSquare]--;
                side_ ^= 1;
                return m;
            }
        } else if (board[toSquare] == 5) {
            // whiteKingSquare holds the white king square that attack tests read, so it must follow
            // the king back to from.
            whiteKingSquare = fromSquare;
            board[toSquare] = capturedPiece;
            board[fromSquare] = 5;
            squareMoveCounts[toSquare]--;
            squareMoveCounts[fromSquare]--;
            side_ ^= 1;
            if (castleType == 1) // rook moved from h1
            {
                // The rook returns from f1 (31) to h1 (33), and its id is carried across so
                // pieceSquares stays in step.
                board[33] = 7;  // WR
                board[31] = 13; // empty
                squareMoveCounts[33]--;
                squareMoveCounts[31]--;

                lastTick = 0;
                pieceIndex[33] = pieceIndex[31];  // update piece id of moved rook
                pieceIndex[31] = 0;

                pieceSquares[pieceIndex[33]] = 33;
            } else if (castleType == 2) // rook moved from a1
            {
                // The rook returns from d1 (29) to a1 (26).
                board[26] = 7;  // WR
                board[29] = 13; // empty
                squareMoveCounts[26]--;
                squareMoveCounts[29]--;

                lastTick = 0;
                pieceIndex[26] = pieceIndex[29];  // update piece id of moved rook
                pieceIndex[29] = 0;

                pieceSquares[pieceIndex[26]] = 26;
            }
            return m;
        } else  // BK
        {
            // blackKingSquare tracks the black king, so it goes back to from.
            blackKingSquare = fromSquare;
            board[toSquare] = capturedPiece;
            board[fromSquare] = 6;
            squareMoveCounts[toSquare]--;
            squareMoveCounts[fromSquare]--;

            side_ ^= 1;
            if (castleType == 3) // rook moved from h8
            {
                // The rook returns from f8 (115) to h8 (117).
                board[117] = 8;  // BR
                board[115] = 13; // empty
                squareMoveCounts[117]--;
                squareMoveCounts[115]--;

                blackCastleState = 0;
                pieceIndex[117] = pieceIndex[115];  // update piece id of moved rook
                pieceIndex[115] = 0;
                pieceSquares[pieceIndex[117]] = 117;
            } else if (castleType == 4) // rook moved from a8
            {
                // The rook returns from d8 (113) to a8 (110).
                board[110] = 8;  // BR
                board[113] = 13; // empty
                squareMoveCounts[110]--;
                squareMoveCounts[113]--;

                blackCastleState = 0;
                pieceIndex[110] = pieceIndex[113];  // update piece id of moved rook
                pieceIndex[113] = 0;
                pieceSquares[pieceIndex[110]] = 110;
            }
            return m;
        }

    }

    // Is the move legal: no castling through check, and no own king left in check?
    private static final boolean isMoveAllowed(Move m) {
        byte castleType = m.castling;
        // Castling codes 1 to 4 test the king's start, crossing and landing squares against the
        // enemy, and any other nonzero code is refused; the king-in-check test further down is not
        // applied to castling.
        if (castleType != 0) {
            if (castleType == 1)  // white king-side castling
            {
                // Side 0 asks whether black attacks the square, so e1 (30), f1 (31) and g1 (32)
                // must all be free of black attacks.
                if (isSquareAttacked(30, 0))
                    return false;
                if (isSquareAttacked(31, 0))
                    return false;
                if (isSquareAttacked(32, 0))
                    return false;
                return true;
            }
            if (castleType == 2)  // white queen-side castling
            {
                // Queen-side tests e1, d1 (29) and c1 (28); b1 is not tested because the king
                // never crosses it.
                if (isSquareAttacked(30, 0))
                    return false;
                if (isSquareAttacked(29, 0))
                    return false;
                if (isSquareAttacked(28, 0))
                    return false;
                return true;
            }
            if (castleType == 3)  // black king-side castling
            {
                // Side 1 asks whether white attacks: e8 (114), f8 (115) and g8 (116) are tested.
                if (isSquareAttacked(114, 1))
                    return false;
                if (isSquareAttacked(115, 1))
                    return false;
                if (isSquareAttacked(116, 1))
                    return false;
                return true;
            }
            if (castleType == 4)  // black queen-side castling
            {
                // The tested squares are e8, d8 (113) and c8 (112).
                if (isSquareAttacked(114, 1))
                    return false;
                if (isSquareAttacked(113, 1))
                    return false;
                if (isSquareAttacked(112, 1))
                    return false;
                return true;
            }
            return false;
        } else {
            // In puzzle mode, when difficulty is 6 or 0, every non-castling move is
            // accepted without testing the king.
            if (puzzleMode && (difficulty == 6 || difficulty == 0))
                return true;
            // An odd side_ means black just moved, so the black king in blackKingSquare must not be
            // attacked by white; otherwise the white king in whiteKingSquare is tested against black.
            if ((side_ % 2) == 1) {
                if (isSquareAttacked(blackKingSquare, 1))
                    return false;
                return true;
            } else {
                if (isSquareAttacked(whiteKingSquare, 0))
                    return false;
                return true;
            }
        }
    }

    // Is current side's king attacked?
    private static final boolean isKingAttacked() {
        // With side_ 1 the white king is tested against black attacks (argument 0); otherwise the
        // black king is tested against white.
        if (side_ == 1) {
            if (isSquareAttacked(whiteKingSquare, 0))
                return true;
        } else {
            if (isSquareAttacked(blackKingSquare, 1))
                return true;
        }
        return false;
    }

    // Is the square of side defender attacked by the other side?
    private static final boolean isSquareAttacked(int sq, int defender) {
        // defender names the defending side and only its parity counts: an odd defender scans for
        // white attackers, an even one for black.
        if (defender % 2 != 0) // attacked by white pieces
        {    // rook attack
            // On each line the first square is tested for the enemy king. The walk then goes on
            // until it meets a square holding 0: a rook or queen ends it with true, any other
            // piece blocks the line, and only empty squares (13) let it continue.
            for (int dir = 0; dir < 4; dir++) {
                int index = sq + rookOffsets[dir];
                if (board[index] == 5)  // white King
                    return true;
                while (board[index] != 0) {
                    if (board[index] == 7 || board[index] == 9)
                        return true;
                    if (board[index] != 13)
                        break;
                    index += rookOffsets[dir];
                }
            }

            // bishop attack
            for (int dir = 0; dir < 4; dir++) {
                int diagonalIndex = sq + bishopOffsets[dir];
                // A white pawn attacks from the rank below, so it counts only in odd-indexed
                // directions; those entries of bishopOffsets must therefore be the two negative
                // diagonals, -11 and -13.
                if (board[diagonalIndex] == 1 && dir % 2 != 0)
                    return true;
                if (board[diagonalIndex] == 5)  // white King
                    return true;
                while (board[diagonalIndex] != 0) {
                    if (board[diagonalIndex] == 11 || board[diagonalIndex] == 9)
                        return true;
                    if (board[diagonalIndex] != 13)
                        break;
                    diagonalIndex += bishopOffsets[dir];
                }
            }

            // knight attack
            for (int dir = 0; dir < 8; dir++) {
                // The two-square border keeps knight jumps inside the array. With jumps of at most
                // 25, h8 (117) reaches 142 and a1 (26) reaches 1, both within 0 to 143 and both
                // border squares holding 0.
                int knightMove = sq + knightOffsets[dir];
                if (board[knightMove] == 3)
                    return true;
            }
        } else {
            // rook attack
            for (int dir = 0; dir < 4; dir++) {
                int index = sq + rookOffsets[dir];
                if (board[index] == 6)    // black King
                    return true;
                while (board[index] != 0) {
                    if (board[index] == 8 || board[index] == 10)
                        return true;
                    if (board[index] != 13)
                        break;
                    index += rookOffsets[dir];
                }
            }

            // bishop attack
            for (int dir = 0; dir < 4; dir++) {
                int diagonalIndex = sq + bishopOffsets[dir];
                // A black pawn attacks from the rank above, so it counts only in even-indexed
                // directions, which must be +11 and +13.
                if (board[diagonalIndex] == 2 && dir % 2 == 0)
                    return true;
                if (board[diagonalIndex] == 6)    // black King
                    return true;
                while (board[diagonalIndex] != 0) {
                    if (board[diagonalIndex] == 12 || board[diagonalIndex] == 10)
                        return true;
                    if (board[diagonalIndex] != 13)
                        break;
                    diagonalIndex += bishopOffsets[dir];
                }
            }

            // knight attack
            for (int dir = 0; dir < 8; dir++) {
                int knightMove = sq + knightOffsets[dir];
                if (board[knightMove] == 4)
                    return true;
            }
        }
        return false;
    }

    // Do two moves match?
    private static final boolean sameMove(Move a, Move b) {
        // Every field must match, pieceId included; two moves between the same squares with a
        // different capture or promotion count as different.
        return (a.from == b.from && a.to == b.to && a.captured == b.captured && a.castling == b.castling
                && a.promotion == b.promotion && a.enPassant == b.enPassant && a.pieceId == b.pieceId);
    }

    // Swap sides
    private static final void switchSide() {
        // Only otherSide changes here: it becomes the opposite of activeSide (1 for 0, 0 for 1),
        // while activeSide keeps its value.
        otherSide = (byte) ((activeSide + 1) % 2);
        resetSelection();
        // The old redo limit is kept in savedHistoryTop and historyLength drops to squareCount, so
        // redoOneMove finds nothing left to replay; fiftyMoveCount is saved in savedIndex
        // alongside.
        savedHistoryTop = historyLength;
        historyLength = squareCount;
        savedIndex = fiftyMoveCount;
        hintActive = true;
        state = 6;
    }

    // Undo all moves
    private static final void unwindStack() {
        // With no moves played, only setStatus is called and the board is left alone.
        if (squareCount == 0) {
            setStatus(103, 48, 2000, 6);
        } else {
            // undoingAll makes each undoLastMove skip its rebuild of patterns and move lists,
            // which is then done once after the loop; undoing ten moves rebuilds once rather than
            // ten times.
            undoingAll = true;
            while (squareCount > 0)
                undoLastMove();
            undoingAll = false;
            resetPatterns();
            generateMoves(false);
        }
    }


    // Undo last move
    private static final void undoLastMove() {
        if (squareCount == 0) {
            setStatus(103, 48, 2000, 6);
            return;
        }
        resetSelection();
        recordFlag = false;
        endReason = 0;
        // The scores of the top two history entries are read before anything changes and written
        // back at the end, so the calls in between cannot leave them altered.
        int lastHash = moveScores[squareCount - 1];
        int prevHash = squareCount > 1 ? moveScores[squareCount - 2] : 0;
        --squareCount;
        // The last move is decoded from historyMoves and taken back; a real capture (neither 0 nor 13)
        // lowers that type's tally in recordCounts.
        currentMove = decodeMove(historyMoves[squareCount]);
        applyMove(currentMove);
        if (currentMove.captured != 13 && currentMove.captured != 0)
            recordCounts[currentMove.captured - 1]--;
        // Back at the start there is no previous move, so enPassantSquare is cleared and the three
        // move texts are set to six spaces.
        if (squareCount == 0) {
            enPassantSquare = 0;
            moveText2 = "      ";
            moveTextWhite = moveText2;
            blackMoveText = moveText2;
        } else {
            // The move that is now last is taken back and at once played again, which rebuilds
            // whatever state playMove leaves after the latest move while the board ends where it
            // was.
            currentMove = decodeMove(historyMoves[squareCount - 1]);
            applyMove(currentMove);
            playMove(currentMove);
            if (squareCount > 1) {
                // The text shown is for the move before that one, at squareCount - 2; with only
                // one move left the text is blank.
                currentMove = decodeMove(historyMoves[squareCount - 2]);
                moveText2 = "" + moveToString(currentMove);
                moveText2 = "" + formatMoveText(moveText2, currentMove);
            } else
                moveText2 = "      ";
            if (activeSide != 0)  // black
                moveTextWhite = moveText2;
            else
                blackMoveText = moveText2;
        }
        // Unless unwindStack is running, patterns are reset and, when autoMove is set, rebuilt by
        // running pickMove over every remaining move with activeSide set to otherSide.
        // countPatterns and generateMoves then refresh, at a cost of one pickMove per move still
        // in the history.
        if (!undoingAll) {
            resetPatterns();
            helpDone = true;
            byte savedSide = activeSide;
            activeSide = otherSide;
            for (int i1 = 0; i1 < squareCount; i1++) {
                if (autoMove)
                    pickMove(decodeMove(historyMoves[i1]));
            }
            activeSide = savedSide;
            helpDone = false;
            countPatterns();
            generateMoves(false);
        }
        // advance turn
        state = 6;
        // solutionText takes the move text only when otherSide and activeSide differ, and this is
        // checked before activeSide flips.
        if (otherSide != activeSide) {
            solutionText = moveText2;
        }
        activeSide = (byte) ((activeSide + 1) % 2);
        filled = false;
        currentMove = null;
        if (playMode == 1)
            notifyMoveChanged();
        // halfMoveHistory holds the value saved when the history last stood at this many moves.
        fiftyMoveCount = halfMoveHistory[squareCount];
        if (squareCount > 0)
            moveScores[squareCount - 1] = prevHash;
        moveScores[squareCount] = lastHash;
        // From 5 moves back to 4, currentHash becomes the value read at the start from
        // moveScores[4].
        currentHash = lastHash;
    }

    // Redo all undone moves
    private static final void redoMoves() {
        // squareCount equal to historyLength means the redo range is empty.
        if (squareCount == historyLength) {
            setStatus(104, 48, 2000, 6);
            return;
        }
        // All but the last move replay with redoingAll and helpDone set, so those redos skip
        // pattern counting, move generation, thinking and advice; the last one runs with both
        // cleared and does that work once. From 3 moves with 7 in the history, moves 4 to 6 replay
        // quietly and move 7 in full.
        redoingAll = true;
        helpDone = true;
        while (squareCount < historyLength - 1)
            redoOneMove();
        helpDone = false;
        redoingAll = false;
        if (squareCount < historyLength)
            redoOneMove();
    }

    // Redo next undone move
    private static final void redoOneMove() {
        if (squareCount == historyLength) {
            setStatus(104, 48, 2000, 6);
            return;
        }
        resetSelection();
        // The stored move is decoded, played and encoded back into the same slot, so the entry is
        // rebuilt from the Move as it stands after playMove.
        currentMove = decodeMove(historyMoves[squareCount]);
        playMove(currentMove);
        historyMoves[squareCount] = encodeMove(currentMove);
        // pickMove runs with activeSide swapped to otherSide, matching the replay in undoLastMove.
        byte savedSide = activeSide;
        activeSide = otherSide;
        if (autoMove)
            pickMove(currentMove);
        activeSide = savedSide;
        if (!redoingAll) {
            countPatterns();
            generateMoves(!puzzleMode);
        }
        moveText2 = "" + moveToString(currentMove);
        moveText2 = "" + formatMoveText(moveText2, currentMove);
        if (activeSide == 0)  // white
            moveTextWhite = moveText2;
        else
            blackMoveText = moveText2;
        // A real capture raises the captured type's tally, the reverse of the decrement on undo.
        if (currentMove.captured != 13 && currentMove.captured != 0)
            recordCounts[currentMove.captured - 1]++;
        // halfMoveHistory[n] keeps fiftyMoveCount after n moves so undoLastMove can read it back.
        ++squareCount;
        halfMoveHistory[squareCount] = (byte) fiftyMoveCount;
        if (otherSide != activeSide) {
            solutionText = moveText2;
        }
        activeSide = (byte) ((activeSide + 1) % 2);
        filled = false;
        state = 6;
        currentMove = null;
        if (playMode == 1)
            notifyMoveChanged();
        // Only on a full redo while the computer is not thinking: a nonzero endReason starts
        // thinking, otherwise autoPlay is cleared at the end of the history if animating is set,
        // and findAdvice runs in both cases.
        if (!redoingAll && !puzzleMode) {
            if (endReason != 0)
                startThinking();
            else if (squareCount == historyLength && animating)
                autoPlay = false;
            findAdvice();
        }
    }


    // Simple board scan evaluation (material + positional)
    private static final long evaluateMaterial() {
        // Each piece in pieceSquares[1] to pieceSquares[pieceCount] adds its signed value from
        // currentValues plus its pieceTables entry, e.g. a white knight adds 310 plus
        // pieceTables[3][square] and a black knight -310 plus pieceTables[4][square].
        long e = 0;
        for (int i1 = 1; i1 <= pieceCount; i1++) {
            int sq = pieceSquares[i1];
            e += currentValues[board[sq]] + pieceTables[board[sq]][sq];
        }
        // The sum is from white's view; side_ 1 keeps the sign and any other value negates it.
        if (side_ == 1) return e;
        else
            return -e;
    }

    // Picks the evaluation by the number of pieces left
    private static final long evaluate() {
        // nonPawnCount above 11 picks evaluateOpening, below 5 evaluateEndgame, and 5 to 11 the
        // middlegame evaluation; 12 pieces left still counts as opening.
        if (nonPawnCount > 11)
            return evaluateOpening();
        if (nonPawnCount < 5)
            return evaluateEndgame();
        return evaluateMiddlegame();
    }

    // Evaluation with pawn structure, rook and king placement
    private static final long evaluateEndgame() {
        long e = 0L;
        // Files are stored at fileOf + 1, so the slots beside the edge files look like pawnless
        // files, with count 0, min rank 7 and max rank 2, and the tests on file - 1 and file + 1
        // need no bounds check.
        for (int i1 = 0; i1 < 11; i1++) {
            blackPawnsOnFile[i1] = 0;
            whitePawnsOnFile[i1] = 0;
            whitePawnMinRank[i1] = 7;
            blackPawnMaxRank[i1] = 2;
        }
        // count the pawns on each file and find the rearmost ones
        for (int i1 = 1; i1 <= pieceCount; i1++) {
            int square = pieceSquares[i1];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                if (board[square] == 1) {
                    whitePawnsOnFile[file]++;
                    if (rank < whitePawnMinRank[file])
                        whitePawnMinRank[file] = rank;
                } else if (board[square] == 2) {
                    blackPawnsOnFile[file]++;
                    if (rank > blackPawnMaxRank[file])
                        blackPawnMaxRank[file] = rank;
                }
            }
        }
        // The second pass scores every piece from white's view, with the black terms mirrored in
        // sign.
        for (int i1 = 1; i1 <= pieceCount; i1++) {
            int square = pieceSquares[i1];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                switch (board[square]) {
                    case 1: {
                        int isolated = 0;
                        int backward = 0;
                        // If no white pawn on either neighbouring file stands at or below this
                        // rank, the pawn is backward (-8); if those files hold no white pawns at
                        // all it is also isolated (-5). Isolation is tested only for backward
                        // pawns.
                        e = e + 100L + whitePawnBonus[square];
                        // backward pawn
                        if (whitePawnMinRank[file + 1] > rank && whitePawnMinRank[file - 1] > rank) {
                            e -= 8L;
                            backward = 1;
                            // isolated pawn
                            if (whitePawnsOnFile[file + 1] == 0 && whitePawnsOnFile[file - 1] == 0) {
                                e -= 5L;
                                isolated = 1;
                            }
                        }
                        // weak pawn on a half-open file
                        if (blackPawnsOnFile[file] == 0) {
                            // With no black pawn on this file a further 3 (backward) and 5
                            // (isolated) are taken, so a backward isolated pawn here loses 21 in
                            // all.
                            if (backward != 0)
                                e -= 3L;
                            if (isolated != 0)
                                e -= 5L;
                        }
                        // doubled pawns
                        if (whitePawnsOnFile[file] > 1)
                            e -= 3 * (whitePawnsOnFile[file] - 1);
                        // passed pawn
                        if (blackPawnsOnFile[file] == 0 && rank >= blackPawnMaxRank[file - 1]
                                && rank >= blackPawnMaxRank[file + 1]) {
                            // The pawn is passed when no black pawn is on its file and none on a
                            // neighbouring file stands above its rank; it gets three times its
                            // square bonus, plus 18 unless isolated. The doubled-pawn charge above
                            // is paid by each pawn, so three on a file lose 6 apiece.
                            e += 3 * whitePawnBonus[square];
                            if (isolated == 0)
                                e += 18L;
                        }
                        break;
                    }
                    case 2: {
                        int isolated = 0;
                        int backward = 0;
                        // Mirror of the white terms: backward means the highest black pawn on each
                        // neighbouring file is below this rank.
                        e = e - 100L - blackPawnBonus[square];
                        // backward pawn
                        if (blackPawnMaxRank[file + 1] < rank && blackPawnMaxRank[file - 1] < rank) {
                            e += 8L;
                            backward = 1;
                            // isolated pawn
                            if (blackPawnsOnFile[file + 1] == 0 && blackPawnsOnFile[file - 1] == 0) {
                                e += 5L;
                                isolated = 1;
                            }
                        }
                        // weak pawn on a half-open file
                        if (whitePawnsOnFile[file] == 0) {
                            if (backward != 0)
                                e += 3L;
                            if (isolated != 0)
                                e += 5L;
                        }
                        // doubled pawns
                        if (blackPawnsOnFile[file] > 1)
                            e += 3 * (blackPawnsOnFile[file] - 1);
                        // passed pawn
                        if (whitePawnsOnFile[file] == 0 && rank <= whitePawnMinRank[file - 1]
                                && rank <= whitePawnMinRank[file + 1]) {
                            e -= 3 * blackPawnBonus[square];
                            if (isolated == 0)
                                e -= 18L;
                        }
                        break;
                    }
                    case 3:
                        e = e + 310L + knightBonus[square];
                        break;
                    case 4:
                        e = e - 310L - knightBonus[square];
                        break;
                    case 5:
                        e += kingBonus[square];
                        break;
                    case 6:
                        e -= kingBonus[square];
                        break;
                    case 7:
                        // A white rook gets 12 on rank 7, 5 when no white pawn is on its file and
                        // 3 more when no black pawn is there either, so up to 520 on an open
                        // seventh rank.
                        e += 500L;
                        // rook on the seventh rank
                        if (rank == 7)
                            e += 12L;
                        // rook on a half-open or open file
                        if (whitePawnsOnFile[file] == 0) {
                            e += 5L;
                            if (blackPawnsOnFile[file] == 0)
                                e += 3L;
                        }
                        break;
                    case 8:
                        // The black rook mirrors this with rank 2, the pawn counts trading roles.
                        e -= 500L;
                        // rook on the second rank
                        if (rank == 2)
                            e -= 12L;
                        // rook on a half-open or open file
                        if (blackPawnsOnFile[file] == 0) {
                            e -= 5L;
                            if (whitePawnsOnFile[file] == 0)
                                e -= 3L;
                        }
                        break;
                    case 9:
                        e += 900L;
                        break;
                    case 10:
                        e -= 900L;
                        break;
                    case 11:
                        e = e + 325L + bishopBonus[square];
                        break;
                    case 12:
                        e = e - 325L - bishopBonus[square];
                        break;
                    default:
                        break;
                }
            }
        }
        // A lead of more than 90 grows by 10 when moveThreshold is below nonPawnCount: 120
        // becomes 130 and -95 becomes -105, while 90 or 50 stay as they are.
        if (moveThreshold < nonPawnCount) {
            if (e > 90L)
                e += 10L;
            else if (e < -90L)
                e -= 10L;
        }
        // The score is returned from white's view when side_ is 1 and negated otherwise.
        if (side_ == 1)
            return e;
        else
            return -e;
    }


}

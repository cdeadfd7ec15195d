/*
 * Holds the chess engine and option logic of a game canvas, all kept in static fields shared by
 * every method: the board, the side to move, the Zobrist key, the ply and the move list.
 * findBestMove asks the opening book first, then deepens from depth 1 up to searchDepth, calling
 * searchRoot, which runs alphaBeta on each root move; alphaBeta drops into quiesce when its
 * remaining depth reaches zero. Every node brackets its move generation with pushMoveList and
 * popMoveList, and restores hashKey and enPassantSquare by hand after each unmakeMove. The Zobrist
 * tables and the transposition table must be filled before a search starts. Option changes are
 * held as pending and written through saveSettings only when applied.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

class ChessCanvas extends GameCanvas implements Runnable {

    static Random random = new Random();

    private static String MIDLET_VERSION = "MIDlet-Version";
    static int recordCount;
    static BitmapFont primaryFont;
    static BitmapFont secondaryFont;
    static boolean paused = false;
    static boolean loopStop = false;
    static boolean boardDirty = true;
    static boolean gameFinished = false;
    static int state = 0;
    static int statePhase = 0;
    static byte subState = 0;
    static int selectedLevel = -1;
    static boolean toggleSetting = false;
    static boolean enabledSetting = true;
    static int modeSetting = 0;
    static int settingValue = 0;
    static int level = 3;
    static int menuSelection = 1;
    static int searchDepth = 2;
    static int playerColor = 1;
    static int depthParity = 0;
    static int thinkTime = 10;
    /**
     * Read at index 9 * level + timeSetting, so 81 entries cover level and timeSetting each from 0
     * to 8.
     */
    static short[] thinkTimes = new short[81];
    static int timeSetting = 1;
    static int legalRootMoves = 0;
    static int searchMode = 0;
    static boolean followPv;
    /**
     * Indexed by piece code; codes 0, 5, 6 and 13 are worth 0, so capture ordering never charges
     * anything for them.
     */
    static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    /**
     * A 12x12 array holding an 8x8 board: playable square (row, col) sits at 26 + row * 12 + col,
     * so the interior runs from 26 to 117 and the rest is border.
     */
    static byte[] board = new byte[144];
    static byte[] boardBackup = new byte[144];
    static int gameCounter = 0;
    static int ply;
    /**
     * Triangular line table: row p holds the best line found from ply p, in columns p up to
     * pvLength[p] - 1. Row 1 is the root line.
     */
    static int[][] pvTable = new int[15][15];
    static short[] pvLength = new short[15];
    /**
     * Scores of the first two killer slots per ply. The third slot keeps only a move, handed down
     * from the second.
     */
    static long[] killerScores1 = new long[15];
    static long[] killerScores2 = new long[15];
    static Move[] killerMoves1 = new Move[15];
    static Move[] killerMoves2 = new Move[15];
    static Move[] killerMoves3 = new Move[15];
    static int hashMask;
    static int iterationDepth;
    static int hashKey;
    static int enPassantSquare;
    static int sideToMove;
    static int positionState;
    static int fiftyMoveCounter;
    static int historyIndex;
    static int searchResult;
    static int rootMaterial;
    static int materialCount;
    static int pieceCount;
    static boolean inQuiescence;
    static int blackKingSquare;
    static int whiteKingSquare;
    static int[] pieceSquares;
    static int[][] zobristPieces;
    static int[] zobristEnPassant;
    static int[] zobristBlackKingside;
    static int[] zobristBlackQueenside;
    static int[] zobristWhiteKingside;
    static int[] zobristWhiteQueenside;
    static int[] zobristSide;
    static int[] movedCount;
    static Move noMove;
    static Move bestMove;
    static Move lastMove;
    static String hintText;
    static int playedMoves;
    static int[] hashHistory;
    static long rootScore;
    static long bestMoveScore;
    static byte turnCounter;
    static byte stepCounter;
    static boolean searchAborted;
    static boolean stopRequested;
    static long searchStartTime;
    static long currentTime;
    static long timeLimit;
    static boolean bookEnabled;
    static byte killerMode;
    static long elapsedTime;
    static int soundLevel;
    static boolean settingActive;
    static boolean settingChanged;
    static boolean bookAvailable;
    static byte[][] optionCodes;
    static int pendingOption;
    static int pendingRow;
    static int pendingColumn;
    static boolean positionLoaded;
    static byte puzzleType;
    static byte hintFrom;
    static byte hintTo;
    static int puzzleStep;
    static int puzzleIndex;
    static int puzzlesRemaining;
    static byte[] puzzleUsed;
    static int hashResult;
    static int[] hashKeys;
    static byte[] hashDepths;
    static int[] hashScores;
    static short[] hashMoves;
    static int[] moveScores;

    // 记下待生效的选项，之前未生效的先生效
    private static final void setPendingOption(int option, int row, int column) {
        if (pendingOption != 0 && pendingOption != option) {
            applyPendingOption();
        }
        pendingOption = option;
        pendingRow = row;
        pendingColumn = column;
    }

    /**
     * Turns the option code stored at the pending row and column into its setting, saves with
     * saveSettings(true) and clears the pending state. Returns false, and saves nothing, when
     * nothing is pending or the option number has no case.
     */
    private static final boolean applyPendingOption() {
        if (pendingOption == 0) {
            return false;
        }
        switch (pendingOption) {
            case 1:
                settingValue = optionCodes[pendingRow][pendingColumn] - 45;
                break;
            case 2:
                toggleSetting = optionCodes[pendingRow][pendingColumn] == 37;
                break;
            case 3:
                soundLevel = optionCodes[pendingRow][pendingColumn] - 22;
                break;
            case 4:
                modeSetting = optionCodes[pendingRow][pendingColumn] - 25;
                break;
            case 5:
                // settingChanged is raised only when the setting goes from inactive to active;
                // choosing the active code again leaves both flags as they were.
                if (optionCodes[pendingRow][pendingColumn] == 43) {
                    if (!settingActive) {
                        settingChanged = true;
                        settingActive = true;
                    }
                    break;
                }
                settingChanged = false;
                settingActive = false;
                break;
            case 6:
                enabledSetting = optionCodes[pendingRow][pendingColumn] == 48;
                break;
            default:
                pendingOption = 0;
                return false;
        }
        saveSettings(true);
        pendingOption = 0;
        return true;
    }

    private static final void clearPendingOption() {
        pendingOption = 0;
    }

    // 按难度计算搜索深度和思考时间
    private static final void updateSearchSettings() {
        depthParity = (level + 1) % 2;
        searchDepth = (level + 1) / 2;
        thinkTime = thinkTimes[9 * level + timeSetting];
        // Integer math: multiplying before dividing keeps small times from falling to zero too
        // early, e.g. 5 * 9 / 10 = 4.
        if (depthParity == 0 && searchDepth != 0 && searchDepth != 2) {
            thinkTime = thinkTime * 9 / 10;
        }
    }

    // 载入局面，index 小于 0 时随机选取
    private static final void loadPosition(int index) {
        byte[] position = new byte[144];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                position[26 + row * 12 + col] = 13;
            }
        }
        puzzleStep = 0;
        if (index < 0) {
            // Picks the k-th unused puzzle, with k taken from a random number modulo the count
            // left. With puzzleUsed = {1,0,0,1,0} and 3 remaining, k = 1 walks to the second free
            // slot, index 2, which is then marked used.
            if (puzzlesRemaining > 0) {
                puzzleIndex = random.nextInt();
                if (puzzleIndex < 0) {
                    puzzleIndex = -puzzleIndex;
                }
                puzzleIndex %= puzzlesRemaining;
                int freeCount = 0;
                int slot;
                for (slot = 0; slot < puzzleUsed.length; slot++) {
                    if (puzzleUsed[slot] == 0) {
                        freeCount++;
                    }
                    if (freeCount == puzzleIndex + 1) {
                        break;
                    }
                }
                puzzleIndex = slot;
                puzzleUsed[slot] = 1;
                puzzlesRemaining--;
            } else {
                // Once no unused puzzle is left, any of the 200 entries may come up, repeats
                // included.
                puzzleIndex = random.nextInt();
                if (puzzleIndex < 0) {
                    puzzleIndex = -puzzleIndex;
                }
                puzzleIndex %= 200;
            }
        } else {
            puzzleIndex = index;
        }
        // Fallback king squares, kept if the data cannot be read; they match the king squares
        // checked for castling rights in computeHashKey.
        byte blackKing = 30;
        byte whiteKing = 114;
        try {
            // Each of the 200 entries is 4 header bytes (type, hint from, hint to, piece count)
            // followed by a (piece code, square) pair for each piece. Entries before the wanted
            // one are skipped by jumping over their pairs.
            byte[] data = loadData(3, false);
            int offset = 0;
            for (int entry = 0; entry < 200; entry++) {
                byte type = data[offset++];
                byte from = data[offset++];
                byte to = data[offset++];
                byte pieceTotal = data[offset++];
                if (entry == puzzleIndex) {
                    puzzleType = type;
                    hintFrom = from;
                    hintTo = to;
                    // Builds the hint as file letter plus rank for both squares; file 1 becomes
                    // 'a' through the +97-1.
                    hintText = new StringBuffer().append("").append((char) (fileOf(hintFrom) + 97 - 1))
                            .append(rankOf(hintFrom)).append((char) (fileOf(hintTo) + 97 - 1))
                            .append(rankOf(hintTo)).toString();
                    for (int piece = 0; piece < pieceTotal; piece++) {
                        byte pieceCode = data[offset++];
                        byte square = data[offset++];
                        position[square] = pieceCode;
                        if (pieceCode == 5) {
                            blackKing = square;
                        } else if (pieceCode == 6) {
                            whiteKing = square;
                        }
                    }
                    break;
                }
                offset += pieceTotal * 2;
            }
        } catch (Exception e) {}
        gameFinished = false;
        clearBoard();
        blackKingSquare = blackKing;
        whiteKingSquare = whiteKing;
        positionLoaded = true;
        setupBoard(position);
        // Assigned again after setupBoard and newGame run, so the king squares read from the data
        // are the ones left in place.
        blackKingSquare = blackKing;
        whiteKingSquare = whiteKing;
        newGame(false);
        sideToMove = 1;
        stepCounter = 0;
        turnCounter = 0;
        elapsedTime = 0L;
        state = 25;
    }

    // 给走法打分，用于排序
    private static final void scoreMoves(int start, int count, Move hashMove) {
        Move pvMove = decodeMove(pvTable[1][ply]);
        // followPv is cleared and set again only when the root line's move for this ply is in the
        // list, so the PV bonus follows the previous iteration's line down one path and no
        // further.
        if (followPv) {
            followPv = false;
            for (int i = 0; i < count; i++) {
                byte from = moveAt(i).from;
                byte to = moveAt(i).to;
                byte promotion = moveAt(i).promotion;
                byte captured = moveAt(i).captured;
                if (captured != 13) {
                    moveScores[start + i] = pieceValues[captured] - pieceValues[board[from]] + 1000;
                } else {
                    moveScores[start + i] = 0;
                }
                if (from == hashMove.from && to == hashMove.to && promotion == hashMove.promotion) {
                    // The hash move gets 990000 while the PV move gets 1000000 here, so the PV
                    // move still sorts ahead when the two differ; with no PV move the hash move
                    // gets 1001000 below.
                    moveScores[start + i] += 990000L;
                }
                if (from == pvMove.from && to == pvMove.to && promotion == pvMove.promotion) {
                    followPv = true;
                    moveScores[start + i] += 1000000L;
                } else {
                    // History scores are shifted right by the iteration depth, so they weigh less
                    // against the fixed capture and killer bonuses as the search deepens.
                    moveScores[start + i] += historyScore(from, to) >> iterationDepth;
                    // Killer bonuses on the PV path are skipped when killerMode is 1; the non-PV
                    // branch below always applies them.
                    if (killerMode != 1) {
                        if (from == killerMoves1[ply].from && to == killerMoves1[ply].to && promotion == killerMoves1[ply].promotion) {
                            moveScores[start + i] += 1000;
                        } else if (from == killerMoves2[ply].from && to == killerMoves2[ply].to && promotion == killerMoves2[ply].promotion) {
                            moveScores[start + i] += 500;
                        } else if (from == killerMoves3[ply].from && to == killerMoves3[ply].to && promotion == killerMoves3[ply].promotion) {
                            moveScores[start + i] += 250;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                byte from = moveAt(i).from;
                byte to = moveAt(i).to;
                byte promotion = moveAt(i).promotion;
                byte captured = moveAt(i).captured;
                if (captured != 13) {
                    moveScores[start + i] = pieceValues[captured] - pieceValues[board[from]] + 1000;
                } else {
                    moveScores[start + i] = 0;
                }
                if (from == hashMove.from && to == hashMove.to && promotion == hashMove.promotion) {
                    moveScores[start + i] += 1001000L;
                }
                moveScores[start + i] += historyScore(from, to) >> iterationDepth;
                if (from == killerMoves1[ply].from && to == killerMoves1[ply].to && promotion == killerMoves1[ply].promotion) {
                    moveScores[start + i] += 1000;
                } else if (from == killerMoves2[ply].from && to == killerMoves2[ply].to && promotion == killerMoves2[ply].promotion) {
                    moveScores[start + i] += 500;
                } else if (from == killerMoves3[ply].from && to == killerMoves3[ply].to && promotion == killerMoves3[ply].promotion) {
                    moveScores[start + i] += 250;
                }
            }
        }
    }

    // 静态搜索
    private static final long quiesce(long alpha, long beta, int depth) {
        int moveIndex = 0;
        long score = -1000000L;
        updateClock();
        // A timeout, loopStop or stopRequested sets searchAborted and returns 0; callers must
        // check searchAborted and ignore that score.
        if (currentTime - searchStartTime >= timeLimit && timeLimit > 0L || loopStop || stopRequested) {
            searchAborted = true;
            return 0L;
        }
        if (depth == 0) {
            return evaluate();
        }
        pvLength[ply] = (short) ply;
        int savedHash = hashKey;
        int savedEnPassant = enPassantSquare;
        long standPat = evaluate();
        // Stand-pat: the static evaluation is taken as a lower bound for the side to move, so an
        // evaluation already at or above beta cuts off with no moves tried.
        if (standPat >= beta) {
            return standPat;
        }
        if (standPat > alpha) {
            alpha = standPat;
        }
        int generateFlag = 0;
        int noLegalMove = 1;
        pushMoveList();
        int count = generateMoves(moveListStart(), generateFlag);
        setMoveCount(count);
        scoreMoves(moveListStart(), count, noMove);
        while ((moveIndex = pickNextMove(moveIndex, moveListStart(), count)) != -1) {
            makeMove(moveAt(moveIndex));
            ply++;
            int searched = 0;
            if (isLegalAfterMove(moveAt(moveIndex))) {
                score = -quiesce(-beta, -alpha, depth - 1);
                noLegalMove = 0;
                searched = 1;
            }
            ply--;
            unmakeMove(moveAt(moveIndex));
            // unmakeMove is followed by explicit restores of en passant and hash, so those two
            // values are correct even if the move changed them.
            enPassantSquare = savedEnPassant;
            hashKey = savedHash;
            if (score > alpha && searched != 0) {
                if (score >= beta) {
                    updateKillers(moveAt(moveIndex), score);
                    popMoveList();
                    // A cutoff returns beta itself rather than the score that exceeded it.
                    return beta;
                }
                alpha = score;
                pvTable[ply][ply] = encodeMove(moveAt(moveIndex));
                // Copies the child's line behind this move. If the child at ply 2 ends with
                // pvLength 4, row 1 becomes this move followed by columns 2 and 3 of row 2, and
                // pvLength[1] becomes 4.
                for (int next = ply + 1; next < pvLength[ply + 1]; next++) {
                    pvTable[ply][next] = pvTable[ply + 1][next];
                }
                pvLength[ply] = pvLength[ply + 1];
            }
        }
        popMoveList();
        // With no legal move, the stand-pat value is returned; the raised alpha is not used in
        // that case.
        if (noLegalMove != 0) {
            return standPat;
        }
        return alpha;
    }

    // 取出剩余走法中得分最高的一个，并把它标记为已取
    private static final int pickNextMove(int previous, int start, int count) {
        long best = -1L;
        int bestIndex = -1;
        for (int i = 0; i < count; i++) {
            if (moveScores[start + i] > best) {
                bestIndex = i;
                best = moveScores[start + i];
            }
        }
        if (bestIndex > -1) {
            moveScores[start + bestIndex] = -1;
        }
        return bestIndex;
    }

    /**
     * Negamax alpha-beta that returns scores for the side to move. It handles repetition and rule
     * draws, hash probes, check extensions, null-move pruning and the switch to quiesce, and it
     * records history, killers, hash entries and the PV for each node.
     */
    private static final long alphaBeta(long alpha, long beta, int depth, boolean allowNullMove) {
        Move hashMove = new Move();
        int moveIndex = 0;
        int extension = 0;
        int hashFlags = 0;
        long score = -1000000L;
        long hashScore = 0L;
        updateClock();
        if (currentTime - searchStartTime >= timeLimit && timeLimit > 0L || stopRequested || loopStop) {
            searchAborted = true;
            return 0L;
        }
        if (!isRepetitionDraw() && !isRuleDraw()) {
            pvLength[ply] = (short) ply;
            // With searchMode 1 or more, null moves are switched off and probeHash is not called,
            // so the hashResult tested below is the value left from earlier.
            if (searchMode >= 1) {
                allowNullMove = false;
            } else {
                hashScore = probeHash(alpha, beta, depth, hashFlags, hashMove);
            }
            if (hashResult != 0) {
                // Result 1 only forbids a null move here; results 2, 3 and 4 hand back the stored
                // score at once without searching.
                switch (hashResult) {
                    case 1:
                        allowNullMove = false;
                        break;
                    case 2:
                        return hashScore;
                    case 3:
                        return hashScore;
                    case 4:
                        return hashScore;
                    default:
                        break;
                }
            }
            pushMoveList();
            int savedHash = hashKey;
            int savedEnPassant = enPassantSquare;
            long originalAlpha = alpha;
            // In check, one ply is added near the search horizon: below searchDepth + 1, and at
            // exactly searchDepth + 1 when searchDepth is 2 and depthParity is 1, or when that ply
            // is 2.
            if (isInCheck()) {
                // 被将军时延伸搜索
                if (ply < searchDepth + 1 || ply == searchDepth + 1 && searchDepth == 2 && depthParity == 1
                        || ply == searchDepth + 1 && ply == 2) {
                    extension++;
                }
            } else if (allowNullMove && materialCount >= 5 && depth >= 3) {
                // 空着裁剪
                hashHistory[historyIndex++] = hashKey;
                fiftyMoveCounter++;
                hashKey ^= zobristSide[0];
                hashKey ^= zobristSide[1];
                hashKey ^= zobristEnPassant[enPassantSquare];
                hashKey ^= zobristEnPassant[0];
                sideToMove ^= 1;
                ply++;
                enPassantSquare = 0;
                // A zero-width window at beta with depth cut by 3. If passing still scores at
                // least beta, the node is treated as a cutoff.
                long nullScore = -alphaBeta(-beta, -beta + 1L, depth - 2 - 1, false);
                enPassantSquare = savedEnPassant;
                ply--;
                sideToMove ^= 1;
                historyIndex--;
                fiftyMoveCounter--;
                // Undoes exactly the XORs made before the null search, after enPassantSquare has
                // been restored, so hashKey returns to its value on entry.
                hashKey ^= zobristSide[0];
                hashKey ^= zobristSide[1];
                hashKey ^= zobristEnPassant[enPassantSquare];
                hashKey ^= zobristEnPassant[0];
                if (searchAborted) {
                    popMoveList();
                    return 0L;
                }
                if (nullScore >= beta) {
                    popMoveList();
                    return beta;
                }
                // A null-move score within 10 * searchDepth of the mated score means a mating
                // threat, so the node gets one extra ply instead.
                if (nullScore < -1000000L + 10 * searchDepth) {
                    extension++;
                }
            }
            // Leaf: quiesce gets searchDepth as its own depth cap, and inQuiescence marks the time
            // spent there.
            if (depth + extension == 0) {
                inQuiescence = true;
                long quietScore = quiesce(alpha, beta, searchDepth);
                inQuiescence = false;
                popMoveList();
                return quietScore;
            }
            int generateFlag = 0;
            int noLegalMove = 1;
            int count = generateMoves(moveListStart(), generateFlag);
            setMoveCount(count);
            scoreMoves(moveListStart(), count, hashMove);
            while ((moveIndex = pickNextMove(moveIndex, moveListStart(), count)) != -1) {
                makeMove(moveAt(moveIndex));
                ply++;
                int searched = 0;
                if (isLegalAfterMove(moveAt(moveIndex))) {
                    score = -alphaBeta(-beta, -alpha, depth - 1 + extension, true);
                    noLegalMove = 0;
                    searched = 1;
                }
                ply--;
                unmakeMove(moveAt(moveIndex));
                enPassantSquare = savedEnPassant;
                hashKey = savedHash;
                if (searchAborted) {
                    popMoveList();
                    return 0L;
                }
                if (score > alpha && searched != 0) {
                    // History is credited for every move that raises alpha, cutoffs included,
                    // weighted by depth.
                    updateHistory(moveAt(moveIndex).from, moveAt(moveIndex).to, depth);
                    if (score >= beta) {
                        updateKillers(moveAt(moveIndex), score);
                        storeHash(originalAlpha, depth, score, 4, moveAt(moveIndex));
                        popMoveList();
                        return beta;
                    }
                    alpha = score;
                    pvTable[ply][ply] = encodeMove(moveAt(moveIndex));
                    for (int next = ply + 1; next < pvLength[ply + 1]; next++) {
                        pvTable[ply][next] = pvTable[ply + 1][next];
                    }
                    pvLength[ply] = pvLength[ply + 1];
                }
            }
            if (noLegalMove != 0) {
                if (isInCheck()) {
                    // Mated positions score -1000000 + ply, so a mate at ply 3 gives -999997.
                    // Mates found at a deeper ply score higher for the mated side, so the engine
                    // prefers quicker mates.
                    alpha = -1000000L + ply;
                } else {
                    alpha = 0L;
                }
            } else if (fiftyMoveCounter > 100) {
                popMoveList();
                return 0L;
            }
            // Stored with flag 2 and the PV move when alpha rose above its entry value, otherwise
            // with flag 3 and no move. Cutoffs use flag 4, stored above.
            if (alpha > originalAlpha) {
                storeHash(originalAlpha, depth, alpha, 2, decodeMove(pvTable[ply][ply]));
            } else {
                storeHash(originalAlpha, depth, alpha, 3, noMove);
            }
            popMoveList();
            return alpha;
        }
        // Repetition and rule draws return twice the draw contempt, negated, without touching the
        // move list, so no popMoveList is needed on this path.
        return -2L * drawContempt();
    }

    // 根节点搜索，返回本层最佳走法
    private static final Move searchRoot(long alpha, long beta, int depth) {
        pushMoveList();
        Move best = noMove;
        Move hashMove = new Move();
        int moveIndex = 0;
        int extension = 0;
        int hashFlags = 0;
        long score = -1000000L;
        long rootAlpha = -1000000L;
        long bestScore = -1000000L;
        legalRootMoves = 0;
        ply = 1;
        if (!isRepetitionDraw() && !isRuleDraw()) {
            int generateFlag = 0;
            int noLegalMove = 1;
            followPv = true;
            searchAborted = false;
            rootMaterial = materialCount;
            pvLength[ply] = (short) ply;
            int savedEnPassant = enPassantSquare;
            int savedHash = hashKey;
            // Only the hash move is taken from this probe; its score is not used.
            probeHash(alpha, beta, depth, hashFlags, hashMove);
            if (isInCheck()) {
                extension++;
            }
            int count = generateMoves(moveListStart(), generateFlag);
            setMoveCount(count);
            scoreMoves(moveListStart(), count, hashMove);
            while ((moveIndex = pickNextMove(moveIndex, moveListStart(), count)) != -1) {
                makeMove(moveAt(moveIndex));
                ply++;
                int searched = 0;
                if (isLegalAfterMove(moveAt(moveIndex))) {
                    legalRootMoves++;
                    score = -alphaBeta(-beta, -alpha, depth - 1 + extension, true);
                    noLegalMove = 0;
                    searched = 1;
                }
                ply--;
                unmakeMove(moveAt(moveIndex));
                enPassantSquare = savedEnPassant;
                hashKey = savedHash;
                // After an abort, the search stops only when this iteration or an earlier one
                // already has a best move; otherwise the loop keeps going through the remaining
                // moves. loopStop always stops at once.
                if ((searchAborted || stopRequested) && (!sameMove(best, noMove) || !sameMove(bestMove, noMove)) || loopStop) {
                    popMoveList();
                    return best;
                }
                // A move is taken when it beats alpha or the best score so far, and only if it was
                // legal.
                if (score <= alpha && score <= bestScore || searched == 0) {
                    continue;
                }
                updateKillers(moveAt(moveIndex), score);
                updateHistory(moveAt(moveIndex).from, moveAt(moveIndex).to, depth);
                alpha = score;
                best = moveAt(moveIndex);
                rootScore = alpha;
                bestScore = score;
                storeHash(rootAlpha, depth, alpha, 2, best);
                pvTable[ply][ply] = encodeMove(moveAt(moveIndex));
                for (int next = ply + 1; next < pvLength[ply + 1]; next++) {
                    pvTable[ply][next] = pvTable[ply + 1][next];
                }
                pvLength[ply] = pvLength[ply + 1];
            }
            // searchResult records how the search ended: 2 or 3 for being mated, chosen by the
            // side to move; 1 for no legal move while not in check; 4 for the fifty-move rule; 5
            // for a repetition; 6 for another rule draw.
            if (noLegalMove != 0) {
                if (isInCheck()) {
                    if (sideToMove == 1) {
                        searchResult = 2;
                    } else {
                        searchResult = 3;
                    }
                } else {
                    searchResult = 1;
                }
            } else if (fiftyMoveCounter > 100) {
                searchResult = 4;
                rootScore = 0L;
                popMoveList();
                return noMove;
            }
            // 999998 is mate delivered by the root move itself: the mated child at ply 2 returns
            // -1000000 + 2, which negates to 999998.
            if (bestScore == 999998L) {
                if (sideToMove == 1) {
                    searchResult = 3;
                } else {
                    searchResult = 2;
                }
            }
            popMoveList();
            return best;
        }
        searchResult = 5;
        if (isRuleDraw()) {
            searchResult = 6;
        }
        // Draw positions leave rootScore as twice the draw contempt, negated, with an empty root
        // line.
        rootScore = -2L * drawContempt();
        pvLength[ply] = 0;
        popMoveList();
        return noMove;
    }

    // 先查开局库，再迭代加深搜索
    private static final Move findBestMove() {
        new Move();
        bestMove.copyFrom(noMove);
        bestMoveScore = -1000000L;
        if (bookEnabled && playedMoves > 1 && bookAvailable) {
            probeBook(lastMove);
        }
        Move result = probeBook(lastMove);
        // A book move counts only when it is non-null and its from square is nonzero; otherwise
        // the search runs, starting from noMove.
        if (result != null && result.from != 0) {
            return result;
        }
        if (result == null) {
            result = noMove;
        }
        // thinkTime is in seconds; currentTime and searchStartTime are in milliseconds, as the
        // abort tests compare them with this limit.
        timeLimit = thinkTime * 1000;
        searchStartTime = currentTime = System.currentTimeMillis();
        resetSearch();
        iterationDepth = 1;
        while (iterationDepth <= searchDepth) {
            int savedEnPassant = enPassantSquare;
            Move found = searchRoot(-1000000L, 1000000L, iterationDepth);
            enPassantSquare = savedEnPassant;
            if (loopStop) {
                return found;
            }
            // The loop ends early on abort or stop, on a score past 999990 (a mate found), or when
            // only one legal root move exists. The new move is kept only if its score beats the
            // best so far; otherwise the earlier bestMove is used.
            if (searchAborted || stopRequested || Math.abs(rootScore) > 999990L || legalRootMoves == 1) {
                if (!sameMove(found, noMove) && rootScore > bestMoveScore) {
                    bestMove.copyFrom(found);
                    bestMoveScore = rootScore;
                    return bestMove;
                }
                if (!sameMove(bestMove, noMove)) {
                    rootScore = bestMoveScore;
                    return bestMove;
                }
                if (searchAborted || stopRequested) {
                    return result;
                }
            }
            bestMove.copyFrom(found);
            result = bestMove;
            bestMoveScore = rootScore;
            // When the root line holds only its first move, it is rebuilt from the transposition
            // table, but only for non-mate scores and searches that did not end in stalemate or a
            // draw.
            if (pvLength[1] <= 2 && iterationDepth > 1 && Math.abs(rootScore) < 999900L && searchResult != 1
                    && searchResult != 4 && searchResult != 5 && searchResult != 6) {
                extractPv(iterationDepth);
            }
            // Killer scores are reset each iteration so new moves can take the slots, while the
            // killer moves themselves are kept and still get ordering bonuses.
            for (int i = 0; i < 15; i++) {
                killerScores1[i] = -1000000L;
                killerScores2[i] = -1000000L;
            }
            iterationDepth++;
        }
        return result;
    }

    // 更新杀手走法
    private static final void updateKillers(Move move, long score) {
        if (score > killerScores1[ply]) {
            killerScores2[ply] = killerScores1[ply];
            killerScores1[ply] = score;
            killerMoves3[ply].copyFrom(killerMoves2[ply]);
            killerMoves2[ply].copyFrom(killerMoves1[ply]);
            killerMoves1[ply].copyFrom(move);
        } else if (score > killerScores2[ply]) {
            killerScores2[ply] = score;
            killerMoves3[ply].copyFrom(killerMoves2[ply]);
            killerMoves2[ply].copyFrom(move);
        }
    }

    // 计算局面的 Zobrist 键值
    private static final int computeHashKey() {
        int key = 0;
        for (int i = 1; i <= pieceCount; i++) {
            int square = pieceSquares[i];
            key ^= zobristPieces[board[square]][square];
        }
        // Each castling key uses index 1 only while both the king square and that rook square have
        // a move count of 0; for example, queenside needs squares 30 and 26 unmoved.
        return key ^ zobristEnPassant[enPassantSquare]
                ^ zobristBlackKingside[movedCount[30] == 0 && movedCount[33] == 0 ? 1 : 0]
                ^ zobristBlackQueenside[movedCount[30] == 0 && movedCount[26] == 0 ? 1 : 0]
                ^ zobristWhiteKingside[movedCount[114] == 0 && movedCount[117] == 0 ? 1 : 0]
                ^ zobristWhiteQueenside[movedCount[114] == 0 && movedCount[110] == 0 ? 1 : 0]
                ^ zobristSide[sideToMove];
    }

    // 从置换表中补全主要变例
    private static final void extractPv(int remaining) {
        Move hashMove = new Move();
        if (remaining == 0) {
            return;
        }
        // The slot is hashKey masked by hashMask; a stored key that does not match ends the walk.
        int slot = hashMask & hashKey;
        if (hashKeys[slot] == hashKey) {
            readHashMove(slot, hashMove);
            pushMoveList();
            // The stored move is played only if a legal generated move matches it, so a stale or
            // colliding entry cannot put an illegal move into the line.
            int count = generateMoves(moveListStart(), 0);
            setMoveCount(count);
            int found = 0;
            for (int i = 0; i < count; i++) {
                Move candidate = moveAt(i);
                int savedHash = hashKey;
                int savedEnPassant = enPassantSquare;
                makeMove(candidate);
                if (sameMove(hashMove, candidate) && isLegalAfterMove(candidate)) {
                    found = 1;
                }
                unmakeMove(candidate);
                enPassantSquare = savedEnPassant;
                hashKey = savedHash;
            }
            popMoveList();
            if (found != 0) {
                pvTable[1][iterationDepth - remaining + 1] = encodeMove(hashMove);
                pvLength[1] = (short) (iterationDepth - remaining + 2);
                int savedHash = hashKey;
                int savedEnPassant = enPassantSquare;
                // The move is made for real and ply is raised, so the recursive call probes the
                // child position; both are undone, and hash and en passant restored, on return.
                Move made = makeMove(hashMove);
                ply++;
                extractPv(remaining - 1);
                ply--;
                unmakeMove(made);
                enPassantSquare = savedEnPassant;
                hashKey = savedHash;
            }
        }
    }

    // 初始化置换表
    private static final void initHashTable() {
        int size = 16384;
        hashMask = size - 1;
        if (hashKeys == null) {
            hashKeys = new int[size];
            hashDepths = new byte[size];
            hashScores = new int[size];
            hashMoves = new short[size];
        }
        for (int i = 0; i < size; i++) {
            hashKeys[i] = 0;
            hashDepths[i] = 0;
            hashScores[i] = 0;
            hashMoves[i] = 0;
        }
    }

    // 初始化 Zobrist 随机数
    private static final void initZobristKeys() {
        for (int square = 0; square < 144; square++) {
            // Codes 0 and 13 get zero keys, so squares holding them add nothing to the hash.
            zobristPieces[0][square] = 0;
            zobristPieces[13][square] = 0;
        }
        for (int piece = 1; piece <= 12; piece++) {
            for (int square = 0; square < 144; square++) {
                zobristPieces[piece][square] = random.nextInt();
            }
        }
        // The en passant key at index 0 is zero, so "no en passant square" adds nothing, which the
        // null move relies on when it XORs this entry.
        zobristEnPassant[0] = 0;
        for (int square = 1; square < 144; square++) {
            zobristEnPassant[square] = random.nextInt();
        }
        // Index 0 and index 1 of each castling pair cover a right that is lost and a right that is
        // kept, as chosen in computeHashKey; the two side keys are swapped by XOR whenever the
        // turn passes.
        for (int i = 0; i < 2; i++) {
            zobristBlackKingside[i] = random.nextInt();
            zobristBlackQueenside[i] = random.nextInt();
            zobristWhiteKingside[i] = random.nextInt();
            zobristWhiteQueenside[i] = random.nextInt();
            zobristSide[i] = random.nextInt();
        }
    }
}

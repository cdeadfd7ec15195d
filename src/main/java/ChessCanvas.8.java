/*
 * Generates moves for the side to move on a 12-by-12 mailbox board and applies a chosen move to
 * the shared position. All position data lives in static fields: board holds piece codes,
 * pieceSquares and pieceIndex form a two-way piece list, squareMoveCounts counts how often each square
 * has been touched by an applied move, and zobristKey is updated incrementally. collectMoves
 * walks the piece list and, per piece code, calls four add helpers that drop off-board and
 * own-colour targets and write entries through setMove. applyMove must get a move built from the
 * current position, because it reads the codes on the board before overwriting them and derives
 * the hash, piece list and counters from those reads.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so all instances share a single position.
 */
class ChessCanvas extends GameCanvas
                  implements Runnable {
	static ChessMidlet midlet;
	static int selectedSquare = -1;
	static boolean paused = false;
	static boolean running = true;
	static int cursorColumn = 0;
	static int cursorRow = 0;
	static int searchDepth = 3;

	// board: 12x12 squares with a two-square border; 0 marks off-board, 13 an empty square
	static byte[] board = new byte[144];

	static int menuIndex = 0;
	static int pieceCount;
	/**
	 * XOR hash of the position, changed piece by piece in applyMove rather than recomputed from
	 * the board.
	 */
	static int zobristKey;
	/**
	 * Square a pawn may capture onto en passant, or 0 when there is none; applyMove sets it to 0
	 * before every move, and 0 is a border index that no pawn's square plus or minus 11 or 13 can
	 * equal.
	 */
	static int enPassantSquare;
	/**
	 * Nonzero makes collectMoves produce white moves; applyMove flips it with ^= 1, so it stays
	 * 0 or 1 as long as it starts that way.
	 */
	static int sideToMove;
	static int whiteCastle;
	static int blackCastle;
	/**
	 * Counts consecutive moves that move no pawn and land on an empty square; any pawn move or
	 * capture resets it to 0.
	 */
	static int noCaptureCount;
	static int historyCount;
	/**
	 * Lowered in applyMove whenever the captured code is anything but a pawn.
	 */
	static int nonPawnCount;
	/**
	 * Highest piece-list slot that collectMoves scans; the scan runs over slots 1 to
	 * squareCount.
	 */
	static int squareCount;
	/**
	 * When true, every move onto an empty square is dropped, so only captures remain, except pawn
	 * pushes that reach promotion; castling and double steps are suppressed as well.
	 */
	static boolean capturesOnly;
	static int whiteKingSquare;
	static int blackKingSquare;
	/**
	 * Maps a piece-list slot to its square, with 0 for a captured piece; slot 0 is never scanned,
	 * so applyMove may write 0 there when a move captures nothing.
	 */
	static int[] pieceSquares;
	static int[][] pieceTable;
	/**
	 * Indexed by square; applyMove XORs out the entry for the old en-passant square on every move,
	 * entry 0 included when there was none.
	 */
	static int[] epTable;
	/**
	 * Each castle table has two entries, picked by whether the matching corner rook's square still
	 * has a zero count (1) or not (0).
	 */
	static int[] castleWhiteKingTable;
	static int[] castleWhiteQueenTable;
	static int[] castleBlackKingTable;
	static int[] castleBlackQueenTable;
	static int[] sideTable;
	/**
	 * Incremented for the origin and destination of every applied move, and for the rook's squares
	 * when castling and the captured pawn's square in en passant, so a zero on a home square means
	 * no applied move has touched it.
	 */
	static int[] squareMoveCounts;
	/**
	 * Inverse of pieceSquares: square to slot, 0 for squares without a listed piece.
	 */
	static int[] pieceIndex;
	static int[] noCaptureCountHistory;
	/**
	 * Stack of earlier zobrist keys; historyCount is the next free index.
	 */
	static int[] hashHistory;

	/**
	 * Castle flags passed to setMove; NONE marks an ordinary move.
	 */
	static final int NONE = 0;
	static final int CASTLE_WK = 1;
	static final int CASTLE_WQ = 2;
	static final int CASTLE_BK = 3;
	static final int CASTLE_BQ = 4;

	/**
	 * A square index is row times 12 plus column with two border rows and columns, so A1 is 2*12+2
	 * = 26 and A8 is 9*12+2 = 110; +12 is one rank toward black, +1 one file toward h.
	 */
	static final int A1 = 26;
	static final int B1 = 27;
	static final int C1 = 28;
	static final int D1 = 29;
	static final int E1 = 30;
	static final int F1 = 31;
	static final int G1 = 32;
	static final int H1 = 33;
	static final int A8 = 110;
	static final int B8 = 111;
	static final int C8 = 112;
	static final int D8 = 113;
	static final int E8 = 114;
	static final int F8 = 115;
	static final int G8 = 116;
	static final int H8 = 117;

	static final int  PROMOTE_NONE = 0;

        /**
         * White codes are odd and black codes even; OFF_BOARD (0) is even and EMPTY_SQUARE (13)
         * odd, so each parity colour test must also exclude the non-piece code of the same parity.
         */
        static final byte OFF_BOARD = (byte)0;
        static final byte W_PAWN = (byte)1;
        static final byte B_PAWN = (byte)2;
        static final byte W_KNIGHT = (byte)3;
        static final byte B_KNIGHT = (byte)4;
        static final byte W_KING = (byte)5;
        static final byte B_KING = (byte)6;
        static final byte W_ROOK = (byte)7;
        static final byte B_ROOK = (byte)8;
        static final byte W_QUEEN = (byte)9;
        static final byte B_QUEEN = (byte)10;
        static final byte W_BISHOP = (byte)11;
        static final byte B_BISHOP = (byte)12;
    static final byte EMPTY_SQUARE = (byte)13;

	/*
	** Generates the moves of the side to move, storing them from index offset on.
	** count is the number of moves already stored; the new count is returned.
	*/
	private static final int collectMoves(int offset, int count) {
		// Only one colour is generated per call; each branch skips captured slots (square 0) and
		// lets the other colour's codes fall to default.
		int i;
		int square;

		if (sideToMove != 0) {
			for (i = 1;i <= squareCount;++i) {
				square = pieceSquares[i];
				if (square != 0) {
					switch (board[square]) {
					case W_PAWN:
						// A white pawn for which getPieceKind gives 2 may advance two squares when
						// both squares ahead are empty.
						if (getPieceKind(square) == 2) {
							if (board[square + 24] == EMPTY_SQUARE && board[square + 12] == EMPTY_SQUARE && !capturesOnly) {
								count = addPawnMove(offset,count,square,square + 24,false);
							}
						}
						// Diagonal captures: +13 and +11 are one rank up and one file right or
						// left. A black target has an even code and the OFF_BOARD test removes the
						// other even code, e.g. a pawn on H2 (45) looks at 58, a border square.
						if (board[square + 13] % 2 == 0 && board[square + 13] != OFF_BOARD) {
							count = addPawnMove(offset,count,square,square + 13,false);
						}
						if (board[square + 11] % 2 == 0 && board[square + 11] != OFF_BOARD) {
							count = addPawnMove(offset,count,square,square + 11,false);
						}
	
						// The en-passant target is empty and odd, so the test above never adds it;
						// this separate check adds it with the en-passant marker set.
						if (enPassantSquare == square + 13) {
							count = addPawnMove(offset,count,square,square + 13,true);
						}
						if (enPassantSquare == square + 11) {
							count = addPawnMove(offset,count,square,square + 11,true);
						}	
	
						// A single push is kept even under capturesOnly when getPieceKind gives 7,
						// the same value addPawnMove uses to emit four promotion entries.
						if (board[square + 12] == EMPTY_SQUARE) {
							if (getPieceKind(square) == 7 || !capturesOnly) {
								count = addPawnMove(offset,count,square,square + 12,false);
							}
						}
						break;
					case W_KNIGHT:
						// Knight offsets are 12-2, 12+2, 24-1 and 24+1 and their negatives; the
						// two-square border means a jump from A1 (26) by +10 reaches 36, a border
						// square, instead of wrapping to the h-file.
						count = addStepMove(offset,count,square,square + 10);
						count = addStepMove(offset,count,square,square - 10);
						count = addStepMove(offset,count,square,square + 14);
						count = addStepMove(offset,count,square,square - 14);
						count = addStepMove(offset,count,square,square + 23);
						count = addStepMove(offset,count,square,square - 23);
						count = addStepMove(offset,count,square,square + 25);
						count = addStepMove(offset,count,square,square - 25);
						break;
					case W_KING:
						count = addMoveWithFlag(offset,count,square,square + 13,NONE);
						count = addMoveWithFlag(offset,count,square,square - 13,NONE);
						count = addMoveWithFlag(offset,count,square,square + 11,NONE);
						count = addMoveWithFlag(offset,count,square,square - 11,NONE);
						count = addMoveWithFlag(offset,count,square,square + 12,NONE);
						count = addMoveWithFlag(offset,count,square,square - 12,NONE);
						count = addMoveWithFlag(offset,count,square,square + 1,NONE);
						count = addMoveWithFlag(offset,count,square,square - 1,NONE);
						// A zero count on E1 and on the rook's corner means no applied move has
						// touched either; the king target is E1+2 = G1 or E1-2 = C1.
						if (square == E1) {
							if (squareMoveCounts[E1] == 0 && !capturesOnly) {
								if (squareMoveCounts[H1] == 0 && board[H1] == W_ROOK && board[F1] == EMPTY_SQUARE && board[G1] == EMPTY_SQUARE) {
									count = addMoveWithFlag(offset,count,square,square + 2,CASTLE_WK);
								}
								if (squareMoveCounts[A1] == 0 && board[A1] == W_ROOK && board[B1] == EMPTY_SQUARE && board[C1] == EMPTY_SQUARE && board[D1] == EMPTY_SQUARE) {
									count = addMoveWithFlag(offset,count,square,square - 2,CASTLE_WQ);
								}
							}
						}
						break;
					case W_ROOK:
						// Rook rays use plus or minus 12 (ranks) and 1 (files); bishops use 13 and
						// 11; the queen uses all eight.
						count = addSlideMove(offset,count,square,square + 12);
						count = addSlideMove(offset,count,square,square - 12);
						count = addSlideMove(offset,count,square,square + 1);
						count = addSlideMove(offset,count,square,square - 1);
						break;
					case W_QUEEN:
						count = addSlideMove(offset,count,square,square + 13);
						count = addSlideMove(offset,count,square,square - 13);
						count = addSlideMove(offset,count,square,square + 11);
						count = addSlideMove(offset,count,square,square - 11);
						count = addSlideMove(offset,count,square,square + 12);
						count = addSlideMove(offset,count,square,square - 12);
						count = addSlideMove(offset,count,square,square + 1);
						count = addSlideMove(offset,count,square,square - 1);
						break;
					case W_BISHOP:
						count = addSlideMove(offset,count,square,square + 13);
						count = addSlideMove(offset,count,square,square - 13);
						count = addSlideMove(offset,count,square,square + 11);
						count = addSlideMove(offset,count,square,square - 11);
						break;
					default:
						break;
					}
				}
			}
		}
		else {
			for (i = 1;i <= squareCount;++i) {
				square = pieceSquares[i];
				if (square != 0) {
					switch (board[square]) {
					case B_PAWN:
						// Black mirrors white with negated offsets: getPieceKind 7 gates the
						// double step to square-24, and 2 marks the promoting push.
						if (getPieceKind(square) == 7) {
							if (board[square - 24] == EMPTY_SQUARE && board[square - 12] == EMPTY_SQUARE && !capturesOnly) {
								count = addPawnMove(offset,count,square,square - 24,false);
							}
						}				
						// A white target has an odd code; excluding EMPTY_SQUARE, the odd
						// non-piece, leaves white pieces, while the even OFF_BOARD already fails
						// the parity test.
						if (board[square - 13] % 2 == 1 && board[square - 13] != EMPTY_SQUARE) {
							count = addPawnMove(offset,count,square,square - 13,false);
						}
						if (board[square - 11] % 2 == 1 && board[square - 11] != EMPTY_SQUARE) {
							count = addPawnMove(offset,count,square,square - 11,false);
						}

						if (enPassantSquare == square - 13) {
							count = addPawnMove(offset,count,square,square - 13,true);
						}
						if (enPassantSquare == square - 11) {
							count = addPawnMove(offset,count,square,square - 11,true);
						}

						if (board[square - 12] == EMPTY_SQUARE) {
							if (getPieceKind(square) == 2 || !capturesOnly) {
								count = addPawnMove(offset,count,square,square - 12,false);
							}
						}
						break;
					case B_KNIGHT:
						count = addStepMove(offset,count,square,square + 10);
						count = addStepMove(offset,count,square,square - 10);
						count = addStepMove(offset,count,square,square + 14);
						count = addStepMove(offset,count,square,square - 14);
						count = addStepMove(offset,count,square,square + 23);
						count = addStepMove(offset,count,square,square - 23);
						count = addStepMove(offset,count,square,square + 25);
						count = addStepMove(offset,count,square,square - 25);
						break;
					case B_KING:
						count = addMoveWithFlag(offset,count,square,square + 13,NONE);
						count = addMoveWithFlag(offset,count,square,square - 13,NONE);
						count = addMoveWithFlag(offset,count,square,square + 11,NONE);
						count = addMoveWithFlag(offset,count,square,square - 11,NONE);
						count = addMoveWithFlag(offset,count,square,square + 12,NONE);
						count = addMoveWithFlag(offset,count,square,square - 12,NONE);
						count = addMoveWithFlag(offset,count,square,square + 1,NONE);
						count = addMoveWithFlag(offset,count,square,square - 1,NONE);
						// E8 plus or minus 2 gives G8 (116) or C8 (112).
						if (square == E8) {
							if (squareMoveCounts[E8] == 0 && !capturesOnly) {
								if (squareMoveCounts[H8] == 0 && board[H8] == B_ROOK && board[F8] == EMPTY_SQUARE && board[G8] == EMPTY_SQUARE) {
									count = addMoveWithFlag(offset,count,square,square + 2,CASTLE_BK);
								}
								if (squareMoveCounts[A8] == 0 && board[A8] == B_ROOK && board[B8] == EMPTY_SQUARE && board[C8] == EMPTY_SQUARE && board[D8] == EMPTY_SQUARE) {
									count = addMoveWithFlag(offset,count,square,square - 2,CASTLE_BQ);
								}
							}
						}
						break;
					case B_ROOK:
						count = addSlideMove(offset,count,square,square + 12);
						count = addSlideMove(offset,count,square,square - 12);
						count = addSlideMove(offset,count,square,square + 1);
						count = addSlideMove(offset,count,square,square - 1);
						break;
					case B_QUEEN:
						count = addSlideMove(offset,count,square,square + 13);
						count = addSlideMove(offset,count,square,square - 13);
						count = addSlideMove(offset,count,square,square + 11);
						count = addSlideMove(offset,count,square,square - 11);
						count = addSlideMove(offset,count,square,square + 12);
						count = addSlideMove(offset,count,square,square - 12);
						count = addSlideMove(offset,count,square,square + 1);
						count = addSlideMove(offset,count,square,square - 1);
						break;
					case B_BISHOP:
						count = addSlideMove(offset,count,square,square + 13);
						count = addSlideMove(offset,count,square,square - 13);
						count = addSlideMove(offset,count,square,square + 11);
						count = addSlideMove(offset,count,square,square - 11);
						break;
					default:
						break;
					}
				}
			}
		}

		// The next free entry for the caller is offset plus this count.
		return count;
	}

	/**
	 * Used for king steps and castling. A nonzero flag skips the colour checks and records an
	 * empty capture, so the caller must have checked that the target is empty; without a flag, an
	 * empty target gives a quiet entry, an opposite-parity piece a capture, and an own piece
	 * nothing.
	 */
	private static final int addMoveWithFlag(int offset,int count,int from,int to,int flag) {
		if (board[to] == OFF_BOARD) {
			return count;
		}

		// Under capturesOnly this drops an empty target before the flag is looked at, so castling
		// is suppressed here as well as in the caller.
		if (board[to] == EMPTY_SQUARE && capturesOnly) {
			return count;
		}

		if (flag != NONE) {
			setMove(offset + count, (byte)from, (byte)to, EMPTY_SQUARE, (byte)flag, (byte)PROMOTE_NONE, (byte)0);
			count += 1;
			return count;	
		}
		else {
			if (board[to] == EMPTY_SQUARE) {
				setMove(offset + count, (byte)from, (byte)to, EMPTY_SQUARE, (byte)NONE, (byte)PROMOTE_NONE, (byte)0);
				count += 1;
				return count;	
			}
			else {
				// Example: a white king (5, odd) next to a black rook (8, even) has a different
				// parity, giving a capture entry that records code 8.
				if (board[to] % 2 != board[from] % 2) {
					setMove(offset + count, (byte)from, (byte)to, board[to], (byte)NONE, (byte)PROMOTE_NONE, (byte)0);
					count += 1;
					return count;
				}			
			}
		}
		return count;
	}

	/**
	 * Step helper for knights with the same filtering as addMoveWithFlag and no flag.
	 */
	private static final int addStepMove(int offset,int count,int from,int to) {
		if (board[to] == OFF_BOARD) {
			return count;
		}

		if (board[to] == EMPTY_SQUARE && capturesOnly) {
			return count;
		}

		if (board[to] == EMPTY_SQUARE) {
			setMove(offset + count, (byte)from, (byte)to, EMPTY_SQUARE, (byte)NONE, (byte)PROMOTE_NONE, (byte)0);
			count += 1;
			return count;	
		}
		else {
			if (board[to] % 2 != board[from] % 2) {
				setMove(offset + count, (byte)from, (byte)to, board[to], (byte)NONE, (byte)PROMOTE_NONE, (byte)0);
				count += 1;
				return count;
			}			
		}

		return count;
	}

	/**
	 * The caller picks the pawn targets, so only the border is tested here; board[to] is passed as
	 * captured as it stands, empty or occupied.
	 */
	private static final int addPawnMove(int offset,int count,int from,int to,boolean isEnPassant) {
		byte cap;

		if (board[to] == OFF_BOARD) {
			return count;
		}

		// An en-passant target is empty, so the captured code comes from the mover's colour: a
		// white mover records B_PAWN, any other W_PAWN, and the last argument 1 marks the move.
		if (isEnPassant) {
			if (board[from] == W_PAWN) {
				setMove(offset + count, (byte)from, (byte)to, B_PAWN, (byte)NONE, (byte)PROMOTE_NONE, (byte)1);		
				count += 1;
				return count;
			}
			setMove(offset + count, (byte)from, (byte)to, W_PAWN, (byte)NONE, (byte)PROMOTE_NONE, (byte)1);		
			count += 1;
			return count;
		}

		cap = board[to];
		// a pawn on its last rank before promotion gets one move per promotion piece
		if (board[from] == W_PAWN && getPieceKind(from) == 7) {
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, W_QUEEN, (byte)0);		
			count += 1;
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, W_ROOK, (byte)0);		
			count += 1;
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, W_KNIGHT, (byte)0);		
			count += 1;
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, W_BISHOP, (byte)0);		
			count += 1;
		}
		else if (board[from] == B_PAWN && getPieceKind(from) == 2) {
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, B_QUEEN, (byte)0);		
			count += 1;
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, B_ROOK, (byte)0);		
			count += 1;
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, B_KNIGHT, (byte)0);		
			count += 1;
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, B_BISHOP, (byte)0);		
			count += 1;
		}
		else {
			// Any other pawn move yields exactly one entry.
			setMove(offset + count, (byte)from, (byte)to, cap, (byte)NONE, (byte)PROMOTE_NONE, (byte)0);		
			count += 1;

		}

		return count;
	}

	/**
	 * Walks from the first ray square, adding dir = to - from each step. Empty squares give quiet
	 * entries unless capturesOnly, but the walk goes on either way so a capture further along is
	 * still found; the first occupied square ends the ray, adding a capture only when its parity
	 * differs from the mover's.
	 */
	private static final int addSlideMove(int offset,int count,int from,int to) {
		int	dir;
		boolean  stop;

		if (board[to] == OFF_BOARD) {
			return count;
		}

		stop = false;
		// Example: a white rook on A1 (26) with to 27, B1 and C1 empty and a black knight on D1
		// yields B1, C1 and the capture on D1, then stops: three entries.
		dir = to - from;
		// walk along the ray until a piece or the border is reached
		while (true) {
			if (board[to] == EMPTY_SQUARE) {
				if (!capturesOnly) {
					setMove(offset + count, (byte)from, (byte)to, EMPTY_SQUARE, (byte)NONE, (byte)PROMOTE_NONE, (byte)0);
					count += 1;
				}		
				to += dir;
			}
			else {
				if (board[to] % 2 != board[from] % 2) {
					setMove(offset + count, (byte)from, (byte)to, board[to], (byte)NONE, (byte)PROMOTE_NONE, (byte)0);
					count += 1;
					stop = true;
				}	
				else {
					stop = true;
				}		
			}
			// The border is checked after each advance because an OFF_BOARD code is even and would
			// otherwise pass as a black piece for a white slider.
			if (stop || board[to] == OFF_BOARD) {
				break;
			}		
		}

		return count;
	}

    /**
     * Plays the move on the shared position and returns the same Move with capturedIndex filled
     * in. The first hash lines read the codes still on move_from and move_to, so they must run
     * before any board write, as must the capture and piece-list reads of pieceIndex.
     */
    private static final Move applyMove(Move move) {
	byte move_from = move.from;
	byte move_to = move.to;

	byte move_castle = move.castle;
	byte move_promote = move.promotion;
	byte move_en_passant = move.enPassant;

	// The key is pushed before any change, so the stack grows by one per applied move.
	hashHistory[historyCount++] = zobristKey;

	// Removes the mover from its origin, removes whatever code sits on the target (a captured
	// piece or the EMPTY_SQUARE entry) and adds the mover on the target; promotion and en passant
	// correct this below.
	zobristKey ^= pieceTable[board[move_from]][move_from];
	zobristKey ^= pieceTable[board[move_to]][move_to];
	zobristKey ^= pieceTable[board[move_from]][move_to];

	// The old en-passant entry goes out, and both side entries are XORed so that two moves cancel
	// each other's side change.
	zobristKey ^= epTable[enPassantSquare];
	zobristKey ^= sideTable[0];
	zobristKey ^= sideTable[1];

	enPassantSquare = 0;

	// The counter is saved before it changes so its earlier value can be put back.
	noCaptureCountHistory[pieceCount] = noCaptureCount;
	// Example: a knight to an empty square increments; any pawn move or capture zeroes, en passant
	// included since the mover is a pawn.
	if (board[move_from] != W_PAWN && board[move_from] != B_PAWN && board[move_to] == EMPTY_SQUARE) {
		noCaptureCount++;
	}
	else {
		noCaptureCount = 0;
	}

	// capturedIndex is the captured piece's slot, or 0 for a non-capture, in which case only the
	// unused slot 0 is cleared; both reads must come before pieceIndex[move_to] is overwritten.
	move.capturedIndex = (byte)pieceIndex[move_to];
	pieceSquares[pieceIndex[move_to]] = 0;
	pieceSquares[pieceIndex[move_from]] = move_to;
	pieceIndex[move_to] = pieceIndex[move_from];
	pieceIndex[move_from] = 0;

	// En passant lands on an empty square, so it never lowers nonPawnCount.
	switch (board[move_to]) {
	case W_PAWN:
	case B_PAWN:
	case EMPTY_SQUARE:
		break;
	default:
		nonPawnCount--;
		break;
	}

	if (board[move_from] == W_PAWN) {
		if (move_promote != PROMOTE_NONE) {
			// Takes back the pawn XORed onto move_to above and adds the promotion piece in its
			// place.
			zobristKey ^= pieceTable[board[move_from]][move_to];
			zobristKey ^= pieceTable[move_promote][move_to];

			board[move_to] = move_promote;
			board[move_from] = EMPTY_SQUARE;
		
			// Every branch increments both squares' counts and flips sideToMove before it returns;
			// a new branch must do the same.
			squareMoveCounts[move_to]  += 1;
			squareMoveCounts[move_from]  += 1;
	
			sideToMove ^= 1;
			return move;
		}
		else {
			if (move_en_passant != 0) {
				// The captured black pawn stands one rank behind the target, at move_to - 12; the
				// earlier XOR used the empty code on the target, so this removes the pawn from its
				// real square.
				zobristKey ^= pieceTable[B_PAWN][move_to - 12];
				board[move_to] = W_PAWN;
				board[move_from] = EMPTY_SQUARE;
				board[move_to - 12] = EMPTY_SQUARE;
	
				squareMoveCounts[move_to]  += 1;
				squareMoveCounts[move_from]  += 1;
				squareMoveCounts[move_to - 12]  += 1;
	
				sideToMove ^= 1;

				// Replaces the 0 taken from the empty target with the slot of the pawn actually
				// captured.
				move.capturedIndex = (byte)pieceIndex[move_to - 12];
				pieceSquares[pieceIndex[move_to - 12]] = 0;
				pieceIndex[move_to - 12] = 0;		

				return move;
			}
			else {
				// A double step sets the en-passant square to the square passed over, e.g. E2 (42)
				// to E4 (66) gives 54, and adds its key.
				if ((move_to - move_from)  == 24) {
					enPassantSquare = move_from + 12;
					zobristKey ^= epTable[enPassantSquare];
				}
				board[move_to] = W_PAWN;
				board[move_from] = EMPTY_SQUARE;
			
				squareMoveCounts[move_to]  += 1;
				squareMoveCounts[move_from]  += 1;
	
				sideToMove ^= 1;
				return move;
			}
			
		}
	}

	if (board[move_from] == B_PAWN) {
		if (move_promote != PROMOTE_NONE) {
			zobristKey ^= pieceTable[board[move_from]][move_to];
			zobristKey ^= pieceTable[move_promote][move_to];

			board[move_to] = move_promote;
			board[move_from] = EMPTY_SQUARE;
			
			squareMoveCounts[move_to]  += 1;
			squareMoveCounts[move_from]  += 1;
	
			sideToMove ^= 1;
			return move;
		}
		else {
			if (move_en_passant != 0) {
				zobristKey ^= pieceTable[W_PAWN][move_to + 12];
				board[move_to] = B_PAWN;
				board[move_from] = EMPTY_SQUARE;
				board[move_to + 12] = EMPTY_SQUARE;
	
				squareMoveCounts[move_to]  += 1;
				squareMoveCounts[move_from]  += 1;
				squareMoveCounts[move_to + 12]  += 1;
	
				sideToMove ^= 1;

				move.capturedIndex = (byte)pieceIndex[move_to + 12];
				pieceSquares[pieceIndex[move_to + 12]] = 0;
				pieceIndex[move_to + 12] = 0;		

				return move;
			}
			else {
				// Black mirror: a drop of 24 marks the square passed over, move_from - 12.
				if ((move_from - move_to) == 24) {
					enPassantSquare = move_from - 12;
					zobristKey ^= epTable[enPassantSquare];
				}
				board[move_to] = B_PAWN;
				board[move_from] = EMPTY_SQUARE;
			
				squareMoveCounts[move_to]  += 1;
				squareMoveCounts[move_from]  += 1;
	
				sideToMove ^= 1;
				return move;
			}
			
		}
	}

	// All other pieces move directly; only rook moves need care with the castle keys.
	if (board[move_from] != W_KING && board[move_from] != B_KING) {
		board[move_to] = board[move_from];
		board[move_from] = EMPTY_SQUARE;
		/*
		** While the king has not moved, a rook move may change the castling keys,
		** which are indexed by whether each rook is still unmoved.
		*/
		if (squareMoveCounts[E1] == 0 && board[move_to] == W_ROOK) {
			// Example: the H1 rook's first move with the king unmoved XORs out king-side entry 1,
			// increments squareMoveCounts[H1], then XORs in entry 0; the queen-side index is
			// unchanged, so its two XORs cancel.
			zobristKey ^= castleWhiteKingTable[squareMoveCounts[H1] == 0 ?1:0];
			zobristKey ^= castleWhiteQueenTable[squareMoveCounts[A1] == 0 ?1:0];
			squareMoveCounts[move_to]  += 1;
			squareMoveCounts[move_from]  += 1;
			zobristKey ^= castleWhiteKingTable[squareMoveCounts[H1] == 0 ?1:0];
			zobristKey ^= castleWhiteQueenTable[squareMoveCounts[A1] == 0 ?1:0];
		}
		else if (squareMoveCounts[E8] == 0 && board[move_to] == B_ROOK) {
			zobristKey ^= castleBlackKingTable[squareMoveCounts[H8] == 0 ?1:0];
			zobristKey ^= castleBlackQueenTable[squareMoveCounts[A8] == 0 ?1:0];
			squareMoveCounts[move_to]  += 1;
			squareMoveCounts[move_from]  += 1;
			zobristKey ^= castleBlackKingTable[squareMoveCounts[H8] == 0 ?1:0];
			zobristKey ^= castleBlackQueenTable[squareMoveCounts[A8] == 0 ?1:0];
		}
		else {
			// Any other piece only updates counts.
			squareMoveCounts[move_to]  += 1;
			squareMoveCounts[move_from]  += 1;
		}

		sideToMove ^= 1;

		return move;
	}

	if (board[move_from] == W_KING) {
		// On the king's first move both castle keys switch from their current entries to entry 0,
		// the same keys as when both rooks have moved.
		if (squareMoveCounts[E1] == 0) {
			zobristKey ^= castleWhiteKingTable[squareMoveCounts[H1] == 0 ?1:0];
			zobristKey ^= castleWhiteQueenTable[squareMoveCounts[A1] == 0 ?1:0];
			zobristKey ^= castleWhiteKingTable[0];
			zobristKey ^= castleWhiteQueenTable[0];
		}

		// The king square is kept in its own field; the piece list was already moved above.
		whiteKingSquare = move_to;
		board[move_to] = W_KING;
		board[move_from] = EMPTY_SQUARE;
	
		squareMoveCounts[move_to]  += 1;
		squareMoveCounts[move_from]  += 1;

		sideToMove ^= 1;

		/*
		** Move the rook and update the zobrist key if castling.
		*/
		if (move_castle == CASTLE_WK) {
			// King-side castling also moves the rook from H1 (33) to F1 (31) in the hash, board,
			// counts and piece list; the king itself was hashed at the start.
			zobristKey ^= pieceTable[W_ROOK][H1];
			zobristKey ^= pieceTable[W_ROOK][F1];
			board[H1] = EMPTY_SQUARE;
			board[F1] = W_ROOK;
	
			squareMoveCounts[H1] += 1;
			squareMoveCounts[F1] += 1;
			whiteCastle = CASTLE_WK;
			pieceSquares[pieceIndex[H1]] = F1;
			pieceIndex[F1] = pieceIndex[H1];
			pieceIndex[H1] = 0;		
		}
		else if (move_castle == CASTLE_WQ) {
			// Queen-side castling moves the rook from A1 (26) to D1 (29) the same way.
			zobristKey ^= pieceTable[W_ROOK][A1];
			zobristKey ^= pieceTable[W_ROOK][D1];
			board[A1] = EMPTY_SQUARE;
			board[D1] = W_ROOK;
	
			squareMoveCounts[A1] += 1;
			squareMoveCounts[D1] += 1;
			whiteCastle = CASTLE_WQ;
			pieceSquares[pieceIndex[A1]] = D1;
			pieceIndex[D1] = pieceIndex[A1];
			pieceIndex[A1] = 0;		
		}
	}
	else {
		if (squareMoveCounts[E8] == 0) {
			// Black king: the same castle-key switch, based on the E8, H8 and A8 counts.
			zobristKey ^= castleBlackKingTable[squareMoveCounts[H8] == 0 ?1:0];
			zobristKey ^= castleBlackQueenTable[squareMoveCounts[A8] == 0 ?1:0];
			zobristKey ^= castleBlackKingTable[0];
			zobristKey ^= castleBlackQueenTable[0];
		}

		blackKingSquare = move_to;
		board[move_to] = B_KING;
		board[move_from] = EMPTY_SQUARE;
	
		squareMoveCounts[move_to]  += 1;
		squareMoveCounts[move_from]  += 1;

		sideToMove ^= 1;

		/*
		** Move the rook and update the zobrist key if castling.
		*/
		if (move_castle == CASTLE_BK) {
			// Black king-side castling moves the rook from H8 (117) to F8 (115).
			zobristKey ^= pieceTable[B_ROOK][H8];
			zobristKey ^= pieceTable[B_ROOK][F8];
			board[H8] = EMPTY_SQUARE;
			board[F8] = B_ROOK;
	
			squareMoveCounts[H8] += 1;
			squareMoveCounts[F8] += 1;
			blackCastle = CASTLE_BK;
			pieceSquares[pieceIndex[H8]] = F8;
			pieceIndex[F8] = pieceIndex[H8];
			pieceIndex[H8] = 0;		
		}
		else if (move_castle == CASTLE_BQ) {
			// Black queen-side castling moves the rook from A8 (110) to D8 (113).
			zobristKey ^= pieceTable[B_ROOK][A8];
			zobristKey ^= pieceTable[B_ROOK][D8];
			board[A8] = EMPTY_SQUARE;
			board[D8] = B_ROOK;
	
			squareMoveCounts[A8] += 1;
			squareMoveCounts[D8] += 1;
			blackCastle = CASTLE_BQ;
			pieceSquares[pieceIndex[A8]] = D8;
			pieceIndex[D8] = pieceIndex[A8];
			pieceIndex[A8] = 0;		
		}
		
	}

	// Reached only by king moves, castling or not; the Move comes back unchanged except for
	// capturedIndex.
	return move;

    }

}

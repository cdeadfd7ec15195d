/**
 * One chess move on the 12x12 board. from and to are board squares; captured is the piece code
 * that stood on the target (0 or 13 when none); promotion is the piece code a pawn becomes (0 when
 * none); castling is 1 to 4 for the four castlings (0 when none); enPassant is 1 for an en passant
 * capture; capturedIndex is the piece-list slot of the captured piece.
 */
final class Move
{
    byte from;
    byte to;
    byte captured;
    byte promotion;
    byte castling;
    byte enPassant;
    byte capturedIndex;

    final void copyFrom(Move move)
    {
        from = move.from;
        to = move.to;
        captured = move.captured;
        promotion = move.promotion;
        castling = move.castling;
        enPassant = move.enPassant;
        capturedIndex = move.capturedIndex;
    }
}

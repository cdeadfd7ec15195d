/**
 * Holds two mutable static integers, gapX and gapY, shared program-wide.
 */
public final class LayoutConfig {
    public static int gapX = 5;
    public static int gapY = 3;
}

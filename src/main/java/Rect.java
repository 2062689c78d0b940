public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Every field starts at zero, which gives an empty rect at the origin.
     */
    public Rect() {
        this.height = 0;
        this.width = 0;
        this.y = 0;
        this.x = 0;
    }

    private Rect(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static final Rect of(final int x, final int y, final int width, final int height) {
        return new Rect(x, y, width, height);
    }

    /*
     * Create an empty Rect
     */
    public static final Rect empty() {
        return new Rect();
    }

    /*
     * Create a Rect from the intersection of the two rect
     *
     * param r1 Rect #1 in the intersection
     *
     * param r2 Rect #2 in the intersection
     *
     * return Rect The intersection Rect or null if no intersect is found
     */

    public static final Rect intersect(final Rect r1, final Rect r2) {
        if (MathUtil.rectsIntersect(r1.x, r1.y, r1.width, r1.height, r2.x, r2.y, r2.width, r2.height)) {
            final int x = MathUtil.max(r1.x, r2.x);
            final int y = MathUtil.max(r1.y, r2.y);
            final int w = MathUtil.min(r1.x + r1.width, r2.x + r2.width) - x;
            final int h = MathUtil.min(r1.y + r1.height, r2.y + r2.height) - y;
            return of(x, y, w, h);
        }
        return null;
    }

}

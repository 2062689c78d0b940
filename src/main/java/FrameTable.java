/**
 * Holds the frame rectangles and offset pairs of one sprite sheet, filled by index after
 * construction. With count 0 both arrays stay null, so only getRect may be called; it returns null
 * for that case and for any index outside 0..count-1, and callers then treat the whole image as
 * the frame.
 */
public final class FrameTable {
    private Rect[] rects;
    private Pair[] offsets;
    private int count;

    public FrameTable(final int count) {
        this.count = count;
        if (count == 0) {
            this.rects = null;
            this.offsets = null;
        } else {
            this.rects = new Rect[count];
            this.offsets = new Pair[count];
        }
    }

    public final void setRect(final int index, final int x, final int y, final int width, final int height) {
        if (this.rects[index] != null) {
            this.rects[index] = null;
        }
        this.rects[index] = Rect.of(x, y, width, height);
    }

    public final void setOffset(final int index, final int x, final int y) {
        if (this.offsets[index] != null) {
            this.offsets[index] = null;
        }
        this.offsets[index] = Pair.create(x, y);
    }

    public final Rect getRect(final int index) {
        if (index < 0 || index >= this.count || this.rects == null) {
            return null;
        }
        return this.rects[index];
    }
}

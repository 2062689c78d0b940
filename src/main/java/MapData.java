/*
 * Holds a list of map regions loaded from a stream. Each region has a name, a rectangle, a type
 * byte and four short attributes, stored at the same index across parallel arrays. Callers find
 * regions by type, either one at a time with indexOfType or all at once with indicesOfType. They
 * then test a point or rectangle against a region's bounds. release drops most of the arrays once
 * the data is no longer needed.
 */
import java.io.DataInputStream;

public final class MapData {

    // Parallel arrays — 7 per region entry
    public int entryCount;
    public String[] names;
    public Rect[] rects;
    public byte[] types;
    public short[] attrA;
    public short[] attrB;
    public short[] attrC;
    public short[] attrD;

    public MapData(DataInputStream res) {
        load(res);
    }

    // -------------------------------------------------------------------------
    // Region search — single pass by type
    // -------------------------------------------------------------------------

    public final int indexOfType(int startIdx, byte targetType) {
        // Scans from startIdx and returns the first match. Calling again with the previous result
        // plus one walks through every region of that type.
        for (int i = startIdx; i < entryCount; i++) {
            if (types[i] == targetType) return i;
        }
        return -1;
    }

    // -------------------------------------------------------------------------
    // Two-pass region search — collect all indices of target type
    // -------------------------------------------------------------------------

    private int countOfType(int startIdx, byte targetType) {
        int count = 0;
        for (int i = startIdx; i < entryCount; i++) {
            if (types[i] == targetType) count++;
        }
        return count;
    }

    public final int[] indicesOfType(int startIdx, byte targetType) {
        int count;
        // Returns null, not an empty array, when no region matches. With types {2,5,2}, startIdx 0
        // and target 2, the count is 2 and the result is {0,2}.
        if ((count = this.countOfType(startIdx, targetType)) <= 0) return null;
        int[] result = new int[count];
        int j = 0;
        for (int i = startIdx; i < entryCount; i++) {
            if (types[i] == targetType) result[j++] = i;
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Collision tests
    // -------------------------------------------------------------------------

    /**
     * Tests whether the point (px, py), taken as a 1x1 rectangle,
     * touches the rectangle of region entry idx.
     */
    public final boolean hitTest(int idx, int px, int py) {
        // The comparisons in rectsIntersect are inclusive. For a region with x 10 and width 5, any
        // px from 9 to 15 passes the horizontal test.
        return MathUtil.rectsIntersect(
            rects[idx].x, rects[idx].y,
            rects[idx].width, rects[idx].height,
            px, py, 1, 1);
    }

    public final boolean hitTestRect(int idx, int px, int py, int w, int h) {
        return MathUtil.rectsIntersect(
            rects[idx].x, rects[idx].y,
            rects[idx].width, rects[idx].height,
            px, py, w, h);
    }

    /**
     * types and entryCount are left as they are. The type searches therefore keep working, but the
     * hit tests need rects and fail once it is cleared.
     */
    public final void release() {
        names = null;
        rects = null;
        attrA = null;
        attrB = null;
        attrC = null;
        attrD = null;
    }

    // -------------------------------------------------------------------------
    // Loader
    // -------------------------------------------------------------------------

    private void load(DataInputStream res) {
        try {
            // The arrays are sized from this count before any entry is read. If an exception cuts
            // the loop short, later slots stay null or zero while entryCount still reports the
            // full count.
            entryCount = res.readShort();
            names = new String[entryCount];
            rects = new Rect[entryCount];
            types = new byte[entryCount];
            attrA = new short[entryCount];
            attrB = new short[entryCount];
            attrC = new short[entryCount];
            attrD = new short[entryCount];

            for (int i = 0; i < entryCount; i++) {
                names[i] = ResourceUtil.readString(res);
                rects[i] = Rect.of(
                    res.readShort(),
                    res.readShort(),
                    res.readShort(),
                    res.readShort()
                );
                types[i] = res.readByte();
                attrA[i]   = res.readShort();
                attrB[i]   = res.readShort();
                attrC[i]   = res.readShort();
                attrD[i]   = res.readShort();
            }
        } catch (Exception ex) {
        }
    }
}

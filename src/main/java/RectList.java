/*
 * Reads a short count and then that many rectangles of four shorts each (x, y, width, height); a
 * read error stops early and leaves the later entries null.
 */
import java.io.DataInputStream;

public final class RectList {
    public int count;

    public Rect[] rects;

    public RectList(final DataInputStream stream) {
        this.readRects(stream);
    }

    public final void clear() {
        this.rects = null;
    }

    private void readRects(final DataInputStream stream) {
        try {
            this.count = stream.readShort();
            this.rects = new Rect[this.count];
            for (int i = 0; i < this.count; ++i) {
                this.rects[i] = Rect.of(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Loads a frame-based sprite animation from a binary classpath resource and draws it with MIDP
 * Graphics. Each frame of the chosen sequence points to a part set, and each part places a clipped
 * source rectangle of one image at an offset. play picks a sequence and restarts its timing. Each
 * draw first advances at most one due frame, then blits that frame's parts. release unloads the
 * image and drops the tables.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    public byte imageId;
    /**
     * Four shorts per rectangle: draw uses index 1 as the clip width and index 0 as the clip
     * height, and subtracts indexes 2 and 3 from the image position.
     */
    public short rects[][];
    /**
     * Indexed by sequence, then frame: [0] is the display time in 80 ms units and [1] is the index
     * into parts.
     */
    public byte sequences[][][];
    /**
     * Part sets of seven shorts per part; draw uses [2] and [5] as the x and y offsets and [6] as
     * the index into rects.
     */
    public short parts[][][];
    public byte currentSeq;
    public byte frameIndex;
    public long lastFrameTime;
    public boolean loop;
    public boolean finished;
    public byte rectImages[];
    public byte mode;
    public byte flags;
    /**
     * Filled only when flags is positive, and every stored value is one less than the value read.
     */
    public short anchors[][];

    public SpriteAnimation(String path) {
        imageId = -1;
        currentSeq = 0;
        frameIndex = 0;
        lastFrameTime = 0L;
        loop = false;
        finished = false;
        mode = 0;
        flags = 0;
        loadFromResource(path);
    }

    public final void release() {
        Images.unloadImage(imageId);
        rects = null;
        sequences = null;
        parts = null;
        rectImages = null;
        anchors = null;
        System.gc();
    }

    private void setSequence(int seq, boolean loop) {
        currentSeq = (byte)seq;
        this.loop = loop;
        lastFrameTime = System.currentTimeMillis();
        finished = false;
        frameIndex = 0;
    }

    public final void play(int seq) {
        // The current sequence is ignored, so calling again neither restarts it nor changes loop;
        // right after construction this applies to sequence 0.
        if(seq < 0 || seq >= sequences.length || seq == currentSeq)
            return;
        setSequence(seq, false);
    }

    public final void play(int seq, boolean loop) {
        if(seq < 0 || seq >= sequences.length || seq == currentSeq)
            return;
        setSequence(seq, loop);
    }

    private void advanceFrame() {
        frameIndex++;
        // Past the last frame, a looping sequence wraps to 0, while a one-shot sequence stays on
        // its last frame and sets finished.
        if(frameIndex >= sequences[currentSeq].length) {
            if(loop) {
                frameIndex = 0;
                finished = false;
            } else {
                frameIndex = (byte)(sequences[currentSeq].length - 1);
                finished = true;
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        long now = System.currentTimeMillis();
        // A duration byte of 3 means 3 * 80 = 240 ms. Only one frame advances per call however
        // long the gap, and the timer restarts at now rather than at the due time.
        if(now - lastFrameTime >= sequences[currentSeq][frameIndex][0] * 80L) {
            advanceFrame();
            lastFrameTime = now;
        }
        byte sprite = sequences[currentSeq][frameIndex][1];
        if(sprite >= parts.length)
            System.out.println((new StringBuffer()).append("sprite_id:").append(sprite).toString());
        for(int j = 0; j < parts[sprite].length; j++) {
            short rectIdx = parts[sprite][j][6];
            short dx = parts[sprite][j][2];
            short dy = parts[sprite][j][5];
            // The clip shows only a rectangle-sized window at the placed position, and shifting
            // the whole image by the rectangle's offset puts that region inside it. Anchor 0 is
            // top-left, and the clip stays at the last part's window when draw returns.
            g.setClip(x + dx, y + dy, rects[rectIdx][1], rects[rectIdx][0]);
            g.drawImage(Images.images[imageId], x + dx - rects[rectIdx][2], y + dy - rects[rectIdx][3], 0);
        }
    }

    private void loadFromResource(String path) {
        // path.getClass() is String.class, so a path starting with '/' is resolved from the
        // classpath root.
        readFrom(path.getClass().getResourceAsStream(path));
    }

    private void readFrom(InputStream is) {
        if(is == null)
            return;
        DataInputStream dis = new DataInputStream(is);
        try {
            imageId = dis.readByte();
            Images.loadImage(imageId);
            flags = dis.readByte();
            int rectCount = dis.readByte();
            // The rectangle count is read as an unsigned byte, so -56 becomes 200.
            if(rectCount < 0)
                rectCount += 256;
            rects = new short[rectCount][4];
            rectImages = new byte[rects.length];
            for(int i = 0; i < rects.length; i++) {
                for(int j = 0; j < 4; j++)
                    rects[i][j] = dis.readShort();
                rectImages[i] = imageId;
            }
            sequences = new byte[dis.readByte()][][];
            for(int i = 0; i < sequences.length; i++) {
                sequences[i] = new byte[dis.readByte()][2];
                for(int j = 0; j < sequences[i].length; j++) {
                    sequences[i][j][0] = dis.readByte();
                    sequences[i][j][1] = dis.readByte();
                }
            }
            parts = new short[dis.readByte()][][];
            for(int i = 0; i < parts.length; i++) {
                parts[i] = new short[dis.readByte()][];
                for(int j = 0; j < parts[i].length; j++) {
                    parts[i][j] = new short[7];
                    for(int k = 0; k < 7; k++)
                        parts[i][j][k] = dis.readShort();
                }
            }
            // With mode 1, each anchor entry holds exactly two values; with mode 0, each holds a
            // byte-counted list; with any other mode, the entries stay null.
            if(flags > 0) {
                anchors = new short[dis.readByte()][];
                mode = dis.readByte();
                for(int i = 0; i < anchors.length; i++) {
                    if(mode == 1) {
                        anchors[i] = new short[2];
                        anchors[i][0] = dis.readShort();
                        anchors[i][1] = dis.readShort();
                        anchors[i][0]--;
                        anchors[i][1]--;
                    }
                    if(mode == 0) {
                        anchors[i] = new short[dis.readByte()];
                        for(int j = 0; j < anchors[i].length; j++) {
                            anchors[i][j] = dis.readShort();
                            anchors[i][j]--;
                        }
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("read err");
            e.printStackTrace();
        }
        // Runs after success or after a caught exception, so the stream reaches
        // ResourceUtil.closeStream either way.
        ResourceUtil.closeStream(dis);
    }
}

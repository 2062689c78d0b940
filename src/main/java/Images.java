/*
 * Caches sprite-sheet images and their frame tables in static arrays sized from the /images/images
 * index, and draws single frames using MIDP anchors. loadImage and unloadImage keep a reference
 * count per index: the first load reads the image /images/N with its frame data /images/Nd, and
 * the last unload drops both. getImage, used by the draw methods, calls loadImage when the slot is
 * empty, which adds a reference. A frame is drawn by placing the whole sheet so that frame lands
 * at the target point and clipping to it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Images {
    public static Image[] images;
    private static FrameTable[] frames;
    private static int[] frameCounts;
    private static int[] refCounts;
    private static int imageCount;

    public Images() {
        readImageInfo(ResourceUtil.openStream("/images/images")); // 初始化時就把 images 陣列的「索引表」和長度讀進來
    }

    public static void drawSprite(final Graphics g, final int imageIndex, final int frameIndex, final int clipX, final int clipY, final int clipW, final int clipH,
            final int anchor) {
        drawSpriteFull(g, imageIndex, frameIndex, clipX, clipY, clipW, clipH, 0, 0, anchor);
    }

    /**
     * Coordinates are relative to the clip box: the frame is anchored at (clipX + drawX, clipY +
     * drawY), clipped to where it overlaps the box, and skipped when they don't overlap.
     */
    private static void drawSpriteFull(final Graphics g, final int imageIndex, final int frameIndex, final int clipX, final int clipY, final int clipW, final int clipH,
            int drawX, int drawY, int anchor) {
        final Image image = getImage(imageIndex);
        if (image == null) {
            return;
        }
        Rect frameRect = frames[imageIndex].getRect(frameIndex);
        if (frameRect == null) {
            frameRect = Rect.of(0, 0, image.getWidth(), image.getHeight());
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // 0x72 keeps the vertical bits: BOTTOM or BASELINE lifts the top by the frame height and
        // VCENTER by half. A 30-pixel frame anchored BOTTOM at y 100 gets its top at 70.
        switch (anchor & 0x72) {
        case 64:
        case 32: {
            drawY -= frameRect.height;
            break;
        }
        case 2: {
            drawY -= frameRect.height >> 1;
            break;
        }
        }
        // 0xD keeps the horizontal bits: RIGHT shifts left by the full width, HCENTER by half.
        switch (anchor & 0xD) {
        case 8: {
            drawX -= frameRect.width;
            break;
        }
        case 1: {
            drawX -= frameRect.width >> 1;
            break;
        }
        }
        final Rect clipRect = Rect.of(clipX, clipY, clipW, clipH);
        final Rect spriteRect = Rect.of(clipX + drawX, clipY + drawY, frameRect.width, frameRect.height);
        final Rect visibleRect = Rect.intersect(clipRect, spriteRect);
        if (visibleRect == null) {
            return;
        }
        // Subtracting the frame's position in the sheet puts that frame's top-left at the anchored
        // point; the clip hides the rest of the sheet.
        final int finalX = clipX + drawX - frameRect.x;
        final int finalY = clipY + drawY - frameRect.y;
        g.setClip(visibleRect.x, visibleRect.y, visibleRect.width, visibleRect.height);
        drawImageAt(g, image, finalX, finalY, 0);
    }

    /**
     * Anchors like drawSpriteFull but in screen coordinates with no outer box. Frame (32, 0, 16,
     * 16) drawn at (100, 50) places the sheet at (68, 50) and clips to (100, 50, 16, 16), so only
     * sheet columns 32 to 47 show; the clip stays set afterwards.
     */
    public static void drawSpriteClipped(final Graphics g, final int imageIndex, final int frameIndex, int drawX, int drawY, int anchor) {
        final Image image = getImage(imageIndex);
        if (image == null) {
            return;
        }
        Rect frameRect = frames[imageIndex].getRect(frameIndex);
        if (frameRect == null) {
            frameRect = Rect.of(0, 0, image.getWidth(), image.getHeight());
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        switch (anchor & 0x72) {
        case 64:
        case 32: {
            drawY -= frameRect.height;
            break;
        }
        case 2: {
            drawY -= frameRect.height >> 1;
            break;
        }
        }
        switch (anchor & 0xD) {
        case 8: {
            drawX -= frameRect.width;
            break;
        }
        case 1: {
            drawX -= frameRect.width >> 1;
            break;
        }
        }
        final int finalX = drawX - frameRect.x;
        final int finalY = drawY - frameRect.y;
        g.setClip(drawX, drawY, frameRect.width, frameRect.height);
        drawImageAt(g, image, finalX, finalY, 0);
    }

    private static void drawImageAt(final Graphics g, final Image image, final int x, final int y, final int transform) {
        g.drawImage(image, x, y, transform);
    }

    /**
     * An empty slot is loaded first, adding a reference; without a frame rectangle the whole image
     * bounds are returned.
     */
    public static Rect getFrameRect(final int imageIndex, final int frameIndex) {
        if (images[imageIndex] == null) {
            loadImage(imageIndex);
        }
        Rect rect = frames[imageIndex].getRect(frameIndex);
        if (rect == null) {
            rect = Rect.of(0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight());
        }
        return rect;
    }

    private static Image getImage(final int imageIndex) {
        if (isInvalidIndex(imageIndex)) {
            return null;
        }
        if (images[imageIndex] == null) {
            loadImage(imageIndex);
        }
        return images[imageIndex];
    }

    public static boolean loadImage(final int imageIndex) {
        if (isInvalidIndex(imageIndex)) {
            return false;
        }
        // Only the first reference reads the files; later calls just count.
        if (refCounts[imageIndex] == 0) {
            images[imageIndex] = readImage(imageIndex);
        }
        ++refCounts[imageIndex];
        return true;
    }

    public static boolean unloadImage(final int imageIndex) {
        if (isInvalidIndex(imageIndex)) {
            return false;
        }
        --refCounts[imageIndex];
        // At zero or below the image and frame table are dropped and the count is reset to 0.
        if (refCounts[imageIndex] <= 0) {
            images[imageIndex] = null;
            refCounts[imageIndex] = 0;
            frames[imageIndex] = null;
            System.gc();
        }
        return true;
    }

    private static boolean isInvalidIndex(final int imageIndex) {
        return imageIndex < 0 || imageIndex >= imageCount;
    }

    private static Image readImage(final int imageIndex) {
        final String imagePath = new StringBuffer("/images/").append(imageIndex).toString();
        final String infoPath = new StringBuffer("/images/").append(imageIndex).append("d").toString();
        Image image = null;
        final DataInputStream in = ResourceUtil.openStream(infoPath);
        // Without frame data no image is read and the slot stays empty.
        if (in == null) {
            return null;
        }
        try {
            image = Image.createImage(imagePath);
            // Frame data: a short count, then per frame four shorts for the rectangle and two for
            // the offset.
            final short frameCount = in.readShort();
            frames[imageIndex] = new FrameTable(frameCount);
            int i = -1;
            while (++i < frameCount) {
                frames[imageIndex].setRect(i, in.readShort(), in.readShort(), in.readShort(), in.readShort());
                frames[imageIndex].setOffset(i, in.readShort(), in.readShort());
            }
        } catch (Exception e) {
            DebugLog.log("readImage error");
        }
        ResourceUtil.closeStream(in);
        return image;
    }

    private static void readImageInfo(final DataInputStream input) {
        try {
            // A short image count, then one short per image stored as its frame count.
            imageCount = input.readShort();
            frameCounts = new int[imageCount];
            images = new Image[imageCount];
            refCounts = new int[imageCount];
            frames = new FrameTable[imageCount];
            int i = -1;
            while (++i < imageCount) {
                frameCounts[i] = input.readShort();
            }
        } catch (Exception e) {
            DebugLog.log("read graphics info error");
        }
        ResourceUtil.closeStream(input);
    }

    public static final void fillOrDrawRect(final Graphics g, final int x, final int y, final int width, final int height,
            final int color, final boolean fill) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        if (fill) {
            g.fillRect(x, y, width, height);
        } else {
            // MIDP drawRect covers width + 1 pixels, so one is taken off to outline exactly width
            // by height.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public static final void fillGradient(final Graphics g, final int x, final int y, final int width,
            final int height, final int startColor, final int endColor) {
        // Paints bands 2 pixels high, so an odd height leaves the bottom row unpainted and the
        // last band stops one step short of endColor; no clip is set here. Going from 0xFFFFFF to
        // 0 over height 12 gives 6 bands, and band 3 has each channel 255 + (-255 * 3 / 6) = 255 -
        // 127 = 128.
        final int steps = height / 2;
        final int sr = startColor >> 16 & 0xFF;
        final int sg = startColor >> 8 & 0xFF;
        final int sb = startColor & 0xFF;
        final int er = endColor >> 16 & 0xFF;
        final int eg = endColor >> 8 & 0xFF;
        final int eb = endColor & 0xFF;
        int i = 0;
        while (i < steps) {
            final int r = sr + (er - sr) * i / steps;
            final int gg = sg + (eg - sg) * i / steps;
            final int b = sb + (eb - sb) * i / steps;
            g.setColor(r, gg, b);
            g.fillRect(x, y + i * 2, width, 2);
            ++i;
        }
    }
}

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * SpriteSet - a collection of sprites. Each sprite has an image id, a variant and a position.
 */
public final class SpriteSet {
  public byte[] imageIds;
  public byte[] variants;
  public byte[] extras;
  public byte[] states;
  public short[] xs;
  public short[] ys;
  public int count;

  /**
   * readData must run first: it sets count, which bounds the image loop in loadImages.
   */
  public SpriteSet(DataInputStream in) {
    readData(in);
    loadImages();
  }

  /**
   * Draw all sprites offset by camera viewport.
   * 
   * @param g Graphics context
   * @param offsetX Camera X in pixel space
   * @param offsetY Camera Y in pixel space
   * @param viewportWidth Viewport width for culling
   * @param viewportHeight Viewport height for culling
   */
  public final void draw(Graphics g, int offsetX, int offsetY, int viewportWidth,
      int viewportHeight) {
    Rect paintRect = null;
    for (int i = 0; i < count; i++) {
      paintRect = Images.getFrameRect(imageIds[i], variants[i]);
      // The cull test is in world space, with the viewport at (offsetX, offsetY). The draw
      // subtracts the offset to get screen coordinates: a sprite at x=120 with offsetX=100 draws
      // at x=20.
      if (MathUtil.rectsIntersect(offsetX, offsetY, viewportWidth, viewportHeight, xs[i], ys[i],
          paintRect.width, paintRect.height)) {
        Images.drawSprite(g, imageIds[i], variants[i], xs[i] - offsetX, ys[i] - offsetY,
            paintRect.width, paintRect.height, 0);
      }
    }
  }

  /**
   * Draw sprites culled against a separate viewport.
   * 
   * @param g Graphics context
   * @param offsetX Camera X
   * @param offsetY Camera Y
   * @param clipX Viewport X
   * @param clipY Viewport Y
   * @param clipW Viewport width
   * @param clipH Viewport height
   */
  public final void drawClipped(Graphics g, int offsetX, int offsetY, int clipX, int clipY,
      int clipW, int clipH) {
    Rect paintRect = null;
    for (int i = 0; i < count; i++) {
      paintRect = Images.getFrameRect(imageIds[i], variants[i]);
      // Unlike draw, culling here uses the clip rectangle, not the camera offset; the offset only
      // shifts where sprites are drawn.
      if (MathUtil.rectsIntersect(clipX, clipY, clipW, clipH, xs[i], ys[i], paintRect.width,
          paintRect.height)) {
        Images.drawSprite(g, imageIds[i], variants[i], xs[i] - offsetX, ys[i] - offsetY,
            paintRect.width, paintRect.height, 0);
      }
    }
  }

  /** Preload images for this sprite set. */
  private void loadImages() {
    for (int i = 0; i < count; i++) {
      Images.loadImage(imageIds[i]);
    }
  }

  /** Unload images for this sprite set. */
  private void unloadImages() {
    for (int i = 0; i < count; i++) {
      Images.unloadImage(imageIds[i]);
    }
  }

  /**
   * count is not reset here, so draw and drawClipped must not run after dispose.
   */
  public final void dispose() {
    unloadImages();
    imageIds = null;
    variants = null;
    extras = null;
    states = null;
    xs = null;
    ys = null;
  }

  /**
   * Read sprite data from the stream. Data layout:
   * 
   * <pre>
   * [spriteCount:short] then per sprite [imageIdx:byte][clipIdx:byte][extra:byte][state:byte][skipped:byte][posX:short][posY:short]
   * </pre>
   */
  private void readData(DataInputStream in) {
    // If the stream ends early, count keeps its header value, and the entries not yet read stay 0
    // but are still drawn.
    try {
      // readShort is signed, so a header above 32767 reads as negative. The array allocation then
      // throws, the arrays stay null, and every loop over count runs zero times.
      count = in.readShort();
      imageIds = new byte[count];
      variants = new byte[count];
      extras = new byte[count];
      states = new byte[count];
      xs = new short[count];
      ys = new short[count];

      for (int i = 0; i < count; i++) {
        imageIds[i] = in.readByte();
        System.out.println("dataImage:" + imageIds[i]);
        variants[i] = in.readByte();
        extras[i] = in.readByte();
        states[i] = in.readByte();
        // The fifth byte of each record is discarded to keep the stream aligned. Each record is 9
        // bytes.
        in.readByte();
        xs[i] = in.readShort();
        ys[i] = in.readShort();
      }
    } catch (Exception e) {
      // On error, keep whatever was read so far
    }
  }

}

/*
 * Loads a tile map from a resource stream and shows a screen-sized window of it through an
 * offscreen ring buffer that is one tile larger than the screen in each direction. readMap fills
 * the tile arrays, three sprite layers, a list of blocking rectangles and trigger data. The buffer
 * size is derived from tileW and tileH, so it must follow readMap, and setView must follow both
 * before render or scroll. scroll moves the window by scrollStep pixels and draws only the newly
 * exposed row or column. render stitches the buffer's wrapped pieces back onto the screen, and
 * saveMap/loadMap keep the map id, path and first visible tile in a Storage record per slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
    /**
     * Storage record names for the save slots; the slot number indexes this array, so it must be 0
     * to 4.
     */
    public static final String[] MAP_NAMES = {"map1", "map2", "map3", "map4", "map5"};
    // whole map info
    public String mapPath;
    public int mapWidthPx;
    public int mapId;
    public int mapHeightPx;
    /**
     * Each of these arrays has one entry per tile in row-major order, at index col + row *
     * columns. A negative tile id has no further bytes in the file, so its alt, detail and
     * collision entries stay 0.
     */
    public byte[] tileIds;
    public byte[] tileAlt;
    public byte[] tileDetail;
    public byte[] collision;
    public SpriteSet groundLayer;
    public SpriteSet decorLayer;
    public SpriteSet overlayLayer;
    public RectList regions;
    public MapData triggers;
    // current visible area
    public int columns;
    public int rows;
    /**
     * Map pixel shown at the screen's top-left corner; the sprite layers and the hero subtract it
     * to turn map positions into screen positions.
     */
    public int viewPxX;
    public int viewPxY;
    public int startCol;
    public int startRow;
    public int paddedWidth;
    public int paddedHeight;
    public int bufferWidth;
    public int bufferHeight;
    public int tileW;
    public int tileH;
    public int viewCols;
    public int viewRows;
    public Image buffer;
    public Graphics bufferGraphics;
    // scroll logic
    public int scrollX;
    public int scrollY;
    public int offsetX;
    public int offsetY;
    public int scrollStep = 8;

    /**
     * Unlike the other constructors this one does not call setView, so no buffer exists until
     * centerOn runs.
     */
    public GameMap(String mapPath, int mapId)
    {
        this.mapPath = mapPath;
        this.mapId = mapId;
        DataInputStream in = ResourceUtil.openStream(mapPath);
        readMap(in);
        ResourceUtil.closeStream(in);

        // The tile count needed to cover the screen is rounded up, e.g. a 180-pixel width with
        // 16-pixel tiles is 11 remainder 4, so 12 columns. The buffer adds one spare tile (208
        // pixels, 13 columns) so that a row or column can be drawn before it scrolls into view.
        int maxRows = GameConfig.screenHeight / tileH;
        if(GameConfig.screenHeight % tileH != 0)
            ++maxRows;
        int maxCols = GameConfig.screenWidth / tileW;
        if(GameConfig.screenWidth % tileW != 0)
            ++maxCols;
        paddedWidth = maxCols * tileW;
        paddedHeight = maxRows * tileH;
        bufferWidth = paddedWidth + tileW;
        bufferHeight = paddedHeight + tileH;
        viewCols = bufferWidth / tileW;
        viewRows = bufferHeight / tileH;
    }

    /**
     * Restores the map saved in a slot, or the initial map when the slot has no record, then
     * builds the view at the saved first tile.
     */
    public GameMap(int slot)
    {
        loadMap(slot);
        DataInputStream in = ResourceUtil.openStream(mapPath);
        readMap(in);
        ResourceUtil.closeStream(in);

        int maxRows = GameConfig.screenHeight / tileH;
        if(GameConfig.screenHeight % tileH != 0)
            ++maxRows;
        int maxCols = GameConfig.screenWidth / tileW;
        if(GameConfig.screenWidth % tileW != 0)
            ++maxCols;
        paddedWidth = maxCols * tileW;
        paddedHeight = maxRows * tileH;
        bufferWidth = paddedWidth + tileW;
        bufferHeight = paddedHeight + tileH;
        viewCols = bufferWidth / tileW;
        viewRows = bufferHeight / tileH;
        // setView pulls the saved position back inside the map if it would run past the edge.
        setView(startRow, startCol);
    }

    public GameMap()
    {
        loadInitialMap();
    }

    /**
     * Field order must match loadMap: id, path, row, column. Returns whether the record was stored.
     */
    public final boolean saveMap( int slot )
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(mapId);
            dos.writeUTF(mapPath);
            dos.writeInt(startRow);
            dos.writeInt(startCol);
            byte[] buf = bos.toByteArray();
            boolean saved = Storage.saveBytes(MAP_NAMES[slot], buf);
            dos.close();
            bos.close();
            return saved;
        } catch(Exception exception) {
        }
        return false;
    }

    private void loadInitialMap() {
        // The initial map is named by a short id in this resource, and its path is "/maps/"
        // followed by that id.
        DataInputStream in = ResourceUtil.openStream("/maps/init");
        try {
            mapId = in.readShort();
            mapPath = new StringBuffer().append("/maps/").append(mapId).toString();
        } catch (Exception e) {
        }
        ResourceUtil.closeStream(in);

        DataInputStream dataInputStream = ResourceUtil.openStream(mapPath);
        readMap(dataInputStream);
        ResourceUtil.closeStream(dataInputStream);

        int maxRows = GameConfig.screenHeight / tileH;
        if(GameConfig.screenHeight % tileH != 0)
            ++maxRows;
        int maxCols = GameConfig.screenWidth / tileW;
        if(GameConfig.screenWidth % tileW != 0)
            ++maxCols;
        paddedWidth = maxCols * tileW;
        paddedHeight = maxRows * tileH;
        bufferWidth = paddedWidth + tileW;
        bufferHeight = paddedHeight + tileH;
        viewCols = bufferWidth / tileW;
        viewRows = bufferHeight / tileH;

        int triggerIndex;
        // When indexOfType(0, 2) finds a trigger, the view is centred on that trigger's tile: with
        // col 20 and 12 view columns the first column is 20 - 5 = 15. A negative start is clamped
        // here, and a start past the map end is clamped in setView.
        if((triggerIndex = triggers.indexOfType(0, (byte)2)) >= 0) {
            int col = triggers.rects[triggerIndex].x / tileW;
            int row = triggers.rects[triggerIndex].y / tileH;
            int firstCol = col - (viewCols - 1 >> 1);
            int firstRow = row - (viewRows - 1 >> 1);
            if(firstCol < 0)
                firstCol = 0;
            if(firstRow < 0)
                firstRow = 0;
            setView(firstRow, firstCol);
            return;
        }
        // Otherwise the view opens at startRow/startCol, which are still 0 on a newly built map.
        viewPxX = startCol * tileW;
        viewPxY = startRow * tileH;
        offsetY = 0;
        offsetX = 0;
        setView(startRow, startCol);
    }

    private void loadMap( int slot ) {
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        // With no stored record, the whole initial-map load runs instead, including its view
        // setup.
        byte[] buf = Storage.loadBytes(MAP_NAMES[slot]);
        if(buf == null) {
            loadInitialMap();
            return;
        }
        bis = new ByteArrayInputStream(buf);
        dis = new DataInputStream(bis);

        try {
            mapId = dis.readInt();
            mapPath = dis.readUTF();
            startRow = dis.readInt();
            startCol = dis.readInt();
            dis.close();
            bis.close();
        } catch(Exception exception) {
            // A damaged record falls back to "/maps/0" at tile 0, 0, while mapId keeps whatever
            // was read before the failure.
            mapPath = "/maps/0";
            startRow = 0;
            startCol = 0;
        }
    }

    private void loadTileImages() {
        for(int i = 0; i < tileIds.length; i++) {
            Images.loadImage(tileIds[i] );
        }
    }

    private void unloadTileImages()
    {
        for(int i = 0; i < tileIds.length; i++) {
            Images.unloadImage(tileIds[i] );
        }
    }

    public final void centerOn( int row, int col )
    {
        int firstRow = row - (viewRows - 1 >> 1);
        int firstCol = col - (viewCols - 1 >> 1);
        if(firstRow < 0)
            firstRow = 0;
        if(firstCol < 0)
            firstCol = 0;
        setView(firstRow, firstCol);
    }

    private void setView( int startRow, int startCol )
    {
        // Each call allocates a fresh buffer and redraws all of it, so centerOn repaints
        // everything instead of scrolling.
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        loadTileImages();
        this.startRow = startRow;
        this.startCol = startCol;
        offsetY = 0;
        offsetX = 0;
        // Pulls the view back when it would run past the right or bottom edge. With columns 40,
        // viewCols 12 and a start of 35, 35 + 11 = 46 > 40, so the start becomes 28. Maps smaller
        // than the view start at 0.
        if(this.startCol + viewCols - 1 > columns) {
            this.startCol = columns - viewCols;
            if(this.startCol < 0)
                this.startCol = 0;
        }
        if(this.startRow + viewRows - 1 > rows) {
            this.startRow = rows - viewRows;
            if(this.startRow < 0)
                this.startRow = 0;
        }
        viewPxX = this.startCol * tileW;
        viewPxY = this.startRow * tileH;
        // The ring origin is reset to the buffer's top-left, so the rows below land in buffer
        // order from the top.
        scrollX = 0;
        scrollY = 0;
        for(int i = 0; i < viewRows; i++)
        {
            drawRow(scrollX, scrollY + i * tileH, this.startRow + i, this.startCol, viewCols);
        }
    }

    public final void dispose() {
        unloadTileImages();
        tileIds = null;
        tileAlt = null;
        tileDetail = null;
        collision = null;
        groundLayer.dispose();
        groundLayer = null;
        decorLayer.dispose();
        decorLayer = null;
        overlayLayer.dispose();
        overlayLayer = null;
        regions.clear();
        regions = null;
        triggers.release();
        triggers = null;
    }

    private void drawRow( int x, int y, int row, int col, int count ) {
        // Rows beyond the map are skipped, and the count is trimmed at the map's right edge. When
        // ox reaches bufferWidth, drawing continues from x 0, which is how a row that starts at a
        // non-zero scrollX wraps around the ring buffer.
        if( row >= rows ) return;
        if( ( col + count ) > columns)
            count = columns - col;
        int ox = x;
        int oy = y;
        int index = col + ( row * columns );
        for( int i = 0; i < count; i ++ ) {
            if( ox >= bufferWidth )
                ox = 0;
            Images.drawSprite( bufferGraphics, tileIds[ index ], tileAlt[ index ], ox, oy, tileW, tileH , 0);
            index ++;
            ox += tileW;
        }
    }

    private void drawColumn(int x, int y, int col, int row, int count )
    {
        // Works like drawRow turned on its side: index steps by columns to go down one tile, and
        // oy wraps to 0 at bufferHeight.
        if( col >= columns ) return;
        if( ( row + count ) > rows)
            count = rows - row;
        int ox = x;
        int oy = y;
        int index = col + ( row * columns );
        for( int i = 0; i < count; i ++ ) {
            if( oy >= bufferHeight )
                oy = 0;
            Images.drawSprite( bufferGraphics, tileIds[ index ], tileAlt[ index ], ox, oy, tileW, tileH , 0);
            index += columns;
            oy += tileH;
        }
    }

    public final boolean isBlocked( int x, int y ) {
        return isSolidTile( y / tileH, x / tileW );
    }

    private boolean isSolidTile( int row, int col )
    {
        int index = row * columns + col;
        // An index past the end of the collision array counts as blocked, as does any cell with a
        // positive collision byte.
        if( index >= collision.length )
            return true;
        if( collision[ index ] > 0 )
            return true;
        else
            return false;
    }

    public final boolean hitsRegion(int x, int y, int w, int h) {
        int count = regions.count;
        // Returns true if the rectangle overlaps any rectangle in regions; the hero uses this as a
        // second blocking test besides tile collision.
        for(int i = 0; i < count; i++) {
            if (MathUtil.rectsIntersect(x, y, w, h, regions.rects[i].x, regions.rects[i].y, regions.rects[i].width, regions.rects[i].height))
                return true;
        }
        return false;
    }

    public final boolean scroll(byte direction) {
        // Directions are 1 up, 2 down, 3 left and 4 right, and false means the window already sits
        // at that map edge. scrollStep must divide the tile size evenly, because a tile step only
        // completes when the offset hits exactly 0 or one full tile.
        switch (direction) {
            case 1:
                // At the top edge, only a partly shifted tile may still be finished.
                if (startRow - 1 < 0) {
                    if (offsetY < 0) {
                        offsetY += scrollStep;
                        viewPxY -= scrollStep;
                        return true;
                    }
                    return false;
                } else {
                    viewPxY -= scrollStep;
                    // At a tile boundary the ring origin steps back one tile, wrapping to the last
                    // slot, and the new top row is drawn there. The offset then jumps to -tileH +
                    // scrollStep, e.g. -8 for 16-pixel tiles and an 8-pixel step, and later calls
                    // add scrollStep until it is 0 again.
                    if (offsetY == 0) {
                        scrollY -= tileH;
                        if (scrollY < 0)
                            scrollY = bufferHeight - tileH;
                        --startRow;
                        drawRow(scrollX, scrollY, startRow, startCol, viewCols);
                        offsetY = -tileH + scrollStep;
                    } else {
                        offsetY += scrollStep;
                    }
                }
                break;
            case 2:
                if (startRow + viewRows - 1 >= rows)
                    return false;

                viewPxY += scrollStep;
                // The row that will appear at the bottom is drawn into the slot just above
                // scrollY, which in ring order is the last slot. The origin and startRow only
                // advance once the offset reaches a full -tileH.
                if (offsetY == 0) {
                    if (scrollY - tileH < 0)
                        drawRow(scrollX, bufferHeight - tileH, startRow + viewRows - 1, startCol, viewCols);
                    else
                        drawRow(scrollX, scrollY - tileH, startRow + viewRows - 1, startCol, viewCols);
                    offsetY = -scrollStep;
                } else {
                    offsetY -= scrollStep;
                    if (offsetY == -tileH) {
                        offsetY = 0;
                        scrollY += tileH;
                        ++startRow;
                        if (scrollY > bufferHeight)
                            scrollY = tileH;
                    }
                }
                break;
            case 3:
                // Left and right mirror up and down on the column axis, using drawColumn and
                // offsetX.
                if (startCol - 1 < 0) {
                    if (offsetX < 0) {
                        offsetX += scrollStep;
                        viewPxX -= scrollStep;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    viewPxX -= scrollStep;
                    if (offsetX == 0) {
                        scrollX -= tileW;
                        if (scrollX < 0)
                            scrollX = bufferWidth - tileW;
                        --startCol;
                        drawColumn(scrollX, scrollY, startCol, startRow, viewRows);
                        offsetX = -tileW + scrollStep;
                    } else {
                        offsetX += scrollStep;
                    }
                }
                break;
            case 4:
                if (startCol + viewCols - 1 >= columns) {
                    return false;
                } else {
                    viewPxX += scrollStep;
                    if (offsetX == 0) {
                        if (scrollX - tileW < 0)
                            drawColumn(bufferWidth - tileW, scrollY, startCol + viewCols - 1, startRow, viewRows);
                        else
                            drawColumn(scrollX - tileW, scrollY, startCol + viewCols - 1, startRow, viewRows);
                        offsetX = -scrollStep;
                        break;
                    }
                    offsetX -= scrollStep;
                    if (offsetX == -tileW) {
                        offsetX = 0;
                        scrollX += tileW;
                        ++startCol;
                        if (scrollX > bufferWidth)
                            scrollX = tileW;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // The buffer content is split at (scrollX, scrollY) into four wrapped pieces. Drawing the
        // whole image at four positions puts each piece back in map order, and the clip trims
        // whatever falls off screen. offsetX/offsetY shift all four copies by the partial tile.
        g.drawImage( buffer, offsetX - scrollX, offsetY - scrollY, 0 );
        int width = bufferWidth - scrollX;
        int height = bufferHeight - scrollY;
        g.drawImage( buffer, offsetX + width, offsetY - scrollY, 0);
        g.drawImage( buffer, offsetX - scrollX, offsetY + height, 0 );
        g.drawImage( buffer, offsetX + width, offsetY + height, 0);
        // Sprite layers go on top of the tiles in ground, decor, overlay order, each placed
        // relative to viewPxX/viewPxY.
        groundLayer.draw(g, viewPxX, viewPxY, bufferWidth, bufferHeight);
        decorLayer.draw(g, viewPxX, viewPxY, bufferWidth, bufferHeight);
        overlayLayer.draw(g, viewPxX, viewPxY, bufferWidth, bufferHeight);
    }

    public final void renderLayer( Graphics g, int x, int y, int width, int height )
    {
        // Redraws only the overlay layer, limited to the given screen rectangle.
        overlayLayer.drawClipped(g, viewPxX, viewPxY, x, y, width, height);
    }

    private void readMap( DataInputStream in )
    {
        try {
            // The four leading bytes and the string after them are read and discarded; only the
            // map size and tile size that follow are kept.
            in.readByte();
            in.readByte();
            in.readByte();
            in.readByte();
            ResourceUtil.readString(in);
            mapWidthPx = in.readShort();
            mapHeightPx = in.readShort();
            tileW = in.readShort();
            tileH = in.readShort();
            // Tile counts come from integer division, e.g. 640 pixels by 16 gives 40 columns, and
            // any leftover pixels are dropped.
            rows = mapHeightPx / tileH;
            columns = mapWidthPx / tileW;
            int ntile = rows * columns;
            tileIds = new byte[ntile];
            tileAlt = new byte[ntile];
            tileDetail = new byte[ntile];
            collision = new byte[ntile];
            for(int i = 0; i < ntile; i++) {
                tileIds[i] = in.readByte();
                if(tileIds[i] >= 0) {
                    tileAlt[i] = in.readByte();
                    tileDetail[i] = in.readByte();
                    collision[i] = in.readByte();
                }
            }
            // The three sprite layers, the region list and the trigger data follow the tile table
            // in this order, and each reads its own part of the stream. On failure the error is
            // logged and any fields already read stay set.
            groundLayer = new SpriteSet(in);
            decorLayer = new SpriteSet(in);
            overlayLayer = new SpriteSet(in);
            regions = new RectList(in);
            triggers = new MapData(in);
        } catch(Exception e) {
            DebugLog.log("read map error");
        }
    }
}

/*
 * Runs an item shop and inventory for four healing items kept in parallel arrays of heal percent,
 * price, name, description and held count, all indexed by cursor + offset. A scrolling window of
 * visibleRows rows is moved by moveUp and moveDown; buyMode chooses whether rows show prices and
 * purchase applies, or held counts and consumeItem applies. Held counts persist through Storage
 * under one of the saveNames, loaded by the slot constructor and written by save. release nulls
 * the item arrays, after which paint, purchase, consumeItem and save can no longer run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu {
    /**
     * One record store name per save slot; a slot number indexes this array.
     */
    public static final String[] saveNames = { "tool1", "tool2", "tool3", "tool4", "tool5" };
    public int slotCount;
    public int[] healPercents;
    public int[] prices;
    public String[] itemNames;
    public String[] itemDescriptions;
    public String buyLabel;
    public String useLabel;
    public String cancelLabel;
    public boolean buyMode;
    public int[] counts;
    public int padding;
    public int scrollBarWidth;
    public int scrollColor;
    public int backColor;
    public int textColor;
    public int selectColor; // 選取項的背景顏色
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int visibleRows; // 螢幕上一次能完整顯示幾個道具
    public int rowHeight;
    public int cursor; // 目前在可視區內的相對行號
    /**
     * Index of the first item shown; the selected item is cursor + offset.
     */
    public int offset;
    public int hintX;
    public int hintY;

    public ShopMenu() {
        this.slotCount = 4;
        // These arrays and slotCount must stay the same length, since every per-item read uses one
        // index into all of them.
        this.healPercents = new int[] { 30, 50, 80, 100 };
        this.prices = new int[] { 50, 100, 200, 400 };
        this.itemNames = new String[] { "\u5c0f\u7ea2\u74f6", "\u5927\u7ea2\u74f6", "\u5c0f\u6062\u590d", "\u5927\u6062\u590d" };
        this.itemDescriptions = new String[] { "\u6062\u590d30\uff05\u751f\u547d\u3002", "\u6062\u590d50\uff05\u751f\u547d", "\u6062\u590d80\uff05\u751f\u547d", "\u6062\u590d100\uff05\u751f\u547d" };
        this.buyLabel = "\u8d2d\u4e70";
        this.useLabel = "\u4f7f\u7528";
        this.cancelLabel = "\u53d6\u6d88";
        this.buyMode = false;
        this.counts = new int[this.slotCount];
        this.padding = 2;
        this.scrollBarWidth = 2;
        this.scrollColor = 255;
        this.backColor = 0;
        this.textColor = 65280;
        this.selectColor = 16777215;
        this.layout();
    }

    /**
     * Same setup as the default constructor, then load(saveSlot) restores the held counts.
     */
    public ShopMenu(final int saveSlot) {
        this.slotCount = 4;
        this.healPercents = new int[] { 30, 50, 80, 100 };
        this.prices = new int[] { 50, 100, 200, 400 };
        this.itemNames = new String[] { "\u5c0f\u7ea2\u74f6", "\u5927\u7ea2\u74f6", "\u5c0f\u6062\u590d", "\u5927\u6062\u590d" };
        this.itemDescriptions = new String[] { "\u6062\u590d30\uff05\u751f\u547d\u3002", "\u6062\u590d50\uff05\u751f\u547d", "\u6062\u590d80\uff05\u751f\u547d", "\u6062\u590d100\uff05\u751f\u547d" };
        this.buyLabel = "\u8d2d\u4e70";
        this.useLabel = "\u4f7f\u7528";
        this.cancelLabel = "\u53d6\u6d88";
        this.buyMode = false;
        this.counts = new int[this.slotCount];
        this.padding = 2;
        this.scrollBarWidth = 2;
        this.scrollColor = 255;
        this.backColor = 0;
        this.textColor = 65280;
        this.selectColor = 16777215;
        this.layout();
        this.load(saveSlot);
    }

    public final void release() {
        this.healPercents = null;
        this.prices = null;
        this.itemNames = null;
        this.itemDescriptions = null;
        this.counts = null;
    }

    private void layout() {
        // The bottom area holds two font lines for the description and soft-key labels, above
        // padding and the scroll bar width; screen 208, font 16, padding 2 and bar 2 give hintY
        // 208 - 32 - 4 = 172 and listHeight 168.
        this.hintY = GameConfig.screenHeight - (GameConfig.font.getHeight() << 1) - this.padding - this.scrollBarWidth;
        this.hintX = this.padding;
        this.listHeight = this.hintY - (this.padding << 1);
        // The scroll bar takes the strip right of the list.
        this.listWidth = GameConfig.screenWidth - (this.padding << 1) - this.scrollBarWidth;
        this.listX = this.padding;
        this.listY = this.padding;
        // This is capped at slotCount. For example, a 16px font and 208px height give listHeight
        // 168, then 168/18 = 9 rows, capped to 4. rowHeight is the scroll bar's length per item,
        // 168/4 = 42, so the bar spans the visible share of the list.
        this.visibleRows = this.listHeight / (GameConfig.font.getHeight() + this.padding);
        if (this.visibleRows > this.slotCount) {
            this.visibleRows = this.slotCount;
        }
        this.cursor = 0;
        this.offset = 0;
        this.rowHeight = this.listHeight / this.slotCount;
    }

    public final void setBuyMode(final boolean mode) {
        // Switching mode returns the selection to the first item.
        this.buyMode = mode;
        this.cursor = 0;
        this.offset = 0;
    }

    public final void moveUp() {
        // At the first item nothing changes.
        if (this.cursor == 0 && this.offset == 0) {
            return;
        }
        // On the top visible row the window scrolls up instead of the cursor moving.
        if (this.cursor - 1 < 0) {
            --this.offset;
        } else {
            --this.cursor;
        }
    }

    public final void moveDown() {
        // With 3 visible rows, from cursor 2 and offset 0 the window scrolls to offset 1,
        // selecting item 3; a further call stops since 2 + 1 + 1 is not below 4.
        if (this.cursor + this.offset + 1 < this.slotCount) {
            if (this.cursor + 1 >= this.visibleRows) {
                ++this.offset;
            } else {
                ++this.cursor;
            }
        }
    }

    /**
     * Uses one of the selected item and returns its heal percent, or 0 when none are held.
     */
    public final int consumeItem() {
        // An empty slot returns 0 and changes nothing, so counts never drop below 0 here.
        if (this.counts[this.cursor + this.offset] > 0) {
            --this.counts[this.cursor + this.offset];
            return this.healPercents[this.cursor + this.offset];
        }
        return 0;
    }

    public final int purchase(final int money) {
        // Returns the price to charge, or 0 when money is short; the count is raised here, but
        // deducting the money is left to the caller.
        if (money >= this.prices[this.cursor + this.offset]) {
            ++this.counts[this.cursor + this.offset];
            return this.prices[this.cursor + this.offset];
        }
        return 0;
    }

    /**
     * Writes slotCount ints in big-endian order, 16 bytes for four items. The slot must index
     * saveNames (0..4). Returns whether the record was stored.
     */
    public final boolean save(final int slot) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            for (int i = 0; i < this.slotCount; ++i) {
                dos.writeInt(this.counts[i]);
            }
            final byte[] data = bos.toByteArray();
            final boolean saved = Storage.saveBytes(ShopMenu.saveNames[slot], data);
            dos.close();
            bos.close();
            return saved;
        } catch (Exception ex) {
        }
        return false;
    }

    private void load(final int slot) {
        final byte[] data = Storage.loadBytes(ShopMenu.saveNames[slot]);
        final ByteArrayInputStream bis = new ByteArrayInputStream(data);
        final DataInputStream dis = new DataInputStream(bis);
        try {
            for (int i = 0; i < this.slotCount; ++i) {
                // Counts are read as big-endian ints in save order; if the record ends early,
                // readInt throws and the counts not yet read keep their current values.
                this.counts[i] = dis.readInt();
            }
            dis.close();
            bis.close();
        } catch (Exception ex) {
        }
    }

    public final void paint(final Graphics g) {
        Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, this.backColor, true);
        // Row i shows item i + offset at listY + i * (font height + padding).
        for (int i = 0; i < this.visibleRows; ++i) {
            if (i == this.cursor) {
                Images.fillOrDrawRect(g, this.listX, this.listY + i * (GameConfig.font.getHeight() + this.padding), this.listWidth, GameConfig.font.getHeight(), this.selectColor, true);
            }
            // fillOrDrawRect narrowed the clip to the highlight, so it is widened again before
            // text is drawn.
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(this.textColor);
            // Buy mode shows each item's price, otherwise how many are held.
            if (this.buyMode) {
                g.drawString(this.itemNames[i + this.offset], this.listX, this.listY + i * (GameConfig.font.getHeight() + this.padding), 0);
                // TOP|RIGHT right-aligns the price. Anchor 0 counts as TOP|LEFT in MIDP.
                g.drawString(new StringBuffer().append(this.prices[i + this.offset]).toString(), this.listX + this.listWidth - this.padding, this.listY + i * (GameConfig.font.getHeight() + this.padding), Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(this.itemNames[i + this.offset], this.listX, this.listY + i * (GameConfig.font.getHeight() + this.padding), 0);
                g.drawString(new StringBuffer().append(this.counts[i + this.offset]).toString(), this.listX + this.listWidth - this.padding, this.listY + i * (GameConfig.font.getHeight() + this.padding), Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The bar moves rowHeight per scrolled item and spans visibleRows of them: with rowHeight
        // 42, visibleRows 3 and offset 1 it runs from y 44 to 170, the bottom of a 168-high list.
        Images.fillOrDrawRect(g, this.padding + this.listWidth, this.padding + this.offset * this.rowHeight, this.scrollBarWidth, this.visibleRows * this.rowHeight, this.scrollColor, true);
        // Clip widened again after the bar.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(this.textColor);
        // The selected item's description goes at the top of the bottom area.
        g.drawString(this.itemDescriptions[this.cursor + this.offset], this.hintX, this.hintY, 0);
        if (this.buyMode) {
            // With orientation 0, the confirm label sits bottom-left and cancel bottom-right. Any
            // other value swaps their sides.
            if (GameConfig.orientation == 0) {
                g.drawString(this.buyLabel, 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(this.cancelLabel, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString(this.buyLabel, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(this.cancelLabel, 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (GameConfig.orientation == 0) {
            g.drawString(this.useLabel, 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(this.cancelLabel, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawString(this.useLabel, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(this.cancelLabel, 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}

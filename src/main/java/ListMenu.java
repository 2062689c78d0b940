/*
 * Holds up to 13 labelled items with a wrapping selection and draws them as a vertical list placed
 * on screen by an anchor. Each addItem recomputes the block height and reapplies the anchor, so
 * bottom and centre placements move up as items are added; paint then draws from the stored
 * top-left, highlighting the selected row.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu {
    public String[] labels;
    public byte[] itemTypes;
    public int count;
    public int selected;
    public int gap;
    public int contentHeight;
    public int drawX;
    public int drawY;
    public int margin;
    public int align;
    public int textColor;
    public boolean fillBackground;

    public ListMenu() {
        this.labels = new String[13];
        this.itemTypes = new byte[13];
        this.gap = 4;
        this.margin = 5;
        this.textColor = 1788868;
        this.fillBackground = true;
        this.count = 0;
        this.selected = 0;
    }

    /**
     * The cases are MIDP Graphics anchor sums, e.g. 20 is TOP|LEFT, 40 BOTTOM|RIGHT, 3
     * VCENTER|HCENTER. drawY is always the top of the block: for BOTTOM with 3 items, a 12-pixel
     * font and gap 4, contentHeight is 36 + 8 = 44 and drawY is screenHeight - 44 - 5. Any other
     * value falls back to TOP|LEFT.
     */
    public final void setAlign(final int align) {
        this.align = align;
        switch (this.align) {
        case 20: {
            this.drawY = this.margin;
            this.drawX = this.margin;
            break;
        }
        case 24: {
            this.drawY = this.margin;
            this.drawX = GameConfig.screenWidth - this.margin;
            break;
        }
        case 17: {
            this.drawX = GameConfig.halfWidth;
            this.drawY = this.margin;
            break;
        }
        case 40: {
            this.drawX = GameConfig.screenWidth - this.margin;
            this.drawY = GameConfig.screenHeight - this.contentHeight - this.margin;
            break;
        }
        case 36: {
            this.drawX = this.margin;
            this.drawY = GameConfig.screenHeight - this.contentHeight - this.margin;
            break;
        }
        case 10: {
            this.drawX = GameConfig.screenWidth - this.margin;
            this.drawY = GameConfig.halfHeight - (this.contentHeight >> 1);
            break;
        }
        case 6: {
            this.drawX = this.margin;
            this.drawY = GameConfig.halfHeight - (this.contentHeight >> 1);
            break;
        }
        case 3: {
            this.drawX = GameConfig.halfWidth;
            this.drawY = GameConfig.halfHeight - (this.contentHeight >> 1);
            break;
        }
        case 33: {
            this.drawX = GameConfig.halfWidth;
            this.drawY = GameConfig.screenHeight - this.contentHeight - this.margin;
            break;
        }
        default: {
            this.drawY = this.margin;
            this.drawX = this.margin;
            this.align = 20;
            break;
        }
        }
    }

    public final boolean addItem(final String text, final byte type) {
        if (this.count >= 13) {
            return false;
        }
        this.itemTypes[this.count] = type;
        this.labels[this.count++] = text;
        // n lines plus the n - 1 gaps between them.
        this.contentHeight = this.count * GameConfig.font.getHeight() + (this.count - 1) * this.gap;
        this.setAlign(this.align);
        return true;
    }

    public final void selectPrevious() {
        --this.selected;
        // Wraps from the first item to the last.
        if (this.selected < 0) {
            this.selected = this.count - 1;
        }
    }

    public final void selectNext() {
        ++this.selected;
        // Wraps from the last item to the first.
        if (this.selected >= this.count) {
            this.selected = 0;
        }
    }

    public static void confirmSelection() {
        GameLoop.pushActions((byte) 13, (byte) 4);
    }

    /**
     * contentHeight and the placement keep their old values until the next addItem recalculates
     * them.
     */
    public final void clearItems() {
        this.labels = new String[13];
        this.itemTypes = new byte[13];
        this.count = 0;
        this.selected = 0;
    }

    public final void paint(final Graphics g) {
        // Either branch leaves the clip at the full screen, which the gradient highlight below
        // relies on since it sets none.
        if (this.fillBackground) {
            Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, true);
        } else {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        int x = this.drawX;
        int y = this.drawY;
        g.setFont(GameConfig.font);
        int alignment = 0;
        // drawY is already the block's top, so every anchor maps to TOP with its horizontal part
        // kept; MIDP also rejects VCENTER for text.
        switch (this.align) {
        case 20: {
            alignment = 20;
            break;
        }
        case 24: {
            alignment = 24;
            break;
        }
        case 17: {
            alignment = 17;
            break;
        }
        case 40: {
            alignment = 24;
            break;
        }
        case 3: {
            alignment = 17;
            break;
        }
        case 6: {
            alignment = 20;
            break;
        }
        case 10: {
            alignment = 24;
            break;
        }
        case 36: {
            alignment = 20;
            break;
        }
        case 33: {
            alignment = 17;
            break;
        }
        default: {
            alignment = 20;
            break;
        }
        }
        for (int i = 0; i < this.count; ++i) {
            if (this.selected == i) {
                // A full-width gradient one font line high sits behind the selected row.
                Images.fillGradient(g, 0, y, GameConfig.screenWidth, GameConfig.font.getHeight(), 16777215, 0);
            }
            g.setColor(this.textColor);
            g.drawString(this.labels[i], x, y, alignment);
            // Rows step by font height plus gap, matching contentHeight.
            y += GameConfig.font.getHeight() + this.gap;
        }
    }
}

/*
 * Shows wrapped text one line at a time in a strip along the bottom of the screen. The constructor
 * pre-wraps each '|'-separated segment of the say resource as a page; pickRandomPage or loadTask
 * then picks the current lines, paint draws the current one and isFinished steps to the next.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    public String[][] pages;
    public String[] lines;
    public int maxWidth;
    public int backColor = 0;
    public int textColor = 65280;
    public Rect box;
    public int padding = 2;
    public int lineIndex;

    public Dialog() {
        this.maxWidth = GameConfig.screenWidth - (this.padding << 1);
        final String[] texts = loadSayPages();
        this.pages = new String[texts.length][];
        for (int i = 0; i < texts.length; ++i) {
            this.pages[i] = ResourceUtil.wrapText(GameConfig.font, texts[i], this.maxWidth);
        }
        this.layoutBox();
    }

    private void layoutBox() {
        if (this.box == null) {
            this.box = Rect.empty();
        }
        // One font line plus padding above and below: a 12-pixel font with padding 2 gives a
        // 16-pixel strip at the screen bottom.
        final int boxHeight = GameConfig.font.getHeight() + (this.padding << 1);
        final int y = GameConfig.screenHeight - boxHeight;
        final short width = GameConfig.screenWidth;
        this.box.x = 0;
        this.box.y = y;
        this.box.width = width;
        this.box.height = boxHeight;
    }

    public final void loadTask(int taskIndex) {
        // -1 is read as task 0.
        if (taskIndex == -1) {
            taskIndex = 0;
        }
        this.lines = null;
        final String text = ResourceUtil.readTextResource(new StringBuffer("/task/").append(taskIndex).append(".txt").toString());
        this.lines = ResourceUtil.wrapText(GameConfig.font, text, this.maxWidth);
        this.lineIndex = 0;
        System.gc();
    }

    public final void pickRandomPage() {
        this.lines = null;
        this.lines = this.pages[MathUtil.randomBelow(this.pages.length)];
        this.lineIndex = 0;
        System.gc();
    }

    public final void clear() {
        this.pages = null;
        this.lines = null;
    }

    private static String[] loadSayPages() {
        final String text = ResourceUtil.readTextResource("/task/say.txt");
        // Width 10000 leaves '|' as the only split, so each segment becomes one page before the
        // constructor wraps it to the strip width.
        return ResourceUtil.wrapText(GameConfig.font, text, 10000);
    }

    public final boolean isFinished() {
        // Advances before testing: with three lines the calls return false, false, true, and after
        // true lineIndex is past the end, so paint needs new lines first.
        if (++this.lineIndex >= this.lines.length) {
            return true;
        }
        return false;
    }

    public final void paint(final Graphics g) {
        g.setFont(GameConfig.font);
        g.setClip(this.box.x, this.box.y, this.box.width, this.box.height);
        Images.fillOrDrawRect(g, this.box.x, this.box.y, this.box.width, this.box.height, this.backColor, true);
        g.setColor(this.textColor);
        g.drawString(this.lines[this.lineIndex], this.box.x + this.padding, this.box.y + this.padding, 0);
    }
}

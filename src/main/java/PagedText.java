import javax.microedition.lcdui.Graphics;

/**
 * PagedText.java - Paged text viewer for dialogs and messages.
 * Automatically wraps text and calculates display layout.
 * Used for: status screen, task screen, battle result messages, etc.
 */
public final class PagedText
{
  public String text;
  public String[] lines;     // Wrapped text lines
  public Rect area;         // Display area (excluding padding)
  public int pageIndex;      // Current page (0-based)
  public int linesPerPage;   // Lines that fit on one page
  public int pageCount;      // Total number of pages
  public boolean painted = false;              // True once the current page has been drawn
  public boolean showBackground = true;
  public int textColor = 0x00ff00;  // Text color
  public int margin = 30;           // Padding from screen edges

  /**
   * Load text from resource file and prepare for display.
   * @param textResId Resource name
   */
  public PagedText(String textResId)
  {
    text = ResourceUtil.readTextResource(textResId);
    // The text area is the screen minus margin on every side: a 240x320 screen with margin 30
    // gives 180x260 at (30,30).
    area = Rect.of(margin, margin, GameConfig.screenWidth - margin * 2, GameConfig.screenHeight - margin * 2);
    lines = ResourceUtil.wrapText(GameConfig.font, text, area.width);
    pageIndex = 0;
    // Integer division. If area.height is less than one font height, linesPerPage is 0 and the
    // division below throws.
    linesPerPage = area.height / GameConfig.font.getHeight();
    // This rounds up: 17 lines at 8 per page gives 2 full pages plus 1 partial page, so 3.
    pageCount = lines.length / linesPerPage;
    if (lines.length % linesPerPage != 0)
    {
      pageCount++;
    }

    painted = false;
  }

  /**
   * Create paged text from a string with custom margin.
   * @param str Text content
   * @param margin Padding from screen edges
   */
  public PagedText(String str, int margin)
  {
    this.margin = margin;
    text = str;
    area = Rect.of(margin, margin, GameConfig.screenWidth - margin * 2, GameConfig.screenHeight - margin * 2);
    lines = ResourceUtil.wrapText(GameConfig.font, text, area.width);
    pageIndex = 0;
    linesPerPage = area.height / GameConfig.font.getHeight();
    pageCount = lines.length / linesPerPage;
    if (lines.length % linesPerPage != 0)
    {
      pageCount++;
    }

    painted = false;
  }

  /** Release resources. */
  public final void dispose()
  {
    text = null;
    lines = null;
  }

  /**
   * Draw the current page of text.
   * Includes: background fill, text lines, page indicator (e.g., "1/3").
   */
  public final void paint(Graphics g)
  {
    // Draw only if the current page has not been painted yet
    if (!painted)
    {
        if(showBackground) {        
            // Without this fill, the previous page's text stays on screen under the new one.
            Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0x000000, true);
        }

        // Reset clip to full screen
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(textColor);
        
        // Draw all lines on current page
        for (int i = 0; i < linesPerPage; i++)
        {
            // The last page may be partial, so stop at the end of lines.
            if ((i + linesPerPage * pageIndex >= lines.length))
            {
                break;
            }

            // Page p starts at line p * linesPerPage. With 8 lines per page, page 1 starts at line
            // 8.
            g.drawString(lines[i + linesPerPage * pageIndex], area.x, area.y + i * GameConfig.font.getHeight(), 0);
        }

        // Draw page indicator (e.g., "2/5") centered below the text area
        g.drawString((pageIndex + 1) + "/" + pageCount, GameConfig.halfWidth, area.y + area.height, Graphics.HCENTER | Graphics.TOP);
        painted = true;
    }
  }

  /** Show previous page (wraps to last page). */
  public final void prevPage()
  {
    // Clearing painted is what makes paint redraw. Without it, a page change would not show.
    painted = false;
    --pageIndex;
    if (pageIndex < 0)
    {
      pageIndex = pageCount - 1;
    }
  }

  /** Show next page (wraps to first page). */
  public final void nextPage()
  {
    painted = false;
    ++pageIndex;
    if (pageIndex >= pageCount)
    {
      pageIndex = 0;
    }
  }
}

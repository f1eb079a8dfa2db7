package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a two-line window chosen by pageIndex. Page 2 covers lines 4 and 5.
 */
public final class PagedTextBox extends TextBox {

  public byte pageIndex = 0;

  public final void paint(Graphics g) {
    firstLine = (short) (pageIndex << 1);
    if (firstLine >= lines.size()) return;
    endLine = (short) (firstLine + 2);
    // A last page with only one remaining line draws that line alone.
    if (endLine > lines.size()) endLine = (short) (firstLine + 1);
    super.paint(g);
  }
}

/*
 * Placeholder screen whose layout, close and paint do nothing, and whose selection queries
 * always return 0 and null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that draws nothing and keeps no state of its own.
 */
public final class NullPanel extends BaseScreen {

    public TextBox content = null;
    public short value;

    public final void layout() {
    }

    public final void close() {
    }

    public final int getSelectedIndex() {
        return 0;
    }

    public final Object getSelection() {
        return null;
    }

    public final void paint(Graphics g) {
    }
}

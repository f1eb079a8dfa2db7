package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (screen type 2105). Its rows are products bought by SMS; confirming a row sends 1136,
 * which asks for the purchase.
 */
public class ShopScreen extends BaseScreen {
    public void layout() {
        // FILL: lay out the product rows, screenId 2105 and the soft keys (left 3 = buy, right back)
    }

    public void paint(Graphics g) {
        // FILL: draw the products
    }

    /**
     * A gameAction of -1 comes with the keypad key of a row (Codec.entries).
     */
    public boolean handleKey(int gameAction, int key) {
        // FILL: 13/17 move the cursor, 18 (or a row's keypad key) sends 1136 to screens.transitioner
        return true;
    }

    public int getSelectedIndex() {
        // FILL: product row under the cursor
        return 0;
    }

    public Object getSelection() {
        return null;
    }
}

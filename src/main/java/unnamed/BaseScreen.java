package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen held by a ScreenStack. The stack paints the screens in order and gives keys to the
 * topmost one; the soft keys run the command kinds in transitionType (left) and transitionFrames
 * (right) through the stack's UiBase, which sends actionId (left) or actionArg (right).
 */
public abstract class BaseScreen {

    /** Screen type id; ScreenStack and UiBase look screens up and dispatch by it. */
    public short screenId;
    /** The stack this screen sits in, set when it is inserted. */
    public ScreenStack screens;
    /** The screen that opened this one, when the opener needs it back (a shop's buy dialog). */
    public BaseScreen owner;
    public short posX;
    public short posY;
    public short width;
    public short height;
    /** Size of the drawn panel, where it differs from the screen's bounds (ChoiceList, HelpScreen). */
    public short panelWidth;
    public short panelHeight;
    /** Left soft-key command kind. */
    public byte transitionType;
    /** Right soft-key command kind. */
    public byte transitionFrames;
    /** Event sent by the left soft key (or confirm). */
    public short actionId;
    /** Event sent by the right soft key. */
    public short actionArg;
    /** Set when the screen is to be removed after its last painted frame. */
    public boolean finished;
    public boolean needsRepaint;
    public boolean visible;
    /** Row height of list screens. */
    public short itemHeight;
    public ProgressBar scrollBar;
    /** x of the close icon drawn by UiBase.drawCommands, 0 when none. */
    public short iconX;

    /**
     * Sets the screen up before it is shown; ScreenStack.push calls it for every pushed screen.
     */
    public void layout() {
    }

    /**
     * Called once per frame by BaseScene.update.
     */
    public void update() {
    }

    /**
     * gameAction is the game action of the key (12 left, 13 up, 15 right, 17 down, 18 fire), key
     * the raw key code. Returns true when the key was used.
     */
    public boolean handleKey(int gameAction, int key) {
        return false;
    }

    public abstract void paint(Graphics g);

    public abstract int getSelectedIndex();

    public abstract Object getSelection();
}

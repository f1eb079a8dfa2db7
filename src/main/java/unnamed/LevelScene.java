package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A story dialogue queued in GameScreen (script ids 10001..19999 open dialogue id - 10000).
 * When it is done (state 2), GameScreen runs commandIds through the stack's command handler,
 * then scriptIds, and marks finishEventId finished.
 */
public class LevelScene {
    public short dialogId;
    /** 2 once the dialogue has closed. */
    public int state;
    /** Next dialogue; -9999 keeps the closing key from reaching the player. */
    public int nextDialogId;
    public short finishEventId;
    public int[] commandIds;
    public int[] scriptIds;

    public void init() {
        // FILL: load dialogue dialogId (its lines, speaker banner, next dialogue, commands, scripts, finish event)
    }

    public void draw(Graphics g) {
        // FILL: draw the current line of the dialogue
    }

    public void handleKey(int gameAction, int key) {
        // FILL: advance the dialogue on a key and set state 2 after its last line
    }
}

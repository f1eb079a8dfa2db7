package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

/**
 * A story dialogue queued in GameScreen (script ids 10001..19999 open dialogue id - 10000).
 * When it is done (state 2), GameScreen runs commandIds through the stack's command handler,
 * then scriptIds, and marks finishEventId finished.
 *
 * Its row in GameData.dialogTable (d.dat 23, found by GameData.findDialogRow) is
 * {dialogue id, text id, portrait (GameData.headImages id, 0 none), side (0 left, 1 right),
 * next dialogue id (-1 none, -9999 none and the closing key is swallowed), finish event id (0 none),
 * command count, command ids..., script count, script ids...}.
 * The text shows two lines a page in a banner panel (DialogPanel 7025 on the left side, 7028 on
 * the right), typed out letter by letter with the speaker's portrait above the panel. Fire and
 * the soft keys first finish the page, then turn it; after the last page a next dialogue opens in
 * this same object, so the commands, scripts and finish event of the last one of a chain run.
 */
public class LevelScene {
    public short dialogId;
    /** 1 while showing, 2 once the dialogue has closed. */
    public int state;
    /** Next dialogue; -9999 keeps the closing key from reaching the player. */
    public int nextDialogId;
    public short finishEventId;
    public int[] commandIds;
    public int[] scriptIds;
    private DialogPanel panel;
    private CachedImage portrait;
    private short side;

    public void init() {
        short[] row = GameData.findDialogRow(dialogId);
        side = row[3];
        panel = new DialogPanel(GameData.getInfoText(row[1]), side == 0 ? (short) 7025 : (short) 7028, (byte) 3, (byte) 98);
        portrait = null;
        if (row[2] > 0) {
            portrait = GameData.headImages[row[2]];
        }
        nextDialogId = row[4];
        finishEventId = row[5];
        int at = 6;
        commandIds = new int[row[at]];
        for (int i = 0; i < commandIds.length; i++) {
            commandIds[i] = row[at + 1 + i];
        }
        at += 1 + commandIds.length;
        scriptIds = new int[row[at]];
        for (int i = 0; i < scriptIds.length; i++) {
            scriptIds[i] = row[at + 1 + i];
        }
        state = 1;
    }

    public void draw(Graphics g) {
        panel.paint(g);
        if (portrait != null) {
            int x = panel.posX + 8;
            if (side != 0) {
                x = panel.posX + panel.width - 8 - portrait.image.getWidth();
            }
            Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
            Draw.drawImage(g, portrait, x, panel.posY - portrait.image.getHeight() - 2);
        }
    }

    public void handleKey(int gameAction, int key) {
        if (gameAction != 18 && gameAction != 19 && gameAction != 20) {
            return;
        }
        PagedTextBox text = (PagedTextBox) panel.content;
        // The first key shows the rest of the page at once (revealCount is -1 until the page was
        // painted and counted).
        if (!text.atEnd) {
            if (text.revealCount >= 0) {
                text.revealCount = text.totalChars;
            }
            return;
        }
        if ((text.pageIndex + 1) * 2 < text.lines.size()) {
            text.pageIndex++;
            text.revealCount = -1;
            text.atEnd = false;
            return;
        }
        if (nextDialogId > 0) {
            dialogId = (short) nextDialogId;
            init();
            return;
        }
        state = 2;
    }
}

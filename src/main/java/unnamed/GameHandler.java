/*
 * Turns main-menu command codes into actions on the shared screen stack and the global sound flag.
 * The codes reach onEvent through UiBase.dispatch, taken from an element's actionId, actionArg or
 * dialog values. Some codes feed each other: 1004 opens a choice list whose rows send 1005 or
 * 1006, 1005 re-enters onEvent as 1003, and 1008 opens a dialog whose first button sends 1009.
 * Each code runs at most one branch, and any unknown code does nothing.
 */
package unnamed;

import com.lanmera.Dispatcher;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import javax.microedition.midlet.MIDlet;

/**
 * Main menu command handler: option switching, loading from a save slot,
 * the save slot list and the exit confirmation.
 */
public final class GameHandler extends UiBase {

    public GameHandler(ScreenStack stack) {
        super(stack);
    }

    /**
     * Commands 1001 and 1002 set FontSettings.soundOn before forwarding the same code to the
     * scene, so the scene sees the new value when it handles the command.
     */
    public final void onEvent(int key, BaseScreen sw) {
        if (key == 1001) {
            FontSettings.soundOn = false;
            this.screen.scene.onSelect(1001);
            return;
        }
        SaveSlotScreen saveSlot;
        if (key == 1002) {
            FontSettings.soundOn = true;
            this.screen.scene.onSelect(1002);
            return;
        }
        if (key == 1003) {
            // The chosen slot index is stored in GameScreen.saveSlot before the switch. A non-null
            // selection hands setScreen a new GameScreen, and an empty slot hands it null.
            GameScreen.saveSlot = (byte)sw.getSelectedIndex();
            Object obj;
            if ((obj = sw.getSelection()) != null) {
                ((Dispatcher)GameCanvas.getInstance().scene).setScreen(new GameScreen());
            } else {
                ((Dispatcher)GameCanvas.getInstance().scene).setScreen((GameScreen)null);
            }
        } else {
            if (key == 1004) {
                // The rows fire 1005 and 1006 below, and both look up the slot list with id 9001
                // on the stack.
                ChoiceList v2;
                (v2 = new ChoiceList((short)5)).setValues(new short[]{1005, 1006});
                v2.setLabelIds(new short[]{175, 191});
                v2.layout();
                if (this.screen != null) {
                    this.screen.insertElement(v2);
                }
                return;
            }
            if (key == 1005) {
                // Loading reuses the 1003 branch with the list as its source. The choice list is
                // popped whether or not the list was found.
                if ((saveSlot = (SaveSlotScreen)this.screen.findElement((short)9001)) != null) {
                    this.onEvent(1003, saveSlot);
                }
                this.screen.popElement();
                return;
            }
            if (key == 1006) {
                if ((saveSlot = (SaveSlotScreen)this.screen.findElement((short)9001)) != null) {
                    // Deletion uses the slot list's selected index.
                    SaveStore.deleteSlot(saveSlot.getSelectedIndex());
                }
                this.screen.popElement();
                return;
            }
            if (key == 1007) {
                // The all-slots-used dialog of a new game sends 1007: it closes as the list opens.
                this.screen.popElement();
                (saveSlot = new SaveSlotScreen(9001)).layout();
                this.screen.insertElement(saveSlot);
                return;
            }
            // Both -2 and 0 close the top element. 0 is also the second button value of the exit
            // dialog.
            if (key == -2 || key == 0) {
                this.screen.popElement();
                return;
            }
            if (key == 1008) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(TextBox.TAG_COLOR);
                buffer.append(' ');
                buffer.append("确定要直接退出游戏吗?");
                // The button values pair with the labels in order: the first sends 1009, and the
                // second sends 0, which closes the dialog.
                this.screen.pushDialog(new String[]{"确定", "返回"}, buffer.toString(), new short[]{1009, 0});
                return;
            }
            if (key == 1009) {
                // An exception from notifyDestroyed is caught and ignored, so the game keeps
                // running.
                try {
                    ((MIDlet)MyMIDlet.instance).notifyDestroyed();
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
        }

    }
}

/*
 * Covers the screen with a blinking prompt and waits for one specific key to be pressed a set
 * number of times, as given by a short array. After the last press it removes itself, resets the
 * layout commands to 1 and 16, passes the raw key on to the canvas and runs the follow-up actions
 * from index 6 onward. Nothing is drawn until the scene reports ready.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;

// 按键提示界面：全屏遮罩，并在屏幕底部闪烁显示提示文本
// 按指定键达到指定次数后关闭，并执行配置中的后续动作
public final class TimedPrompt extends BaseScreen {
    // 配置数组: [2]=需按的键, [3]=按键次数, [4]=提示文本编号, [6..]=后续动作
    private short[] config;
    private short countdown = 1;         // 剩余按键次数，归零时触发动作
    public boolean active = true;

    public TimedPrompt() {
    }

    public TimedPrompt( short[] instruction) {
        screenId = 9007;
        visible = true;
        config = instruction;
        // instruction must hold at least five entries, since indices 2 to 4 are read here and in
        // paint.
        countdown = instruction[3];
        // Prompts for keyPrev or keyNext use the value 99 for both transition fields; any other
        // key gets 0.
        if (instruction[2] != Codec.keyPrev && instruction[2] != Codec.keyNext) {
            transitionFrames = 0;
            transitionType = 0;
        } else {
            transitionFrames = 99;
            transitionType = 99;
        }
        actionId = 0;
        actionArg = 0;
    }

    public final void layout() {
    }

    public final int getSelectedIndex() {
        return 0;
    }

    public final Object getSelection() {
        return null;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn until the scene is ready.
        if (!screens.scene.isReady()) {
            return;
        }
        // 获取提示文本及其宽度
        String msgText = GameData.getInfoText(config[4]);
        int msgW = FontSettings.textWidth(msgText);
        // 全屏遮罩
        Draw.drawBackdrop(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        // 提示文本底条
        Draw.drawBox(
                g,
                (short) 85,
                0,
                GameCanvas.layoutHeight - 51 - 2 - FontSettings.lineHeight,
                GameCanvas.layoutWidth,
                FontSettings.lineHeight + 2,
                0, 0,
                GameCanvas.layoutWidth,
                GameCanvas.layoutHeight
        );
        // 闪烁显示居中的提示文本
        if (GameCanvas.frameCount % 10 >= 3) {
            // The text shows on frames whose count mod 10 is 3 to 9, so it is visible on 7 of
            // every 10 frames.
            Draw.drawString(
                    g,
                    msgText,
                    GameCanvas.layoutWidth / 2 - msgW / 2,
                    GameCanvas.layoutHeight - 51 - 1 - FontSettings.lineHeight,
                    msgW,
                    FontSettings.lineHeight,
                    16721301
            );
        }
        screens.layout.paint(g);
    }

    public final boolean handleKey(int i, int j) {
        // -111 marks a raw key code in j, which is translated to an action code before the
        // comparison.
        if (i == -111) {
            // 从原始键码解析按键
            i = KeyCodes.toAction(j);
        }
        // Keys other than the configured one return true without changing the count.
        if (i != config[2]) {
            return true;
        }
        countdown--;
        // For example, config[3] = 3 needs three matching presses, and the first two return false.
        if (countdown <= 0) {
            // 按键次数已满，关闭提示并执行后续动作
        } else {
            return false;
        }
        visible = false;
        screens.popElement();
        // The commands are reset only when they differ from 1 and 16.
        if (screens.layout.commands[0] != 1
                || screens.layout.commands[1] != 16) {
            screens.layout.setCommands((byte) 1, (byte) 16);
        }
        // The raw key is replayed to the canvas after the prompt has been popped.
        GameCanvas.getInstance().keyPressed(j);
        // 负值为技能数据编号，非负值为脚本编号
        for (int i1 = 6; i1 < config.length; i1++) {
            // Entries are run in array order: a negative entry n queues the event list numbered
            // -n, and any other entry runs script n.
            if (config[i1] < 0) {
                ((GameScreen) GameCanvas.getInstance().scene)
                        .queueEvents(GameData.getEventList(-config[i1]));
            } else {
                ((GameScreen) GameCanvas.getInstance().scene).runScript(config[i1]);
            }
        }
        return true;
    }
}

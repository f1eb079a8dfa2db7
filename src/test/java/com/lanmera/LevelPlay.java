package com.lanmera;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import unnamed.Combatant;
import unnamed.GameData;
import unnamed.MapRenderer;

/** Test steps shared by the level tests: starting a new game and looking at the map. */
final class LevelPlay {
    private LevelPlay() {
    }

    /** Starts the MIDlet, mutes the sound at the prompt and chooses New Game in the title menu. */
    static Emu newGame() {
        Emu e = Emu.start("com.lanmera.MyMIDlet");
        StartTest.toMenu(e, Emu.SOFT_LEFT);
        e.tap(Emu.FIRE);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene instanceof GameScreen, 5000));
        e.frames(3);
        return e;
    }

    /** The first unit of that kind and template on the stage (kind 2 NPC, 3 enemy, 11 portal). */
    static Combatant unit(int kind, int template) {
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == kind && c.templateId == template) {
                return c;
            }
        }
        return null;
    }

    /** Takes the enemies out of play (inactive), so that no fight stops a walk. */
    static void noEnemies() {
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            c.active = c.kind != 3;
        }
    }

    /** Marks map events finished, so their regions queue nothing. */
    static void finished(int... events) {
        GameData.idSet[1] = new short[events.length];
        for (int i = 0; i < events.length; i++) {
            GameData.idSet[1][i] = (short) events[i];
        }
    }

    static void hold(Emu e, int key, int frames) {
        e.press(key);
        e.frames(frames);
        e.release(key);
        e.frames(2);
    }

    /** Whether a pixel of colour lies in the w x h box at map point x, y (drawn with the camera). */
    static boolean shows(Emu e, int colour, int x, int y, int w, int h) {
        BufferedImage screen = e.screen();
        for (int i = Math.max(0, x - MapRenderer.cameraX); i < Math.min(Emu.WIDTH, x + w - MapRenderer.cameraX); i++) {
            for (int j = Math.max(0, y - MapRenderer.cameraY); j < Math.min(Emu.HEIGHT, y + h - MapRenderer.cameraY); j++) {
                if ((screen.getRGB(i, j) & 0xFFFFFF) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.lanmera;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import unnamed.BaseScreen;
import unnamed.Combatant;
import unnamed.GameData;
import unnamed.MapRenderer;
import unnamed.ScreenStack;

/** Test steps shared by the tests: starting a new game or building a map, finding units and screens. */
final class LevelPlay {
    private LevelPlay() {
    }

    /**
     * The real start: the MIDlet (records: a folder that keeps the record stores, or null for memory), the sound
     * prompt answered with promptKey (left: off, right: on), New Game in the title menu, map 1 running.
     */
    static Emu newGame(int promptKey, File records) {
        return newGame(Emu.start("com.lanmera.MyMIDlet", records, false), promptKey);
    }

    /** The same from the started MIDlet. */
    static Emu newGame(Emu e, int promptKey) {
        StartTest.toMenu(e, promptKey);
        e.tap(Emu.FIRE);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene instanceof GameScreen && GameScreen.player != null
                && GameScreen.phase == 0, 15000));
        e.frames(3);
        return e;
    }

    /** A fresh game on the map, built as the Dispatcher builds a new game. */
    static GameScreen buildMap(Emu e, int map) {
        GameScreen.reset();
        GameScreen gs = new GameScreen();
        gs.initLayer(false);
        GameScreen.preloadChapter(map);
        gs.enterMap(map, -1, null);
        GameCanvas.getInstance().setScene(gs);
        e.frames(3);
        return gs;
    }

    /** The top screen of the running scene's stack, null when it is empty. */
    static BaseScreen top() {
        ScreenStack layer = GameCanvas.getInstance().scene.layer;
        return layer.isEmpty() ? null : (BaseScreen) layer.elements.lastElement();
    }

    /** The first live unit of that kind and template on the stage (kind 2 NPC, 3 enemy, 10 pickup, 11 portal). */
    static Combatant unit(int kind, int template) {
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == kind && c.templateId == template && c.deathState == 0) {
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

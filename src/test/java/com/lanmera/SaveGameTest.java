package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.FontSettings;
import unnamed.SaveSlots;

/**
 * Job 5: saving from the pause menu's save list and at a save point.
 */
public class SaveGameTest {
    @Test
    public void pauseMenuAndSavePointSaveTheGame() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_RIGHT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;

        // Pause menu, row 6 (save): the save list; the third slot
        e.tap(Emu.SOFT_LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertNotNull(gs.layer.findElement((short) 9005));
        e.tap(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertTrue(e.waitUntil(() -> !GameScreen.threadRunning && gs.layer.isEmpty(), 3000));
        assertEquals(2, GameScreen.sceneId);
        SaveSlots.loadSlots();
        assertEquals("Village Road", SaveSlots.slots[2][0]);
        assertTrue(SaveSlots.slots[2][1], SaveSlots.slots[2][1].startsWith("Lv.1 "));
        assertEquals(null, SaveSlots.slots[1][0]);

        // A step on, the save point's prompt saves into the same slot
        byte[] saved = FontSettings.loadRecord("save2");
        e.press(Emu.RIGHT);
        e.frames(3);
        e.release(Emu.RIGHT);
        e.frames(3);
        gs.runScript(20006);
        assertNotNull(gs.layer.findElement((short) 9003));
        e.tap(Emu.FIRE);
        assertTrue(e.waitUntil(() -> !GameScreen.threadRunning && gs.layer.isEmpty(), 3000));
        assertFalse(Arrays.equals(saved, FontSettings.loadRecord("save2")));
    }
}

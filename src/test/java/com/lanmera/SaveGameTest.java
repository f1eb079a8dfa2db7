package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.SaveSlots;

/**
 * Job 5: saving at a save point (the pause menu's save list is in ContinueGameTest, which continues that save).
 */
public class SaveGameTest {
    @Test
    public void savePointPromptSavesTheGameInItsSlot() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_RIGHT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        final int slot = GameScreen.saveSlot;
        SaveSlots.loadSlots();
        assertNull(SaveSlots.slots[slot][0]);

        // The save point's event: its prompt, whose fire saves into the game's slot
        gs.runScript(20006);
        assertNotNull(gs.layer.findElement((short) 9003));
        e.tap(Emu.FIRE);
        assertTrue(e.waitUntil(() -> !GameScreen.threadRunning && gs.layer.isEmpty(), 3000));
        SaveSlots.loadSlots();
        assertEquals("Village Road", SaveSlots.slots[slot][0]);
        assertTrue(SaveSlots.slots[slot][1], SaveSlots.slots[slot][1].startsWith("Lv.1 "));
    }
}

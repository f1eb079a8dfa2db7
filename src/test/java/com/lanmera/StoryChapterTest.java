package com.lanmera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Combatant;
import unnamed.FontSettings;
import unnamed.GameData;
import unnamed.ResultDialog;

/** Job 16: chapter 1 - narration, the cave ambush wave, the cleared cave, the result, the trial end. */
public class StoryChapterTest {
    @Test
    public void ambushWaveResultThenTrialEnd() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        LevelPlay.finished(1, 6);
        Story.enter(e, 2);
        assertArrayEquals(new byte[] { 0, 1 }, GameScreen.chapterInfo);
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> gs.messageBox != null && gs.messageBox.visible, 10000));
        e.release(Emu.RIGHT);
        assertTrue(Story.narration(e, gs).startsWith("The road out of the village"));
        Story.enter(e, 3);
        assertEquals(2, GameScreen.levelProgress);
        // The ambush: the camera pans to it, the wave appears, the hero shouts, the camera returns.
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> !GameScreen.eventQueue.isEmpty(), 10000));
        e.release(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> GameScreen.stage.getScrollX() == 160, 5000));
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 5000));
        int wave = 0;
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == 3 && c.id / 20000 >= 1000) {
                wave += c.unitId == 6003 ? 10 : 1;
            }
        }
        assertEquals(12, wave);
        e.frames(5);
        Story.talk(e, gs);
        assertTrue(e.waitUntil(() -> GameScreen.eventQueue.isEmpty() && GameScreen.stage.getScrollX() == 0, 5000));
        // All enemies down: fade, the closing narration (its own text, not the first one), dialog.
        Story.killEnemies();
        assertTrue(e.waitUntil(() -> gs.messageBox.visible, 8000));
        assertTrue(Story.narration(e, gs).startsWith("The cave falls silent"));
        e.frames(10);
        // It covers the map in black.
        assertEquals(0, e.pixel(500, 100));
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 20000));
        Story.talk(e, gs);
        // The dialog's script shows the result and finishes the clear event.
        ResultDialog result = (ResultDialog) LevelPlay.top();
        assertEquals(30001, result.screenId);
        assertTrue(Story.has(GameData.idSet[1], 5));
        assertTrue(GameScreen.eventQueue.isEmpty());
        e.frames(3);
        // Its OK starts the chapter again on map 2, where the trial end stops play.
        e.tap(Emu.SOFT_LEFT);
        assertTrue(e.waitUntil(() -> LevelPlay.top() != null && LevelPlay.top().screenId == 7099, 10000));
        assertEquals(2, GameScreen.stage.mapId);
        assertEquals(1, GameScreen.levelProgress);
        assertArrayEquals(new byte[] { 0 }, FontSettings.loadRecord("r"));
    }
}

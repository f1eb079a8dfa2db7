package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameData;

/**
 * A dialog's commands and finish event: the first training stone's hint (list 64, as Combatant
 * queues it) opens the training tab and ends its event, so the tab is not left waiting on the queue.
 */
public class StoryHintTest {
    @Test
    public void stoneHintOpensTrainingTabOnce() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        LevelPlay.finished(1, 6);
        assertTrue(gs.showDialog(GameData.getSkillData(64)));
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 3000));
        assertEquals(2, Story.talk(e, gs));
        assertEquals(2234, LevelPlay.top().screenId);
        assertTrue(GameScreen.eventQueue.isEmpty());
        assertTrue(Story.has(GameData.idSet[1], 8));
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(gs.layer.isEmpty());
        assertTrue(!gs.showDialog(GameData.getSkillData(64)));
    }
}

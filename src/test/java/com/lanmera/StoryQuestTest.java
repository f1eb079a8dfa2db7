package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameData;
import unnamed.ProductInfo;

/** Job 15: the elder's quest is accepted in the intro and completed when the cave is cleared. */
public class StoryQuestTest {
    @Test
    public void questAcceptedThenCompletedWithMessages() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 20000));
        e.release(Emu.RIGHT);
        Story.talk(e, gs);
        assertTrue(e.waitUntil(() -> GameData.pendingList.size() == 1, 3000));
        ProductInfo quest = (ProductInfo) GameData.pendingList.elementAt(0);
        assertEquals(1, quest.id);
        assertEquals(0, quest.state);
        assertEquals("Clear the Road \u63a5\u53d7\u6210\u529f", BaseScene.message.lines.elementAt(0));
        e.frames(3);
        // Map 3 cleared: its clear event completes the quest.
        Story.enter(e, 3);
        Story.killEnemies();
        assertTrue(e.waitUntil(() -> quest.state == 1, 5000));
        assertEquals(1, GameData.pendingList.size());
        assertEquals("Clear the Road \u4efb\u52a1\u5b8c\u6210", BaseScene.message.lines.elementAt(0));
    }
}

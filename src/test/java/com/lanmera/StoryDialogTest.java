package com.lanmera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BaseScreen;
import unnamed.GameData;
import unnamed.ProductInfo;
import unnamed.World;

/**
 * Jobs 14 and 15: on map 1 the hero is walked to the elder, whose dialogs play and end and give his quest; tips;
 * the attack prompt; clearing the cave completes the quest.
 */
public class StoryDialogTest {
    @Test
    public void elderDialogQuestTipsAndAttackPrompt() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        // Map 1's tutorial panel runs through the tips of its config row.
        assertArrayEquals(new short[] { 234, 235, 236, 237 }, World.tips);
        assertEquals(0, World.tipIndex);
        // Walking right into the elder's region walks the hero up to him and opens his dialog.
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 20000));
        // Fire before the box has opened, and a direction key, change nothing.
        e.tap(Emu.FIRE);
        e.release(Emu.RIGHT);
        e.tap(Emu.LEFT);
        assertFalse(gs.isIdle());
        assertEquals(250, GameScreen.player.getX());
        e.frames(8);
        // Fire completes the page, then turns to the chained dialog and closes the last.
        assertEquals(4, Story.talk(e, gs));
        assertTrue(e.waitUntil(() -> GameScreen.eventQueue.isEmpty(), 3000));
        assertTrue(Story.has(GameData.idSet[1], 1));
        assertEquals(1, GameData.pendingList.size());
        ProductInfo quest = (ProductInfo) GameData.pendingList.elementAt(0);
        assertEquals(1, quest.id);
        assertEquals(0, quest.state);
        assertEquals("Clear the Road \u63a5\u53d7\u6210\u529f", BaseScene.message.lines.elementAt(0));
        // Each tip shows four seconds.
        int tip = World.tipIndex;
        e.frames(4000 / Emu.FRAME_MS + 2);
        assertEquals(tip + 1, World.tipIndex);
        // The attack prompt asks for fire three times; each press before the last also attacks.
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> gs.layer.focusedWidget != null, 20000));
        e.release(Emu.RIGHT);
        BaseScreen prompt = gs.layer.focusedWidget;
        e.frames(5);
        e.tap(Emu.FIRE, Emu.FIRE);
        assertTrue(prompt.visible);
        e.tap(Emu.FIRE);
        assertFalse(prompt.visible);
        assertTrue(gs.layer.isEmpty());
        // Map 3 cleared: after the fade and the narration, the closing dialog of its clear event
        // completes the quest; the message then shows over the result dialog.
        Story.enter(e, 3);
        Story.killEnemies();
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 30000));
        assertEquals(0, quest.state);
        Story.talk(e, gs);
        assertEquals(1, quest.state);
        assertEquals(1, GameData.pendingList.size());
        assertEquals("Clear the Road \u4efb\u52a1\u5b8c\u6210", BaseScene.message.lines.elementAt(0));
        e.frames(20);
        assertNotNull(BaseScene.message);
        assertEquals(30001, LevelPlay.top().screenId);
    }
}

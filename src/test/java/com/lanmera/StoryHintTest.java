package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import unnamed.GameData;

/**
 * A dialog's commands and finish event: the first training stone's hint (list 64, as Combatant
 * queues it) opens the training tab and ends its event, so the tab is not left waiting on the queue. Then scripts
 * whose odd entries must not stop the queue.
 */
public class StoryHintTest {
    @Test
    public void stoneHintOpensTrainingTabOnce() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        LevelPlay.finished(1, 6);
        assertTrue(gs.queueEvents(GameData.getEventList(64)));
        assertTrue(e.waitUntil(() -> !gs.isIdle(), 3000));
        assertEquals(2, Story.talk(e, gs));
        assertEquals(2234, LevelPlay.top().screenId);
        assertTrue(GameScreen.eventQueue.isEmpty());
        assertTrue(Story.has(GameData.idSet[1], 8));
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(gs.layer.isEmpty());
        assertTrue(!gs.queueEvents(GameData.getEventList(64)));
        // Scripts: a command list whose unknown command and walk to a missing unit come first still queues the
        // hero's action that follows them.
        Field lists = GameData.class.getDeclaredField("eventLists");
        lists.setAccessible(true);
        ((short[][]) lists.get(null))[7] = new short[] { 0, 9999, 4501, 1, 999, 4001, 1, 20 };
        GameScreen.eventQueue.addElement(new short[] { 1, 1, 8 });
        assertTrue(e.waitUntil(() -> !GameScreen.eventQueue.isEmpty()
                && ((short[]) GameScreen.eventQueue.elementAt(0))[1] == 4001, 3000));
        assertTrue(e.waitUntil(() -> GameScreen.eventQueue.isEmpty(), 5000));
        // An event-table row of kind 8 leaves the queue free for the entries behind it.
        GameData.evTable = Arrays.copyOf(GameData.evTable, GameData.evTable.length + 1);
        GameData.evTable[GameData.evTable.length - 1] = new short[] { 20040, 8, 1, 0, 0 };
        GameScreen.eventQueue.addElement(new short[] { 1, 1, 20040 });
        GameScreen.eventQueue.addElement(new short[] { 1, 1, 20005 });
        assertTrue(e.waitUntil(() -> gs.messageBox != null && gs.messageBox.visible, 3000));
    }
}

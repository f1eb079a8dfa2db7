package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.FontSettings;
import unnamed.GameData;

/** Job 16: the trial-end event waits for the cleared cave; unlocked ("r" set here, test only), the ending follows. */
public class StoryEndingTest {
    @Test
    public void unlockedGameEndsWithTheEndingScreen() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        final GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        FontSettings.writeRecord("r", new byte[] { 1 });
        LevelPlay.finished(1, 3, 6);
        // On map 2's start the trial-end event stays back while the cave's clear event is not done.
        Story.enter(e, 2);
        e.frames(10);
        assertTrue(GameScreen.eventQueue.isEmpty());
        assertTrue(!Story.has(GameData.idSet[0], 7));
        GameData.idSet[1] = FontSettings.append(GameData.idSet[1], (short) 5);
        // Then it runs: no purchase prompt in the unlocked game, the closing narration, the ending.
        assertTrue(e.waitUntil(() -> gs.messageBox != null && gs.messageBox.visible, 3000));
        assertTrue(gs.layer.isEmpty());
        assertTrue(Story.narration(e, gs).startsWith("The bandit chief is beaten"));
        assertTrue(e.waitUntil(() -> LevelPlay.top() != null, 30000));
        assertEquals(9006, LevelPlay.top().screenId);
        e.frames(3);
        // Its right soft key leaves for the title menu.
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene instanceof Dispatcher, 5000));
    }
}

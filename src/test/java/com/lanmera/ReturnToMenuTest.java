package com.lanmera;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: from a game the pause menu's last row asks (1154) and returns to the title menu (1011). */
public class ReturnToMenuTest {
    @Test
    public void pauseMenuReturnsToTheTitleMenu() {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        unnamed.GameData.pendingList.addElement(unnamed.ProductInfo.create(1));
        unnamed.GameData.buffValues[0] = 5;

        e.tap(Emu.SOFT_LEFT, Emu.UP, Emu.FIRE); // pause menu, last row
        assertEquals(7099, LevelPlay.top().screenId);
        e.tap(Emu.SOFT_RIGHT); // back: the game stays
        assertNotEquals(7099, LevelPlay.top().screenId);
        assertSame(gs, GameCanvas.getInstance().scene);

        e.tap(Emu.FIRE, Emu.SOFT_LEFT);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene instanceof Dispatcher, 2000));
        Dispatcher d = (Dispatcher) GameCanvas.getInstance().scene;
        assertEquals(Dispatcher.MENU, d.state);
        assertNull(GameScreen.stage);
        e.tap(Emu.DOWN);
        assertEquals(1, d.selected);

        // A new game after it keeps nothing of the game left: no quest, no training.
        e.tap(Emu.UP, Emu.FIRE);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene instanceof GameScreen, 8000));
        assertEquals(0, unnamed.GameData.pendingList.size());
        assertEquals(0, unnamed.GameData.buffValues[0]);
    }
}

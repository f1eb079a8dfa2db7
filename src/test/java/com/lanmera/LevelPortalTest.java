package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Combatant;

/** Job 9: the portal of map 1 leads, through the map change, to map 2. */
public class LevelPortalTest {
    @Test
    public void portalLeadsToMapTwo() {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        LevelPlay.finished(1, 6);
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> GameScreen.player.getX() > 880, 15000));
        e.release(Emu.RIGHT);
        // Shut while an enemy lives: he stands in the portal and the map stays.
        e.frames(5);
        assertEquals(1, GameScreen.stage.mapId);
        assertNull(GameScreen.pendingTransition);
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == 3) {
                c.hp = 0;
                c.deathState = 2;
            }
        }
        assertTrue(e.waitUntil(() -> GameScreen.stage.mapId == 2 && GameScreen.pendingTransition == null, 5000));
        assertEquals(2, GameScreen.stage.mapId);
        assertEquals(GameScreen.stage.map.startPos[0][0], GameScreen.player.getX());
        assertTrue(GameScreen.stage.entities.contains(GameScreen.player));
        // The loading thread ends each change with state 100 while the loading fade ticks on; here the test thread
        // ticks it back to back (the canvas paused), and every change must still end.
        GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
        GameCanvas.paused = true;
        e.frames(3);
        for (int i = 0; i < 100; i++) {
            GameScreen.pendingTransition = new short[] { -1, -1, (short) (1 + i % 2), -1 };
            long end = System.currentTimeMillis() + 5000;
            while (GameScreen.pendingTransition != null && System.currentTimeMillis() < end) {
                gs.updateTransition();
            }
            assertNull("map change " + i + " ends", GameScreen.pendingTransition);
        }
    }
}

package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the world map (region 8 of map 1: event 13, script 20009 type 36) enters the chosen place. */
public class LevelWorldMapTest {
    @Test
    public void worldMapEntersTheChosenPlace() {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        // The intro (event 1) opened the hills; the attack prompt (event 6) is done.
        LevelPlay.finished(1, 6);
        LevelPlay.noEnemies();
        e.press(Emu.UP);
        assertTrue(e.waitUntil(() -> GameScreen.player.getY() < 100, 3000));
        e.release(Emu.UP);
        e.press(Emu.RIGHT);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene.layer.findElement((short) 30000) != null, 15000));
        e.release(Emu.RIGHT);
        e.frames(2);
        // The cursor starts on the village road (30, 70 on the picture); the hills are at (110, 40).
        for (int i = 0; i < 38; i++) {
            e.tap(Emu.RIGHT);
        }
        for (int i = 0; i < 10; i++) {
            e.tap(Emu.UP);
        }
        e.tap(Emu.SOFT_LEFT);
        assertTrue(e.waitUntil(() -> GameScreen.stage.mapId == 2 && GameScreen.pendingTransition == null, 8000));
        assertEquals(GameScreen.stage.map.startPos[0][1], GameScreen.player.getY());
        assertTrue(GameCanvas.getInstance().scene.layer.isEmpty());
    }
}

package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Combatant;
import unnamed.MapRenderer;

/** Job 8: keys move the hero and the camera, walk and stand animations, a blocking tile stops him; so does the touch pad. */
public class LevelMoveTest {
    @Test
    public void keysMoveHeroAndCameraUntilAWallStopsHim() throws Exception {
        // Started upright, the game asks to be turned; it is turned to 640x360.
        Emu e = Emu.start("com.lanmera.MyMIDlet", null, false, Emu.HEIGHT, Emu.WIDTH);
        e.frames(3);
        e.resize(Emu.WIDTH, Emu.HEIGHT);
        LevelPlay.newGame(e, Emu.SOFT_LEFT);
        Combatant hero = GameScreen.player;
        // No fight and no map event on the way: the enemies stay out, the region events are done.
        LevelPlay.noEnemies();
        LevelPlay.finished(1, 6);
        e.press(Emu.RIGHT);
        e.frames(4);
        assertEquals(2, hero.body.state);
        int walkFrame = hero.body.frame;
        e.frames(30);
        assertTrue(hero.body.frame != walkFrame || hero.body.state != 2);
        e.release(Emu.RIGHT);
        e.frames(3);
        assertEquals(0, hero.body.state);
        assertTrue(hero.getX() > 300);
        assertEquals(hero.getX() + 12 - 320, MapRenderer.cameraX);
        // Held left, he walks back until the left wall (column 0) stops him.
        e.press(Emu.LEFT);
        e.frames(45);
        int x = hero.getX();
        e.frames(10);
        e.release(Emu.LEFT);
        assertEquals(x, hero.getX());
        assertTrue(x < 32 && x + 12 >= 30);
        assertEquals(0, MapRenderer.cameraX);
        // The touch pad's right arrow, drawn at the left of the turned screen, walks him right.
        e.touch(150, 180);
        e.frames(10);
        e.untouch(150, 180);
        assertTrue(hero.getX() > x + 20);
    }
}

package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Combatant;
import unnamed.MapRenderer;

/** Job 3: a new game shows the first map with the hero, an NPC and enemies. */
public class LevelEntryTest {
    @Test
    public void newGameShowsMapOneWithHeroNpcAndEnemies() {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
        e.frames(5);
        assertEquals(1, GameScreen.stage.mapId);
        Combatant hero = GameScreen.player;
        Combatant elder = LevelPlay.unit(2, 101);
        Combatant slime = LevelPlay.unit(3, 1);
        assertSame(hero, GameScreen.stage.entities.lastElement());
        assertEquals(64, hero.getX());
        assertEquals(200, hero.getY());
        // The camera sits on the hero, clamped to the map: at the left edge, at the bottom row.
        assertEquals(0, MapRenderer.cameraX);
        assertEquals(384 - 360, MapRenderer.cameraY);
        // Tunic, robe and slime colours of their sheets (/mo/1, 4, 2.png), grass and the wall tile.
        assertTrue(LevelPlay.shows(e, 0x3060C0, hero.getX(), hero.getY(), 24, 48));
        assertTrue(LevelPlay.shows(e, 0x7040A0, elder.getX(), elder.getY(), 24, 48));
        assertTrue(LevelPlay.shows(e, 0x40B040, slime.getX() - 8, slime.getY() - 8, 48, 40));
        assertEquals(0x6A5A48, e.pixel(300, 360 - 12));
        assertEquals(0x528A3A, e.pixel(300, 100));
    }
}

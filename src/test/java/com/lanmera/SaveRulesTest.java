package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActiveBuff;
import unnamed.Combatant;
import unnamed.FontSettings;
import unnamed.GameData;
import unnamed.SaveSlotScreen;
import unnamed.SceneLoader;
import unnamed.ScriptHelper;

/**
 * Rules saving and loading rest on, in a game entered on map 1.
 */
public class SaveRulesTest {
    private static Emu e;
    private static GameScreen gs;

    @BeforeClass
    public static void enterMap() {
        e = Emu.start("com.lanmera.MyMIDlet");
        GameData.loadAllResources();
        gs = LevelPlay.buildMap(e, 1);
    }

    /**
     * Loading enters the saved map with its spawns, less the monster defeated and the pickup
     * taken before saving; a quick slot keeps an item that left the bag.
     */
    @Test
    public void spawnsGoneWhenSavingStayGoneAfterLoading() {
        Combatant orb = LevelPlay.unit(10, 50);
        Combatant slime = LevelPlay.unit(3, 1);
        int monsters = 0;
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            monsters += ((Combatant) GameScreen.stage.entities.elementAt(i)).kind == 3 ? 1 : 0;
        }
        GameScreen.player.setX(orb.getX());
        GameScreen.player.setY(orb.getY() - GameScreen.player.getHeight() + 5);
        GameScreen.player.findTarget();
        slime.takeDamage(slime.maxHp * 10, 0, GameScreen.player);
        ActiveBuff potion = GameData.activeBuffs[1];
        GameData.itemBag[0].removeElement(potion);
        SceneLoader.save(gs, 1);

        ScriptHelper.load(gs, 1);
        assertNull(LevelPlay.unit(10, 50));
        int left = 0;
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant unit = (Combatant) GameScreen.stage.entities.elementAt(i);
            left += unit.kind == 3 ? 1 : 0;
            assertFalse(unit.id == slime.id && unit.spawnX == slime.spawnX);
        }
        assertEquals(monsters - 1, left);
        assertEquals(potion.id, GameData.activeBuffs[1].id);
        assertEquals(potion.count, GameData.activeBuffs[1].count);
        assertNull(GameData.findBagItem(potion.id));
    }

    /**
     * Where four slots do not fit (a short screen), the list holds only the rows that fit, and
     * stepping up from the first row reaches a slot that exists.
     */
    @Test
    public void slotListFitsAShortScreen() {
        // Every paint sets layoutHeight back to the screen's: the paused canvas paints no layout (last test here).
        GameCanvas.paused = true;
        e.frames(2);
        short height = GameCanvas.layoutHeight;
        GameCanvas.layoutHeight = (short) (FontSettings.charHeight * 9 + 61);
        try {
            SaveSlotScreen list = new SaveSlotScreen(9001);
            list.layout();
            assertTrue(list.height <= GameCanvas.layoutHeight);
            list.handleKey(13, -1);
            assertEquals("the last of the three rows that fit", 2, list.getSelectedIndex());
            assertNull(list.getSelection());
        } finally {
            GameCanvas.layoutHeight = height;
            GameCanvas.paused = false;
        }
    }
}

package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.FontSettings;
import unnamed.GameData;
import unnamed.SoundPlayer;

/**
 * Job 7: the pause menu's sound prompt turns the map music off and on again.
 */
public class SoundTest {
    private static Player music(int soundId) throws Exception {
        Field sounds = BaseScene.class.getDeclaredField("sounds");
        Field player = SoundPlayer.class.getDeclaredField("player");
        sounds.setAccessible(true);
        player.setAccessible(true);
        Vector list = (Vector) sounds.get(null);
        for (int i = 0; i < list.size(); i++) {
            if (((SoundPlayer) list.elementAt(i)).soundId == soundId) {
                return (Player) player.get(list.elementAt(i));
            }
        }
        return null;
    }

    @Test
    public void soundOffStopsTheMusicAndOnStartsItAgain() throws Exception {
        Emu e = Emu.start("com.lanmera.MyMIDlet");
        GameData.loadAllResources();
        GameScreen.reset();
        GameScreen gs = new GameScreen();
        gs.initLayer(false);
        GameScreen.runMapScript(1);
        gs.enterMap(1, -1, null);
        GameCanvas.getInstance().setScene(gs);
        e.frames(3);
        Player music = music(2);
        assertEquals(Player.STARTED, music.getState());

        // Pause menu, row 7 (sound): the prompt; its right soft key turns sound off
        e.tap(Emu.SOFT_LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        e.tap(Emu.SOFT_RIGHT);
        assertFalse(FontSettings.enabled);
        assertEquals(Player.PREFETCHED, music.getState());

        // Back in the pause menu: the prompt again, fire turns sound on
        e.tap(Emu.FIRE, Emu.FIRE);
        assertTrue(FontSettings.enabled);
        assertEquals(Player.STARTED, music(2).getState());
    }
}

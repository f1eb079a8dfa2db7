package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.FontSettings;
import unnamed.SoundPlayer;

/**
 * Job 7: the start prompt leaves the sound off; the pause menu's prompt turns the map music on
 * and off.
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

    private static boolean playing(int soundId) {
        try {
            return music(soundId).getState() == Player.STARTED;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    public void soundOffAtStartThenOnAndOffInGame() throws Exception {
        Emu e = LevelPlay.newGame(Emu.SOFT_LEFT, null); // 1001: no sound
        assertFalse(FontSettings.soundOn);
        assertNull("no title or map music loaded", music(0));
        assertNull(music(2));

        // Pause menu, row 7 (sound): the prompt; fire turns sound on and the map music starts
        e.tap(Emu.SOFT_LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE);
        assertTrue(FontSettings.soundOn);
        assertTrue(e.waitUntil(() -> playing(2), 3000));
        Player music = music(2);

        // Back in the pause menu: the prompt again, its right soft key stops the music
        e.tap(Emu.FIRE, Emu.SOFT_RIGHT);
        assertFalse(FontSettings.soundOn);
        assertTrue(e.waitUntil(() -> music.getState() == Player.PREFETCHED, 3000));
    }
}

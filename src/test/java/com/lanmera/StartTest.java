package com.lanmera;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BaseScreen;
import unnamed.FontSettings;
import unnamed.GameData;

/** Job 1: the start goes through the logos, the sound prompt and the loading screen to the title menu. */
public class StartTest {

    /** Skips the logos with a key, answers the sound prompt with softKey and waits for the title menu. */
    static Dispatcher toMenu(Emu e, int softKey) {
        Dispatcher d = (Dispatcher) GameCanvas.getInstance().scene;
        assertTrue(e.waitUntil(() -> d.state != Dispatcher.LOGOS || e.colours() > 2, 3000));
        while (d.state == Dispatcher.LOGOS) {
            e.tap(Emu.FIRE);
        }
        assertEquals(Dispatcher.PROMPT, d.state);
        e.tap(softKey);
        assertTrue(e.waitUntil(() -> d.state == Dispatcher.MENU, 10000));
        return d;
    }

    @Test
    public void startReachesTheMenuThroughLogosPromptAndLoading() {
        Emu e = Emu.start("com.lanmera.MyMIDlet");
        Dispatcher d = (Dispatcher) GameCanvas.getInstance().scene;
        assertEquals(Dispatcher.LOGOS, d.state);
        // Each logo shows by itself for a while, then the prompt 7101 opens.
        assertTrue(e.waitUntil(() -> e.colours() > 2, 3000));
        // nextLogo sets the state before it pushes the prompt.
        assertTrue(e.waitUntil(() -> d.state == Dispatcher.PROMPT && !d.layer.isEmpty(), 8000));
        assertEquals(7101, ((BaseScreen) d.layer.elements.lastElement()).screenId);

        e.tap(Emu.SOFT_RIGHT); // 1002: keep the sound
        assertTrue(FontSettings.soundOn);
        assertTrue(d.layer.isEmpty());
        assertTrue(e.waitUntil(() -> d.loadingScreen.drawn && FontSettings.progress > 5, 3000));
        int progress = FontSettings.progress;
        e.frames(5);
        assertTrue("the bar moves", FontSettings.progress > progress);
        assertEquals(Dispatcher.LOADING, d.state);

        assertTrue(e.waitUntil(() -> d.state == Dispatcher.MENU, 10000));
        assertNotNull(GameData.skillTable);
        assertEquals(4, GameData.menuTexts.length);
        e.tap(Emu.DOWN);
        assertEquals(1, d.selected);
        e.tap(Emu.UP, Emu.UP);
        assertEquals("up from the top wraps to the last row", 3, d.selected);
        e.tap(Emu.DOWN);
        assertEquals(0, d.selected);
        // The right soft key on the bare menu opens nothing.
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(d.layer.isEmpty());
        assertEquals(Dispatcher.MENU, d.state);
        // A pause (hideNotify, as when a call comes in) ends at the next key, which it drops, and the frames go on.
        GameCanvas.getInstance().hideNotify();
        e.frames(20);
        e.tap(Emu.DOWN);
        int frames = GameCanvas.frameCount;
        assertTrue("the frames go on", e.waitUntil(() -> GameCanvas.frameCount > frames + 3, 3000));
        e.tap(Emu.DOWN);
        assertEquals(1, d.selected);
    }
}

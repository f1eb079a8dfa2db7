package com.lanmera;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BaseScreen;
import unnamed.FontSettings;

/** Job 2: exit from the title menu asks first (1008) and ends the MIDlet on OK (1009). */
public class ExitTest {

    @Test
    public void exitAsksAndEndsTheMidlet() {
        Emu e = Emu.start("com.lanmera.MyMIDlet");
        Dispatcher d = StartTest.toMenu(e, Emu.SOFT_LEFT);
        assertFalse("1001 mutes", FontSettings.soundOn);

        e.tap(Emu.UP, Emu.FIRE); // last row: exit
        assertEquals(7099, ((BaseScreen) d.layer.elements.lastElement()).screenId);
        e.tap(Emu.DOWN); // keys other than the soft keys stay in the dialog
        assertEquals(3, d.selected);
        e.tap(Emu.SOFT_RIGHT); // back
        assertTrue(d.layer.isEmpty());
        assertTrue(e.running());

        e.tap(Emu.SOFT_LEFT); // the left soft key chooses on the bare menu too
        assertEquals(7099, ((BaseScreen) d.layer.elements.lastElement()).screenId);
        // The choices show below the text, the one the arrows pick filled; OK fires that one.
        e.frames(2);
        assertEquals(0xFA6008, e.pixel(100, 190));
        e.tap(Emu.RIGHT);
        assertEquals(0xFA6008, e.pixel(540, 190));
        assertNotEquals(0xFA6008, e.pixel(100, 190));
        e.tap(Emu.SOFT_LEFT);
        assertTrue(d.layer.isEmpty());
        assertTrue(e.running());
        e.tap(Emu.SOFT_LEFT, Emu.SOFT_LEFT);
        assertTrue(e.waitUntil(() -> !e.running(), 2000));
    }
}

package com.lanmera;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import unnamed.HelpScreen;

/** Job 6: help from the title menu shows the pages of /help.dat, turned with left/right, closed with the right soft key. */
public class HelpTest {

    /** The text area of the help panel. */
    private static int[] page(Emu e) {
        e.frames(2);
        BufferedImage s = e.screen();
        return s.getRGB(80, 95, 500, 60, null, 0, 500);
    }

    @Test
    public void helpShowsEachPage() {
        Emu e = Emu.start("com.lanmera.MyMIDlet");
        Dispatcher d = StartTest.toMenu(e, Emu.SOFT_RIGHT);
        e.tap(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertTrue(d.layer.elements.lastElement() instanceof HelpScreen);

        int[] first = page(e);
        e.tap(Emu.LEFT); // no page before the first
        assertArrayEquals(first, page(e));
        e.tap(Emu.RIGHT);
        int[] second = page(e);
        assertFalse(java.util.Arrays.equals(first, second));
        e.tap(Emu.RIGHT);
        int[] third = page(e);
        assertFalse(java.util.Arrays.equals(second, third));
        assertFalse(java.util.Arrays.equals(first, third));
        e.tap(Emu.RIGHT); // three pages only
        assertArrayEquals(third, page(e));
        e.tap(Emu.LEFT);
        assertArrayEquals(second, page(e));

        e.tap(Emu.SOFT_LEFT); // no command on the left
        assertFalse(d.layer.isEmpty());
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(d.layer.isEmpty());
        assertEquals(Dispatcher.MENU, d.state);
    }
}

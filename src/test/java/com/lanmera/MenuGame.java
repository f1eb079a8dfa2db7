package com.lanmera;

import static org.junit.Assert.assertTrue;

import unnamed.ScreenStack;

/** Test entry into a game through the real start: title menu, New Game (first empty slot), map 1. */
final class MenuGame {
    static ScreenStack enter(Emu e) {
        StartTest.toMenu(e, Emu.SOFT_RIGHT);
        e.tap(Emu.FIRE);
        assertTrue(e.waitUntil(() -> GameCanvas.getInstance().scene instanceof GameScreen && GameScreen.player != null
                && GameScreen.phase == 0, 15000));
        e.frames(10);
        return GameCanvas.getInstance().scene.layer;
    }
}

package com.lanmera;

import unnamed.GameData;
import unnamed.ScreenStack;

/** Test entry into a game: a new game on map 1, as the Dispatcher hands it over. */
final class MenuGame {
    static ScreenStack enter(Emu e) {
        e.frames(5);
        GameData.loadAllResources();
        GameScreen.reset();
        GameScreen gs = new GameScreen();
        gs.initLayer(false);
        GameScreen.runMapScript(1);
        gs.enterMap(1, -1, null);
        GameCanvas.getInstance().setScene(gs);
        e.frames(10);
        return gs.layer;
    }
}

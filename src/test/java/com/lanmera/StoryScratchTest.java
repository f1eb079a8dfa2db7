package com.lanmera;

import org.junit.Test;
import unnamed.*;

public class StoryScratchTest {
    @Test
    public void scratch() throws Exception {
        Emu e = Emu.start("com.lanmera.MyMIDlet");
        GameData.loadAllResources();
        GameScreen.reset();
        GameScreen gs = new GameScreen();
        gs.initLayer(false);
        GameScreen.runMapScript(1);
        gs.enterMap(1, -1, null);
        GameCanvas.getInstance().setScene(gs);
        e.frames(5);
        System.out.println("player " + GameScreen.player.getX() + "," + GameScreen.player.getY());
        gs.showDialog(GameData.getSkillData(1));
        for (int i = 0; i < 20; i++) {
            e.frames(1);
            System.out.println("queue " + GameScreen.eventQueue.size() + " head " + (GameScreen.eventQueue.size() > 0 ? java.util.Arrays.toString((short[]) GameScreen.eventQueue.elementAt(0)) : "-") + " idle " + gs.isIdle());
        }
        e.save(new java.io.File("/tmp/story/scratch.png"));
    }
}

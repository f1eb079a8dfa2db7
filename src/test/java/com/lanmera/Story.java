package com.lanmera;

import java.lang.reflect.Field;

import unnamed.Combatant;
import unnamed.MessageScreen;
import unnamed.TextBox;

/** Test steps shared by the story tests. */
final class Story {
    private Story() {
    }

    static boolean has(short[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Fire until the open dialog boxes have closed; returns the keys it took. */
    static int talk(Emu e, GameScreen gs) {
        int keys = 0;
        while (!gs.isIdle() && keys++ < 12) {
            e.frames(5);
            e.tap(Emu.FIRE);
        }
        return keys;
    }

    /** Changes map as a portal does, once no event runs, and waits for the new map. */
    static void enter(Emu e, final int map) {
        e.waitUntil(() -> GameScreen.eventQueue.isEmpty(), 20000);
        GameScreen.pendingTransition = new short[] { -1, -1, (short) map, -1 };
        e.waitUntil(() -> GameScreen.stage.mapId == map && GameScreen.pendingTransition == null, 10000);
    }

    /** Deals every live enemy a deadly hit, as the hero's blows would. */
    static void killEnemies() {
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == 3 && c.team != GameScreen.player.team) {
                c.takeDamage(c.hp + 9999, 0, GameScreen.player);
            }
        }
    }

    /** First line of the narration box (laid out by the next frame), or null when none shows. */
    static String narration(Emu e, GameScreen gs) throws Exception {
        e.frames(1);
        if (gs.messageBox == null || !gs.messageBox.visible) {
            return null;
        }
        Field box = MessageScreen.class.getDeclaredField("textBox");
        box.setAccessible(true);
        return (String) ((TextBox) box.get(gs.messageBox)).lines.elementAt(0);
    }
}

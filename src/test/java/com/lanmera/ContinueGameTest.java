package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Combatant;
import unnamed.GameData;

/**
 * Jobs 4 and 5: a game saved from the pause menu's save list in slot 2 continues after a restart
 * from the title's slot list, loads again in game from the death menu, and its slot can be deleted.
 */
public class ContinueGameTest {
    private static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ex) {
                c = c.getSuperclass();
            }
        }
    }

    /** Place, level and bag (item id and count) of the running game of e. */
    private static String game(Emu e) throws Exception {
        Object hero = e.get("com.lanmera.GameScreen", "player");
        StringBuilder s = new StringBuilder();
        s.append(hero.getClass().getMethod("getX").invoke(hero)).append(',');
        s.append(hero.getClass().getMethod("getY").invoke(hero)).append(" level ");
        s.append(field(hero, "level")).append(" hp ").append(field(hero, "hp")).append(" exp ").append(field(hero, "exp")).append(" bag");
        Vector bag = ((Vector[]) e.get("unnamed.GameData", "itemBag"))[0];
        for (int i = 0; i < bag.size(); i++) {
            s.append(' ').append(field(bag.elementAt(i), "id")).append('x').append(field(bag.elementAt(i), "count"));
        }
        return s.toString();
    }

    private static String scene(Emu e) {
        try {
            return field(e.get("com.lanmera.GameCanvas", "instance"), "scene").getClass().getName();
        } catch (Exception ex) {
            return "";
        }
    }

    private static String[] slot(Emu e, int i) throws Exception {
        return ((String[][]) e.get("unnamed.SaveSlots", "slots"))[i];
    }

    @Test
    public void savedGameContinuesAfterRestartLoadsInGameAndDeletes() throws Exception {
        File rms = Files.createTempDirectory(Paths.get("target"), "rms").toFile();
        Emu e = LevelPlay.newGame(Emu.SOFT_RIGHT, rms); // in the first empty slot
        LevelPlay.hold(e, Emu.RIGHT, 3);
        GameScreen.player.exp = 60;
        for (int kill = 0; kill < 2; kill++) {
            Combatant slime = LevelPlay.unit(3, 1);
            slime.takeDamage(slime.maxHp * 10, 0, GameScreen.player);
        }
        GameData.addBagItem(7, 0);
        GameData.addBagItem(7, 0);
        assertEquals(2, GameScreen.player.level);
        assertTrue(GameData.findBagItem(7).count >= 2);
        // Pause menu, save, the third slot
        e.tap(Emu.SOFT_LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertTrue(e.waitUntil(() -> !GameScreen.threadRunning && GameCanvas.getInstance().scene.layer.isEmpty(), 3000));
        assertEquals(2, GameScreen.saveSlot);
        String saved = game(e);
        e.stop();

        // Restart; title, continue: slot 2 shows the map, level and time
        e = Emu.start("com.lanmera.MyMIDlet", rms, true);
        final Emu run = e;
        assertTrue(e.waitUntil(() -> state(run) != -1, 3000));
        while ((Integer) field(field(e.get("com.lanmera.GameCanvas", "instance"), "scene"), "state") == Dispatcher.LOGOS) {
            e.tap(Emu.FIRE);
        }
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(e.waitUntil(() -> state(run) == Dispatcher.MENU, 10000));
        e.tap(Emu.DOWN, Emu.FIRE);
        assertEquals("Village Road", slot(e, 2)[0]);
        assertTrue(slot(e, 2)[1].startsWith("Lv.2 "));
        assertNull(slot(e, 1)[0]);
        e.tap(Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE); // slot 2, load
        assertTrue(e.waitUntil(() -> scene(run).equals("com.lanmera.GameScreen"), 10000));
        e.frames(3);
        assertEquals(saved, game(e));

        // In game: a step on and dead, the death menu's load reads slot 2 again
        LevelPlay.hold(e, Emu.RIGHT, 3);
        Object hero = e.get("com.lanmera.GameScreen", "player");
        hero.getClass().getMethod("takeDamage", int.class, int.class, hero.getClass()).invoke(hero, 100000, 0, null);
        assertTrue(e.waitUntil(() -> top(run) == 6, 10000));
        Object deathMenu = screen(e);
        assertTrue(e.waitUntil(() -> intro(deathMenu) >= 46, 10000));
        e.tap(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertTrue(e.waitUntil(() -> top(run) == -1, 5000));
        assertTrue(e.waitUntil(() -> scene(run).endsWith("GameScreen") && phase(run) == 0, 5000));
        assertEquals(saved, game(e));

        // Back to the title (pause menu, menu, confirm); continue, slot 2, delete
        e.tap(Emu.SOFT_LEFT, Emu.UP, Emu.FIRE, Emu.SOFT_LEFT);
        assertTrue(e.waitUntil(() -> state(run) == Dispatcher.MENU, 5000));
        // Sound is on since the restart's prompt: only the title music plays, the map's sounds stopped.
        e.frames(2);
        Vector sounds = (Vector) e.get("com.lanmera.BaseScene", "sounds");
        String playing = "";
        for (int i = 0; i < sounds.size(); i++) {
            Player player = (Player) field(sounds.elementAt(i), "player");
            if (player != null && player.getState() == Player.STARTED) {
                playing += field(sounds.elementAt(i), "soundId");
            }
        }
        assertEquals("0", playing);
        e.tap(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        assertNull(slot(e, 2)[0]);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !Arrays.asList(stores).contains("save2"));

        // All four slots used: New Game asks first, and its OK opens the slot list in its place.
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(b);
            header.writeUTF("Hills");
            header.writeUTF("Lv.1");
            RecordStore store = RecordStore.openRecordStore("save" + i, true);
            store.addRecord(b.toByteArray(), 0, b.size());
            store.closeRecordStore();
        }
        e.tap(Emu.SOFT_RIGHT, Emu.UP, Emu.FIRE);
        assertEquals(7099, top(e));
        e.tap(Emu.SOFT_LEFT);
        assertEquals(9001, top(e));
        assertEquals(1, ((Vector) field(field(field(e.get("com.lanmera.GameCanvas", "instance"), "scene"), "layer"), "elements")).size());
    }

    private static int state(Emu e) {
        try {
            return (Integer) field(field(e.get("com.lanmera.GameCanvas", "instance"), "scene"), "state");
        } catch (Exception ex) {
            return -1;
        }
    }

    private static int phase(Emu e) {
        try {
            return (Byte) e.get("com.lanmera.GameScreen", "phase");
        } catch (Exception ex) {
            return -1;
        }
    }

    /** The top screen of the running scene's stack, null when it is empty. */
    private static Object screen(Emu e) throws Exception {
        Vector screens = (Vector) field(field(field(e.get("com.lanmera.GameCanvas", "instance"), "scene"), "layer"), "elements");
        return screens.isEmpty() ? null : screens.lastElement();
    }

    /** Screen id of the top screen, -1 when there is none. */
    private static int top(Emu e) {
        try {
            Object screen = screen(e);
            return screen == null ? -1 : (Short) field(screen, "screenId");
        } catch (Exception ex) {
            return -2;
        }
    }

    private static int intro(Object choiceList) {
        try {
            return (Integer) field(choiceList, "introTicks");
        } catch (Exception ex) {
            return -1;
        }
    }
}

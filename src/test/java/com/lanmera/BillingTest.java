/*
 * Drives the game through Emu key taps and checks which ShopCommandHandler commands ran by reading
 * standard output. enterGame copies all console output into the shared buffer out once for the
 * class. closeScreens empties that buffer before each test, so commands() sees only that test's
 * lines. record and setRecord read and write record 1 of an RMS store. Each test writes "r" as 1
 * only for its paid path and writes it back to 0 when it ends.
 */
package com.lanmera;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/**
 * Jobs 18 and 19: every SMS purchase ends in the failure notice 1147 and changes nothing; the
 * shop opens from the right soft key only with record "r" set, which only the tests set.
 */
public class BillingTest {
    static Emu e;
    static ScreenStack layer;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void enterGame() throws Exception {
        final PrintStream real = System.out;
        // Each byte still reaches the real console and is also copied into out under its lock,
        // because the game may print from another thread while the test reads.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                real.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        e = LevelPlay.newGame(Emu.SOFT_RIGHT, null);
        layer = GameCanvas.getInstance().scene.layer;
    }

    @Before
    public void closeScreens() {
        layer.clearElements();
        // Two frames let the screen stack settle after clearing. The reset after them keeps output
        // from those frames out of the next commands() call.
        e.frames(2);
        synchronized (out) {
            out.reset();
        }
    }

    /** The ShopCommandHandler commands run since the test began, as "1129 1147". */
    static String commands() throws Exception {
        String log;
        synchronized (out) {
            log = out.toString();
        }
        StringBuffer ids = new StringBuffer();
        for (String line : log.split("\n")) {
            if (line.startsWith("\u6267\u884c\u6307\u4ee4")) {
                // substring(4) drops the four-character prefix, and the ids are joined by single
                // spaces, for example "1126 1129 1147".
                ids.append(ids.length() == 0 ? "" : " ").append(line.substring(4).trim());
            }
        }
        return ids.toString();
    }

    static byte[] record(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores can give null when no store exists, so an absent store returns null
        // rather than throwing.
        if (names != null) {
            for (String n : names) {
                if (n.equals(name)) {
                    RecordStore rs = RecordStore.openRecordStore(name, false);
                    byte[] b = rs.getRecord(1);
                    rs.closeRecordStore();
                    return b;
                }
            }
        }
        return null;
    }

    static void setRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // A new store has no records, so the first write adds record 1 and later writes replace
        // it.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    @Test
    public void purchasesEndInFailureNoticeAndChangeNothing() throws Exception {
        int potions = GameData.findBagItem(3).count;
        // trial end (script event 39): 1152, buy 1135, one SMS 1132, failure 1147
        ((GameScreen) GameCanvas.getInstance().scene).runScript(20008);
        e.frames(3);
        e.tap(Emu.SOFT_LEFT, Emu.SOFT_LEFT);
        assertEquals("1152 1135 1132 1147", commands());
        assertEquals(7012, LevelPlay.top().screenId);
        assertEquals(0, record("r")[0]);
        // revive: the full version's death menu in a chapter offers 1126; SMS 1129, failure 1147
        layer.clearElements();
        // With "r" at 1 the chapter death menu offers 1126 instead of the trial revive.
        setRecord("r", new byte[] {1});
        Story.enter(e, 2);
        // Drops the output of entering the chapter so that only the revive flow is compared.
        out.reset();
        Combatant p = GameScreen.player;
        // The blow lands on the test thread: keep the frame thread's regeneration off the hp it empties.
        p.lastRegenTime = GameCanvas.lastFrameTime;
        p.takeDamage(p.hp + 9999, 0, p);
        assertTrue(e.waitUntil(() -> layer.findElement((short) 4) != null, 10000));
        assertEquals(1126, layer.findElement((short) 4).getSelectedIndex());
        e.tap(Emu.FIRE);
        e.frames(3);
        e.tap(Emu.SOFT_LEFT);
        assertEquals("1126 1129 1147", commands());
        assertEquals(0, p.hp);
        assertEquals(2, p.deathState);
        // The failed SMS must leave the potion stack as it was.
        assertEquals(potions, GameData.findBagItem(3).count);
        // Written back to 0, since the record outlives the test and shopOpensOnlyWithRecordR
        // expects the unset path first.
        setRecord("r", new byte[] {0});
    }

    @Test
    public void shopOpensOnlyWithRecordR() throws Exception {
        // With "r" at 0 the right soft key only runs 2105 and shows screen 7012, not the shop.
        e.tap(Emu.SOFT_RIGHT);
        assertEquals("2105", commands());
        assertEquals(7012, LevelPlay.top().screenId);
        layer.clearElements();
        out.reset();
        setRecord("r", new byte[] {1});
        int potions = GameData.findBagItem(3).count;
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(LevelPlay.top() instanceof ShopScreen);
        e.frames(2);
        // FIRE on the first item brings the confirmation screen 7099, owned by the shop.
        e.tap(Emu.FIRE);
        assertEquals(7099, LevelPlay.top().screenId);
        assertTrue(LevelPlay.top().owner instanceof ShopScreen);
        e.tap(Emu.SOFT_LEFT);
        assertEquals("2105 1136 1146 1147", commands());
        assertEquals(potions, GameData.findBagItem(3).count);
        setRecord("r", new byte[] {0});
    }
}

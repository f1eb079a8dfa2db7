package com.lanmera;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.DataReader;
import unnamed.GameData;
import unnamed.ScriptParser;

/** Every resource the start and the first chapter read loads through the readers, and the tables fit the code. */
public class DataTest {

    @Test
    public void everyResourceOfTheStartAndTheFirstChapterLoads() throws Exception {
        StartTest.toMenu(Emu.start("com.lanmera.MyMIDlet"), Emu.SOFT_LEFT); // the start runs the loaders
        for (String path : new String[] {"/lin.link", "/task.dat", "/oc.dat", "/mo.dat", "/ju.dat", "/diao.dat",
                "/skill.dat", "/ev.dat", "/d/1.map", "/d/2.map", "/d/3.map", "/s/701.bg", "/s/702.bg", "/s/703.bg",
                "/s/704.bg", "/s/705.bg", "/s/709.bg", "/s/711.bg"}) {
            assertNotNull(path, DataReader.readTable(path, -1));
        }
        for (String path : new String[] {"/uii.dat", "/headIndex.dat", "/indexString.dat", "/help.dat", "/str.dat",
                "/ui/conx.data"}) {
            assertTrue(path, DataReader.readLines(path).length > 0);
        }
        for (String path : new String[] {"/ui.dat", "/head.dat", "/uc/logo.dat"}) {
            Vector images = DataReader.readVector(path);
            for (int i = 0; i < images.size(); i++) {
                byte[] png = (byte[]) images.elementAt(i);
                assertNotNull(path + " " + i, Image.createImage(png, 0, png.length));
            }
        }
        for (String path : new String[] {"/f/1.png", "/test/ditujiemian.png", "/mo/1.png", "/mo/7.png"}) {
            assertNotNull(path, Image.createImage(path));
        }
        for (int id : new int[] {0, 1, 2, 50, 101, 105, 2001, 2002, 2003, 2004, 2005, 2010, 2011, 2012, 2013, 2028, 2029}) {
            assertNotNull("wml " + id, ScriptParser.parse("/mo/" + id + ".wml", true, true));
        }
        // The music the scenes play
        for (String path : new String[] {"/mu/1.mid", "/mu/2.mid", "/mu/12.wav", "/mu/19.wav"}) {
            assertNotNull(path, DataReader.class.getResourceAsStream(path));
        }
        // c1.dat: an id list and the data it names, one element each; preloadFile loads every one, the last too
        Vector c1 = DataReader.readVector("/c1.dat");
        assertEquals(DataReader.readLines((byte[]) c1.elementAt(0)).length + 1, c1.size());
        GameData.preloadFile("1", false); // throws when an image does not decode
        assertNotNull("the last id", GameData.getMapImage(3));

        // d.dat holds its 51 elements; element 16 is diao.dat itself, since the drop bands are built from it
        Vector d = DataReader.readVector("/d.dat");
        assertEquals(51, d.size());
        assertTrue(Arrays.deepEquals(DataReader.readTable("/diao.dat", -1), DataReader.readTable((byte[]) d.elementAt(16))));
        // Columns the code reads: event rows of exactly 28, skill rows of 55, item rows of 44, 58 ui slots
        for (short[] event : DataReader.readTable("/ju.dat", -1)) {
            assertEquals(28, event.length);
        }
        for (short[] skill : GameData.skillTable) {
            assertTrue(skill.length >= 55);
        }
        for (short[] item : GameData.itemTable) {
            assertTrue(item.length >= 44);
        }
        assertTrue(GameData.uiImages.length >= 58);
    }
}

package com.lanmera;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/** Job 17: the pause menu (ChoiceList 1) and the tabs of TabScreen 2234, driven by keys in a map. */
public class MenusTest {
    static Emu e;
    static ScreenStack layer;

    @BeforeClass
    public static void enterGame() throws Exception {
        e = LevelPlay.newGame(Emu.SOFT_RIGHT, null);
        layer = GameCanvas.getInstance().scene.layer;
    }

    @Before
    public void closeScreens() {
        layer.clearElements();
        e.frames(2);
    }

    /** Left soft key, then down n rows of the pause menu and fire: the tab of that row. */
    static TabScreen openTab(int row) {
        e.tap(Emu.SOFT_LEFT);
        assertEquals(1, LevelPlay.top().screenId);
        for (int i = 0; i < row; i++) {
            e.tap(Emu.DOWN);
        }
        e.tap(Emu.FIRE);
        e.frames(6);
        return (TabScreen) LevelPlay.top();
    }

    @Test
    public void pauseMenuTabsShowTheGame() throws Exception {
        GameData.pendingList.addElement(ProductInfo.create(1));
        TabScreen tabs = openTab(0);
        assertEquals(0, tabs.selectedTab);
        e.tap(Emu.RIGHT);
        assertSame(GameData.itemBag[0].elementAt(0), tabs.getSelection());
        e.tap(Emu.RIGHT);
        assertEquals(2, tabs.selectedTab);
        e.tap(Emu.RIGHT);
        assertEquals(1, ((ProductInfo) tabs.getSelection()).id);
        e.tap(Emu.FIRE);
        assertEquals(7012, LevelPlay.top().screenId);
        e.tap(Emu.SOFT_RIGHT);
        e.tap(Emu.RIGHT);
        assertSame(GameScreen.player.skills.elementAt(0), tabs.getSelection());
        e.tap(Emu.SOFT_RIGHT);
        assertEquals(1, LevelPlay.top().screenId);
        e.tap(Emu.SOFT_RIGHT);
        assertTrue(layer.isEmpty());
    }

    @Test
    public void potionFromBagHealsAndLowersCount() {
        Combatant p = GameScreen.player;
        ActiveBuff potion = GameData.findBagItem(3);
        int count = potion.count;
        p.hp = p.maxHp / 4;
        openTab(1);
        while (((TabScreen) LevelPlay.top()).getSelection() != potion) {
            e.tap(Emu.DOWN);
        }
        e.tap(Emu.FIRE);
        assertEquals(2, LevelPlay.top().screenId);
        e.tap(Emu.FIRE);
        e.frames(5);
        assertEquals(count - 1, potion.count);
        assertTrue(p.hp > p.maxHp / 4);
    }

    @Test
    public void discardRemovesItemAndItsQuickSlot() {
        ActiveBuff blue = GameData.findBagItem(4);
        assertSame(blue, GameData.activeBuffs[1]);
        openTab(1);
        while (((TabScreen) LevelPlay.top()).getSelection() != blue) {
            e.tap(Emu.DOWN);
        }
        e.tap(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertNull(GameData.findBagItem(4));
        assertNull(GameData.activeBuffs[1]);
        assertTrue(layer.isEmpty());
    }

    @Test
    public void trainingSpendsStonesAndRaisesAttribute() throws Exception {
        java.util.Arrays.fill(GameData.buffValues, (short) 0);
        GameData.addBagItem(8, 0);
        GameData.addBagItem(8, 0);
        openTab(2);
        e.tap(Emu.DOWN, Emu.FIRE);
        assertEquals(3, LevelPlay.top().screenId);
        e.tap(Emu.FIRE);
        assertEquals(2, GameData.buffValues[1]);
        assertNull(GameData.findBagItem(8));
        assertEquals(7012, LevelPlay.top().screenId);
        // the first training, however many stones it spends, runs the first-training dialog 62
        assertEquals(62, ((LevelScene) dialogs().lastElement()).dialogId);
        dialogs().removeAllElements();
    }

    @Test
    public void trainingStopsAtTheCap() throws Exception {
        GameData.buffValues[3] = 98;
        for (int i = 0; i < 3; i++) {
            GameData.addBagItem(10, 0);
        }
        openTab(2);
        e.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE);
        assertEquals(99, GameData.buffValues[3]);
        assertEquals(2, GameData.findBagItem(10).count);
        // at 99 a stone is not spent: the attribute-at-maximum dialog 68 runs instead
        layer.clearElements();
        openTab(2);
        e.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE);
        assertEquals(2, GameData.findBagItem(10).count);
        assertEquals(68, ((LevelScene) dialogs().lastElement()).dialogId);
        dialogs().removeAllElements();
    }

    /** A paged choice list: left and right stay on the page shown. A notice (7020) closes after its four seconds. */
    @Test
    public void pagedChoicesStayOnTheirPageAndANoticeCloses() {
        String[] labels = new String[120];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "Choice " + i;
        }
        layer.pushDialog(labels, "Pick one", new short[] {0, 0});
        DialogPanel list = (DialogPanel) LevelPlay.top();
        e.tap(Emu.UP); // up from the top: the last page, on the last item
        assertEquals(119, list.getSelectedIndex());
        e.tap(Emu.RIGHT); // past the last item shown: the page's first
        assertTrue(list.getSelectedIndex() < 119);
        assertEquals(labels[list.getSelectedIndex()], list.getSelection());
        e.tap(Emu.LEFT);
        assertEquals(119, list.getSelectedIndex());
        layer.clearElements();
        DialogPanel notice = new DialogPanel("Saved", (short) 7020, (byte) 0);
        layer.push(notice);
        assertTrue(e.waitUntil(() -> notice.finished, 6000));
    }

    /**
     * Tags in a dialog's typewriter text (PagedTextBox, as LevelScene's panels): an icon takes one
     * character after it, a face past 12 draws, and the text between two tags ends at the next tag.
     */
    @Test
    public void taggedTextKeepsItsCharactersAndPlaces() throws Exception {
        PagedTextBox box = new PagedTextBox();
        box.screenMode = 7000;
        box.drawMode = 2;
        box.layoutText("\u0003\u0020abc", (byte) 3, 0, 0, 600, -1);
        assertEquals("abc", box.lines.elementAt(0));

        ByteArrayOutputStream face = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB), "png", face);
        GameData.resourceMap.put("/face/20.png", face.toByteArray());
        Image image = Image.createImage(600, 40);
        Graphics g = image.getGraphics();
        box.layoutText("\u0002\u0000\u0014abc", (byte) 3, 0, 0, 600, -1);
        for (int i = 0; i < 6; i++) {
            box.paint(g);
        }

        box.layoutText("\u0001\u0011abcd\u0001\u0011ef\u0003\u0020gh", (byte) 3, 0, 0, 600, -1);
        box.revealCount = -1;
        g.setClip(0, 0, 600, 40);
        g.setColor(0);
        g.fillRect(0, 0, 600, 40);
        for (int i = 0; i < 12; i++) {
            box.paint(g);
        }
        int gap = 0;
        for (char c : "abcdef".toCharArray()) {
            gap += FontSettings.font.charWidth(c);
        }
        int[] icon = new int[20 * FontSettings.lineHeight];
        image.getRGB(icon, 0, 20, gap, 0, 20, FontSettings.lineHeight);
        for (int p : icon) {
            assertEquals("the icon's place is free", 0, p & 0xFFFFFF);
        }
        image.getRGB(icon, 0, 20, gap + 20, 0, 20, FontSettings.lineHeight);
        assertTrue("the text after the icon shows", Arrays.stream(icon).anyMatch(p -> (p & 0xFFFFFF) != 0));
    }

    static java.util.Vector dialogs() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("dialogs");
        f.setAccessible(true);
        return (java.util.Vector) f.get(GameCanvas.getInstance().scene);
    }
}

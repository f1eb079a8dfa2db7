/*
 * Holds the game's shared static state: data tables, bag items and caches of images, parsed
 * scripts and background tables. loadAllResources fills most tables, in a fixed order, from the
 * packed /d.dat archive and from a few standalone files, and loadUiImages fills the UI and head
 * images. Lookups then read these tables, mostly by a 1-based id at row id-1 or by a linear search
 * on column 0. applyCharStats turns monster, growth and category rows into a Combatant's stats.
 * The bag is a single Vector of ActiveBuff entries whose items 3 and 4 are mirrored into
 * activeBuffs. Many accessors index tables without null checks, so they assume the loaders have
 * already run.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// 游戏数据寄存类。
public final class GameData {

    /**
     * Set by loadCharData: true only when cha.dat was read and its header parsed without any
     * exception.
     */
    public static boolean charDataLoaded = false;
    public static String[] uiTexts = null;

    /**
     * Filled from d.dat element 21, then replaced by /str.dat in loadAllResources. getInfoText
     * loads /ui/conx.data only if this is still null.
     */
    private static String[] textTable = null; //str
    public static String[] names = null;

    /**
     * One entry in phase 1, holding /f/1.png; null in other phases.
     */
    public static CachedImage[] extraImages = null;
    /**
     * Six rows of two, of which only rows 0 and 3 are filled (sprites 35 to 38), and only in phase
     * 1; the other rows stay null.
     */
    public static CachedImage[][] numberImages = null;
    /**
     * Filled in phase 1 from sprites 31 to 34, two rows of two.
     */
    public static CachedImage[][] critNumberImages = null;
    /**
     * Fourteen slots. Slots 1 and 2 are opened in every phase and the rest only in phase 1, so
     * callers in other phases find null there. Slot numbers do not follow file numbers, for
     * example slot 4 is /mu/10.mid.
     */
    public static InputStream[] musicStreams = null;
    /**
     * Maps a resource path to the bytes read from a packed archive. loadUiImages puts each entry
     * just before FontSettings.openImage on the same path and removes it right after;
     * loadLogoImages leaves its entries in place, and releaseImages removes them.
     */
    public static Hashtable resourceMap = new Hashtable();
    /**
     * 1150 slots indexed by image id, written by loadImage and by preloadFile for 'p' ids, and
     * cleared by releaseImages and clearPending.
     */
    public static CachedImage[] imageCache;
    /**
     * Sized by the line count of /uii.dat and indexed by the number in each path, so every such
     * number must be below that count. loadSprite also stores its results here by link id.
     */
    public static CachedImage[] uiImages;
    /**
     * Created on the first getImage call; holds one tinted image per link row id.
     */
    private static ObjectCache imageByIdCache;
    /**
     * Parsed scripts keyed by script id after level remapping, filled by getScript and preloadFile
     * and emptied by clearPending.
     */
    private static ObjectCache wmlCache = new ObjectCache();
    /**
     * Background tables keyed by map id, filled by getBgTable.
     */
    private static ObjectCache bgCache = new ObjectCache();
    public static short[][] extraTable;
    /**
     * 1300 slots, filled only by preloadFile for ids starting with 'm' and cleared by
     * clearPending.
     */
    private static CachedImage[] mapImages;
    /**
     * One slot longer than the line count of /headIndex.dat, so head ids may run from 0 up to that
     * count.
     */
    public static CachedImage[] headImages;
    public static Vector pendingList;
    public static Vector[] itemBag;
    public static Vector shapeList;
    public static Vector groupTable;
    /**
     * Row id-1 for item id; createItemState reads columns 3, 4, 6, 7 and 9.
     */
    public static short[][] itemTable;
    /**
     * Loaded once from /lin.link. Rows are indexed by sprite or image id: columns 0 to 3 give a
     * rectangle or a colour and size, column 4 the link id (-1 for none), and the low byte of
     * column 5 an alpha.
     */
    public static short[][] linkTable;
    /**
     * The four bgTable fields keep the tables of maps 4500, 4501, 503 and 504; getBgTable checks
     * them before bgCache.
     */
    private static short[][] bgTable4500;
    private static short[][] bgTable4501;
    private static short[][] bgTable503;
    private static short[][] bgTable504;
    public static short[][] skillTable;
    public static short[][] stepTable;
    public static short[][] miscTable;
    private static short[][] comboTable;
    /**
     * Tables 0 to 4 come from d.dat elements 0 to 4, and table 5 from element 50. getFrameData
     * reads row index-1.
     */
    private static short[][][] layerTables; //d.dat 6 张表
    /**
     * Read from d.dat element 10, then replaced by /mo.dat. Rows come in the blocks that
     * applyCharStats describes.
     */
    private static short[][] monsterTable; // mo
    public static short[][] diaoTable; //diao
    /**
     * Running sums built by buildOffsets from diaoTable, with the same row shapes.
     */
    public static short[][] diaoOffsets;
    public static short[][] mapConfig;
    public static short[][] chapterMaps;
    public static short[][] taskTable; //task
    private static short[][] dialogTable;
    public static short[][] evTable; //ev
    /**
     * For ids in the level range, column 1 holds the id to use instead, at row id-101.
     */
    public static short[][] levelRemap;
    private static short[][] attrTable;
    /**
     * Two empty rows at start; isInIdSet searches only row 1.
     */
    public static short[][] idSet = new short[2][0];
    private static short[][] eventTable;
    private static short[][] eventLists;
    public static short[][] ruleTable;
    public static short[][] summonGroups;
    public static short[][] effectInfo;
    private static short[][] ocTable;
    private static short[][] portraitTable;
    private static short[][] templateSkillTable;
    private static short[][] categorySkillTable;
    private static short[][] skillRangeTable;
    public static short[][] auraFrames;
    public static short[][] effectOffsets;
    /**
     * releaseImages picks one of these image-id groups by the id range of its argument.
     */
    public static short[][] lowIdImageGroups;
    /**
     * Groups for ids 1000 and 1001 in releaseImages, whose images live under /uc/. Row 1 lists the
     * same ids that loadLogoImages uses for its paths, starting at 1104.
     */
    public static short[][] ucImageGroups = {
            {1101, 1102, 1103, 1120, 1121, 1122, 1123, 1124, 1125},
            {1104, 1105, 1106, 1107, 1108, 1109, 1110, 1111, 1112, 1113, 1114}};
    public static short[][] extIdImageGroups;
    public static short[][] midIdImageGroups;
    public static short[][] highIdImageGroups;
    /**
     * Indexed by unit.category itself, not category-1. Its columns line up with the ocTable
     * columns that applyCharStats reads.
     */
    private static short[][] statDeltaTable;
    /**
     * Built by packBytes: the first two bytes of a row hold its 16-bit id, high byte first, and
     * findCodeRow matches on them.
     */
    private static byte[][] codeTable;
    /**
     * Four percentages that applyBuff case 4 applies in order: damage, power, hp and crit.
     * loadAllResources allocates them as zeros.
     */
    public static short[] buffValues;
    /**
     * Slot 0 mirrors bag item 3 and slot 1 bag item 4. refreshBuffs stores the bag's own objects
     * here, so a change through a slot also changes the bag entry.
     */
    public static ActiveBuff[] activeBuffs = new ActiveBuff[2];
    public static String[] menuTexts;
    /**
     * String[] id lists kept by preloadFile when isList is true; clearPending walks them but does
     * not empty this Vector.
     */
    public static Vector loadedIdGroups = new Vector();
    /**
     * One String[] per non-null sub-file of d.dat element 44, in archive order; getMenuItems reads
     * it by position.
     */
    private static Vector commandList;
    /**
     * Ten rows of {x, y, x2, y2}, filled from the screen size in loadAllResources; -1 marks an
     * unused pair.
     */
    public static short[][] layoutTable = new short[10][4];
    public static short[][] offsetTable = new short[(7)][2];
    public static short selectedIndex = 0;
    public static DeviceInfo deviceInfo = null;
    /**
     * The two soft-key labels.
     */
    public static String[] softKeyLabels = new String[]{"确定", "返回"};
    public static short[][] preloadGroups;
    /** Hero start data (d.dat element 8): [0][36] is the bag mode of the start items. */
    public static short[][] heroData;
    /**
     * Script-writable table (d.dat element 38): row 0 holds the hero's animation ids (events 92,
     * 93), event 98 writes any row, and FrameInfo.getValue reads area-effect columns 5..8 by id.
     */
    public static short[][] playerAnimations;

    static {
        // Only imageCache, mapImages and pendingList get new objects here. Every other line sets
        // the null the field already holds.
        imageCache = new CachedImage[1150];
        uiImages = null;
        mapImages = new CachedImage[1300];
        pendingList = new Vector();
        groupTable = null;
        itemTable = null;
        linkTable = null;
        skillTable = null;
        stepTable = null;
        miscTable = null;
        comboTable = null;
        layerTables = null;
        monsterTable = null;
        diaoTable = null;
        diaoOffsets = null;
        mapConfig = null;
        chapterMaps = null;
        taskTable = null;
        dialogTable = null;
        evTable = null;
        levelRemap = null;
        attrTable = null;
        eventTable = null;
        eventLists = null;
        ocTable = null;
        portraitTable = null;
        templateSkillTable = null;
        categorySkillTable = null;
        skillRangeTable = null;
        ruleTable = null;
        preloadGroups = null;
        summonGroups = null;
        effectInfo = null;
        auraFrames = null;
        effectOffsets = null;
        statDeltaTable = null;
        codeTable = null;
    }

    /**
     * Index is 1-based, so getFrameData(3, 0) returns layerTables[0][2]. applyCharStats passes a
     * level as index and a tier as layer.
     */
    public static short[] getFrameData(int index, int layer) {
        return layerTables[layer][index - 1];
    }

    /**
     * Event ids are 1-based. Only the upper bound is checked, so an id past the table end gives
     * null.
     */
    public static short[] getEvent(int eventId) {
        if ((eventId - 1) < eventTable.length) {
            return eventTable[eventId - 1];
        }
        return null;
    }

    /**
     * Both bounds are checked: a listId of 0 or less, or past the end, gives null; otherwise row
     * listId-1 is returned.
     */
    public static short[] getEventList(int listId) {
        if ((listId <= 0) || ((listId - 1) >= eventLists.length)) {
            return null;
        }
        return eventLists[listId - 1];
    }

    public GameData() {
    }

    /**
     * 读取cha.dat
     */
    public static void loadCharData() {
        // The buffer is sized from available() and filled by a single read. charDataLoaded becomes
        // true before parsing, and the catch sets it back to false if the parse fails.
        try {
            InputStream in = GameData.class.getResourceAsStream("/cha.dat");
            int size = in.available();
            byte[] inputBytes = new byte[size];
            in.read(inputBytes);
            in.close();
            charDataLoaded = true;

            FontSettings.header = new ResourceHeader();
            FontSettings.header.parse(inputBytes);
            // counter is one past the header's flagB and prevCounter one below counter, so a flagB
            // of 4 gives 5 and 4.
            FontSettings.counter = (byte) (FontSettings.header.flagB + 1);
            FontSettings.prevCounter = FontSettings.counter - 1;
        } catch (Exception e) {
            // This also covers a missing /cha.dat, since the null stream fails at available().
            charDataLoaded = false;
        }
    }

    /**
     * Linear search of row 1 only; row 0 is not consulted.
     */
    public static boolean isInIdSet(int targetId) {
        for (int i = 0; i < idSet[1].length; i++) {
            if (idSet[1][i] == targetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry i is stored under /uc/(i+1104).png, so the first entry becomes /uc/1104.png. Entries
     * stored before an exception stay in resourceMap.
     */
    public static void loadLogoImages() {
        try {
            Vector logoImages = DataReader.readVector("/uc/logo.dat");
            for (int i = 0; i < logoImages.size(); i++) {
                resourceMap.put(new StringBuffer().append("/uc/").append(i + 1104).append(".png").toString(), logoImages.elementAt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the link table first so that loadSprite can use it afterwards. Lines of /uii.dat pair
     * with the entries of /ui.dat by position, and each path's number chooses the slot.
     */
    public static void loadUiImages() {
        try {
            int i;
            loadLinkTable();
            String[] uiImgIndex = DataReader.readLines("/uii.dat");
            Vector imageData = DataReader.readVector("/ui.dat");
            uiImages = new CachedImage[uiImgIndex.length];
            for (i = 0; i < uiImgIndex.length; i++) {
                resourceMap.put(uiImgIndex[i], imageData.elementAt(i));
                CachedImage image = new CachedImage();
                image.image = FontSettings.openImage(uiImgIndex[i]);
                image.refCount = 1;
                // parseImageId turns "/ui/7.png" into 7, so the image lands in uiImages[7]
                // whatever its line position.
                uiImages[parseImageId(uiImgIndex[i])] = image;
                resourceMap.remove(uiImgIndex[i]);
            }
            // The head images are loaded with the same steps from /headIndex.dat and /head.dat. An
            // exception stops the loop and is printed, leaving the images loaded so far in place.
            uiImgIndex = DataReader.readLines("/headIndex.dat");
            imageData = DataReader.readVector("/head.dat");
            headImages = new CachedImage[uiImgIndex.length + 1];
            for (i = 0; i < uiImgIndex.length; i++) {
                resourceMap.put(uiImgIndex[i], imageData.elementAt(i));
                CachedImage image = new CachedImage();
                image.image = FontSettings.openImage(uiImgIndex[i]);
                image.refCount = 1;
                headImages[parseImageId(uiImgIndex[i])] = image;
                resourceMap.remove(uiImgIndex[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the first character, then keeps the text between the first '/' and ".png".
     * "/ui/12.png" becomes "ui/12.png" and then "12". A path with one more folder, such as
     * "/a/b/3.png", leaves "b/3", and parseInt throws NumberFormatException.
     */
    private static int parseImageId(String path) {
        String idText = path.substring(1);
        idText = idText.substring(idText.indexOf("/") + 1, idText.indexOf(".png"));
        return Integer.parseInt(idText);
    }

    /**
     * Index is 1-based into layer 0. An index past the table end returns the fixed value
     * 100000000.
     */
    public static int getPackedStat(int index) {
        int packed;
        if (index > GameData.layerTables[0].length) {
            return 100000000;
        }
        // When column 10 is not negative, column 9 forms the high 16 bits: columns 2 and 300 give
        // (2<<16)+300 = 131372.
        if (GameData.layerTables[0][index - 1][10] >= 0) {
            packed = (GameData.layerTables[0][index - 1][9] << 16) + GameData.layerTables[0][index - 1][10];
            return packed;
        }
        // A negative column 10 ignores column 9: -5 gives 65536-5 = 65531.
        packed = 0x00010000 + GameData.layerTables[0][index - 1][10];
        return packed;
    }

    /**
     * Builds a fresh bag entry with count 1 from itemTable row id-1. maxValue starts equal to
     * value and baseAmount equal to amount, so restoreBuffs can later refill value from maxValue.
     */
    public static ActiveBuff createItemState(int id) {
        ActiveBuff itemData = new ActiveBuff();
        itemData.id = id;
        itemData.count = 1;
        itemData.iconId = itemTable[id - 1][3];
        itemData.value = itemTable[id - 1][4];
        itemData.maxValue = itemData.value;
        itemData.period = itemTable[id - 1][6];
        itemData.duration = itemTable[id - 1][7];
        itemData.amount = itemTable[id - 1][9];
        itemData.baseAmount = itemData.amount;
        return itemData;
    }

    /**
     * Chooses an image-id group by range: below 100 lowIdImageGroups[index], 150 gives
     * midIdImageGroups[49], 700 gives highIdImageGroups[99], 1001 gives ucImageGroups[1] under
     * /uc/, and 2005 gives extIdImageGroups[5] under /mo/.
     */
    public static void releaseImages(int index) {
        short[] imageIds = null;
        String folder = "/mo/";
        if (index < 1000) {
            if (index < 100) {
                imageIds = GameData.lowIdImageGroups[index];
            } else if (index < 600) {
                imageIds = GameData.midIdImageGroups[index - 101];
            } else {
                imageIds = GameData.highIdImageGroups[index - 601];
            }
        } else if (index >= 2000) {
            imageIds = GameData.extIdImageGroups[index % 1000];
        } else {
            folder = "/uc/";
            imageIds = GameData.ucImageGroups[index - 1000];
        }
        // Only slots that hold an image are emptied, and only for those is the matching path
        // removed from resourceMap.
        if (imageIds != null) {
            int i = 0;
            while (i < imageIds.length) {
                CachedImage cached = imageCache[imageIds[i]];
                if (cached != null) {
                    imageCache[imageIds[i]] = null;
                    resourceMap.remove(new StringBuffer().append(folder).append(imageIds[i]).append(".png").toString());
                }
                i++;
            }
        }
    }

    /**
     * Returns the cached entry for the slot if there is one; otherwise it loads /uc/ or /mo/ by
     * group id and caches the result.
     */
    public static CachedImage loadImage(short imgId, short groupId, int id) {
        CachedImage image;
        String scaledPath;
        int cacheIndex = imgId;
        if (id > 0) {
            cacheIndex = (((id + 100) * 100000) + imgId);
        }
        CachedImage cached = imageCache[cacheIndex];
        boolean created = false;
        if (cached == null) {
            if (cached == null) {
                cached = new CachedImage();
                cached.refCount = 1;
                created = true;
            }
            try {
                // For group ids of 1000 or more the entry is cached even when the image failed to
                // load, so later calls get an entry with a null image and do not retry.
                if (groupId >= 1000) {
                    String folder;
                    if (groupId < 2000) {
                        folder = "/uc/";
                    } else {
                        folder = "/mo/";
                    }
                    scaledPath = new StringBuffer().append(folder).append(imgId).append(".png").toString();
                    cached.image = GameData.loadImageSafe(scaledPath);
                    imageCache[cacheIndex] = cached;
                    image = cached;
                } else {
                    scaledPath = new StringBuffer().append("/mo/").append(imgId).append(".png").toString();
                    cached.image = GameData.loadImageSafe(scaledPath);
                    // For lower group ids, a failed load returns null and leaves the slot empty,
                    // so the next call tries the file again.
                    if ((cached.image == null) && (!cached.loadFailed)) {
                        cached.loadFailed = true;
                        return null;
                    }
                    if (created) {
                        imageCache[cacheIndex] = cached;
                        image = cached;
                    } else {
                        image = cached;
                    }
                }
            } catch (Exception e) {
                // On an exception the new entry is returned but not stored in the cache.
                e.printStackTrace();
                image = cached;
            }
        } else {
            image = cached;
        }
        return image;
    }

    /**
     * showMsg is the item id. With bagIndex 1 a new entry is appended with no stacking and
     * refreshBuffs is skipped. Otherwise a matching entry's count is raised, or a new one is
     * appended, and the quick slots are refreshed. For example, adding id 3 twice with bagIndex 0
     * gives one entry of count 2, which activeBuffs[0] then points to.
     */
    public static void addBagItem(int showMsg, int bagIndex) {
        int curItems = -1;
        if (GameData.itemBag == null) {
            GameData.itemBag = new Vector[1];
            GameData.itemBag[0] = new Vector();
        }
        if (bagIndex == 1) {
            GameData.itemBag[0].addElement(createItemState(showMsg));
            return;
        }
        ActiveBuff item = null;
        for (int i = 0; i < GameData.itemBag[0].size(); i++) {
            item = (ActiveBuff) GameData.itemBag[0].elementAt(i);
            if (item.id == showMsg) {
                item.count++;
                curItems = i;
                break;
            }
        }
        if (curItems == -1) {
            GameData.itemBag[0].addElement(createItemState(showMsg));
        }
        refreshBuffs();
    }

    /**
     * Empties the bag and both quick slots, for a new hero.
     */
    public static void resetInventory() {
        // addBagItem rebuilds the bag Vector on its next call, and hasBagItem and findBagItem
        // treat the null as empty.
        GameData.itemBag = null;
        GameData.activeBuffs[0] = null;
        GameData.activeBuffs[1] = null;
    }

    /**
     * Keeps a purchase: the running game, bag included, goes into its save slot at once.
     */
    public static void saveAll() {
        // The cast needs the canvas's current scene to be a GameScreen; any other scene throws
        // ClassCastException.
        SceneLoader.save((GameScreen) GameCanvas.getInstance().scene, GameScreen.saveSlot);
    }

    /**
     * Refreshes the slot links first, so the refill reaches the bag entries themselves. A slot
     * whose item is gone keeps its old object and is refilled as well.
     */
    public static void restoreBuffs() {
        refreshBuffs();
        if (GameData.activeBuffs[0] != null) {
            GameData.activeBuffs[0].value = GameData.activeBuffs[0].maxValue;
        }
        if (GameData.activeBuffs[1] != null) {
            GameData.activeBuffs[1].value = GameData.activeBuffs[1].maxValue;
        }
    }

    /**
     * A slot is only replaced, never cleared: if item 3 or 4 has left the bag, the slot keeps the
     * object it held before.
     */
    public static void refreshBuffs() {
        if (hasBagItem(3)) {
            GameData.activeBuffs[0] = findBagItem(3);
        }
        if (hasBagItem(4)) {
            GameData.activeBuffs[1] = findBagItem(4);
        }
    }

    /**
     * Two paths end in recalcStats. For a monster, the row is found in monsterTable, its growth
     * row is read from layerTables by tier and level, and each growth value is scaled by the
     * matching ocTable column of the unit's category; skills come from the category's skill list.
     * The player instead copies layer 0 at its level unscaled. A monster with no matching row is
     * returned unchanged and without recalcStats.
     */
    public static Combatant applyCharStats(Combatant unit) {
        if (unit != GameScreen.player) {
            int mapId = unit.mapId;
            int typeId = unit.id;
            int rowIndex = -1;

            // monsterTable is grouped into blocks: a header row whose id is below 1000, followed
            // by variant rows with ids of 1000 or more. The header is matched on unit.mapId.
            // The variant is then searched only inside that block.
            for (int i = 0; i < GameData.monsterTable.length; i++) {
                if (GameData.monsterTable[i][0] == mapId) {
                    rowIndex = i;
                    break;
                }
            }

            short[] statsRow = null;
            if (rowIndex != -1) {
                for (int i = rowIndex + 1; i < GameData.monsterTable.length; i++) {
                    // An id below 1000 starts the next block, so the search for id stops
                    // there.
                    if (GameData.monsterTable[i][0] < 1000) {
                        break;
                    }
                    if (GameData.monsterTable[i][0] == typeId) {
                        statsRow = GameData.monsterTable[i];
                        break;
                    }
                }
            }

            if (statsRow == null) {
                return unit;
            }

            // statsRow columns: 1 level, 2 tier (the layer), 3 category, 4 template, 5 portrait
            // row, 6 effect index, 7 cooldown, and 8 to 12 small byte fields.
            unit.effectIndex = statsRow[6];
            unit.cooldown = statsRow[7];

            short[] growthRow = getFrameData(statsRow[1], statsRow[2]);
            unit.templateId = statsRow[4];
            unit.category = (byte) statsRow[3];
            unit.phase = (byte) statsRow[8];
            unit.tier = (byte) statsRow[2];
            unit.level = (byte) statsRow[1];
            unit.aimMode = (byte) statsRow[9];
            unit.hitRate = (byte) statsRow[10];
            unit.contactEventId = (byte) statsRow[11];
            unit.hasSpecial = (byte) statsRow[12];

            // The category row is the first ocTable row whose column 0 equals the unit's category.
            short[] categoryRow = null;
            for (int i = 0; i < GameData.ocTable.length; i++) {
                if (GameData.ocTable[i][0] == unit.category) {
                    categoryRow = GameData.ocTable[i];
                    break;
                }
            }

            unit.minDamage = scaleValue(growthRow[2], categoryRow[3]);
            unit.setStat(0, unit.minDamage);
            unit.maxDamage = scaleValue(growthRow[3], categoryRow[4]);
            unit.setStat(1, unit.maxDamage);
            // Growth columns 4 and 5 form one 32-bit value before scaling: 1 and 500 give
            // 65536+500 = 66036.
            unit.maxHp = scaleValue(((growthRow[4] & 0xFFFF) << 16) + (growthRow[5] & 0xFFFF), categoryRow[6]);
            unit.maxMp = scaleValue(growthRow[6], categoryRow[8]);
            unit.power = scaleValue(growthRow[7], categoryRow[9]);
            unit.setStat(2, unit.power);
            unit.moveStep = (short) scaleValue(growthRow[8], categoryRow[10]);
            unit.setStat(11, unit.moveStep);
            unit.stepRamp = (short) scaleValue(growthRow[9], categoryRow[11]);
            unit.setStat(12, unit.stepRamp);
            // Additive, not scaled: growth 3 and category 5 give 3*10+5 = 35.
            unit.moveDelay = (short) ((growthRow[10] * 10) + categoryRow[12]);
            unit.critRate = (byte) scaleValue(growthRow[11], categoryRow[13]);
            unit.setStat(10, unit.critRate);
            unit.attackSpeeds[0] = (byte) scaleValue(growthRow[15], categoryRow[17]);
            unit.attackSpeeds[1] = (byte) scaleValue(growthRow[17], categoryRow[19]);
            unit.attackSpeeds[2] = (byte) scaleValue(growthRow[19], categoryRow[21]);
            unit.attackSpeeds[3] = (byte) scaleValue(growthRow[22], categoryRow[24]);
            unit.buffs[0] = (short) scaleValue(growthRow[16], categoryRow[18]);
            unit.buffs[1] = (short) scaleValue(growthRow[18], categoryRow[20]);
            unit.buffs[2] = (short) scaleValue(growthRow[20], categoryRow[22]);
            unit.buffs[3] = (short) scaleValue(growthRow[21], categoryRow[23]);
            unit.setStat(13, unit.attackSpeeds[0]);
            unit.bonusMp = (short) scaleValue(growthRow[24], categoryRow[27]);
            unit.bonusAtk = (short) scaleValue(growthRow[25], categoryRow[28]);
            unit.bonusDef = (short) scaleValue(growthRow[26], categoryRow[29]);
            unit.portrait = GameData.portraitTable[statsRow[5]];
            unit.team = (byte) growthRow[23];
            unit.bonusHp = (short) scaleValue(growthRow[27], categoryRow[30]);
            // Additive like moveDelay.
            unit.bonusStat = (short) (growthRow[29] + categoryRow[32]);
            unit.exp = scaleValue(growthRow[30], categoryRow[33]);
            // Only an upper cap at 100 applies, before the value is cast to a byte.
            int elementValue = growthRow[31] + categoryRow[34];
            if (elementValue > 100) {
                elementValue = 100;
            }
            unit.element = (byte) elementValue;
            unit.setStat(20, unit.element);

            short skillTemplateId = unit.templateId;
            short[] skillRow = null;
            for (int i = 0; i < GameData.templateSkillTable.length; i++) {
                if (GameData.templateSkillTable[i][0] == skillTemplateId) {
                    skillRow = GameData.templateSkillTable[i];
                    break;
                }
            }
            // The row of templateSkillTable whose column 0 equals the template id, or null if
            // there is none.
            unit.pendingSpecial = skillRow;

            short categoryIndex = unit.category;
            // The category is 1-based here, unlike statDeltaTable. A -1 entry in the list is
            // skipped.
            short[] skillIds = GameData.categorySkillTable[categoryIndex - 1];
            unit.skills = new Vector(skillIds.length);

            for (int i = 0; i < skillIds.length; i++) {
                if (skillIds[i] == -1) {
                    continue;
                }

                short skillId = skillIds[i];
                // skillRangeTable column 0 gives the first skillTable row of a skill, and the next
                // skill's column 0 gives its end. For the last two skill ids the end is the table
                // length; with 5 rows, skills 4 and 5 both run to the end.
                short minIndex = GameData.skillRangeTable[skillId - 1][0];
                int maxIndex = GameData.skillTable.length;

                if ((skillId - 1) < GameData.skillRangeTable.length - 2) {
                    maxIndex = GameData.skillRangeTable[skillId][0];
                }

                // The loop stops at the first row whose required level in column 6 exceeds the
                // unit's level, so rows within a range must be ordered by that level. A skill's id
                // is column 0 minus 1.
                for (int j = minIndex; j < maxIndex && unit.level >= GameData.skillTable[j][6]; j++) {
                    SkillState skillState = createSkill(GameData.skillTable[j][0] - 1);
                    // chargeTicks is read as field 13 of the new skill through
                    // SkillState.getShort.
                    skillState.chargeTicks = SkillState.getShort(skillState.id, (byte) 13);
                    unit.skills.addElement(skillState);
                }
            }
        } else {
            // The player row is layer 0 at the player's level, and its values are copied without
            // scaling. initHeroDefaults adds the five starting skills only if the player has none
            // yet.
            short[] playerRow = getFrameData(GameScreen.player.level, 0);
            unit.minDamage = playerRow[2];
            unit.setStat(0, unit.minDamage);
            unit.maxDamage = playerRow[3];
            unit.setStat(1, unit.maxDamage);
            unit.power = playerRow[4];
            unit.setStat(2, unit.power);
            unit.critRate = playerRow[5];
            unit.setStat(10, unit.critRate);
            unit.maxHp = playerRow[6];
            unit.maxMp = playerRow[7];
            unit.skillChance = (byte) playerRow[18];
            unit.setStat(21, unit.skillChance);
            unit.lockTime = playerRow[12];
            unit.actionCount = playerRow[13];
            unit.moveStep = playerRow[14];
            unit.setStat(11, unit.moveStep);
            unit.maxStep = playerRow[15];
            unit.setStat(13, unit.maxStep);
            unit.stepRamp = playerRow[16];
            unit.setStat(12, unit.stepRamp);
            unit.element = (byte) playerRow[17];
            unit.setStat(20, unit.element);
            unit.effectIndex = 58;
            unit.portrait = GameData.portraitTable[0];
            initHeroDefaults();
        }
        // Runs on both paths, after every field above has been set.
        unit.recalcStats();
        return unit;
    }

    /**
     * With fullUpdate false, only the fields that also go through setStat are skipped: damage,
     * moveStep, critRate and attackSpeeds[0]. moveDelay and bonusStat are additive, and everything
     * else is multiplied through scaleValue. Calling this twice compounds the changes.
     */
    public static Combatant applyStatDelta(Combatant unit, boolean fullUpdate) {
        if (fullUpdate) {
            // The row is statDeltaTable[category], and its column numbers match the ocTable
            // columns read in applyCharStats. Column 34, used there for element, is not applied
            // here.
            unit.minDamage = scaleValue(unit.minDamage, GameData.statDeltaTable[unit.category][3]);
            unit.setStat(0, unit.minDamage);
            unit.maxDamage = scaleValue(unit.maxDamage, GameData.statDeltaTable[unit.category][4]);
            unit.setStat(1, unit.maxDamage);
        }
        unit.maxHp = scaleValue(unit.maxHp, GameData.statDeltaTable[unit.category][6]);
        unit.maxMp = scaleValue(unit.maxMp, GameData.statDeltaTable[unit.category][8]);
        unit.power = scaleValue(unit.power, GameData.statDeltaTable[unit.category][9]);
        if (fullUpdate) {
            unit.moveStep = (short) scaleValue(unit.moveStep, GameData.statDeltaTable[unit.category][10]);
            unit.setStat(11, unit.moveStep);
        }
        unit.stepRamp = (short) scaleValue(unit.stepRamp, GameData.statDeltaTable[unit.category][11]);
        // Additive: a moveDelay of 35 and a column value of -5 give 30.
        unit.moveDelay += GameData.statDeltaTable[unit.category][12];
        if (fullUpdate) {
            unit.critRate = (byte) scaleValue(unit.critRate, GameData.statDeltaTable[unit.category][13]);
            unit.setStat(10, unit.critRate);
            unit.attackSpeeds[0] = (byte) scaleValue(unit.attackSpeeds[0], GameData.statDeltaTable[unit.category][17]);
            unit.setStat(13, unit.attackSpeeds[0]);
        }
        unit.attackSpeeds[1] = (byte) scaleValue(unit.attackSpeeds[1], GameData.statDeltaTable[unit.category][19]);
        unit.attackSpeeds[2] = (byte) scaleValue(unit.attackSpeeds[2], GameData.statDeltaTable[unit.category][21]);
        unit.attackSpeeds[3] = (byte) scaleValue(unit.attackSpeeds[3], GameData.statDeltaTable[unit.category][24]);
        unit.buffs[0] = (short) scaleValue(unit.buffs[0], GameData.statDeltaTable[unit.category][18]);
        unit.buffs[1] = (short) scaleValue(unit.buffs[1], GameData.statDeltaTable[unit.category][20]);
        unit.buffs[2] = (short) scaleValue(unit.buffs[2], GameData.statDeltaTable[unit.category][22]);
        unit.buffs[3] = (short) scaleValue(unit.buffs[3], GameData.statDeltaTable[unit.category][23]);
        unit.bonusMp = (short) scaleValue(unit.bonusMp, GameData.statDeltaTable[unit.category][27]);
        unit.bonusAtk = (short) scaleValue(unit.bonusAtk, GameData.statDeltaTable[unit.category][28]);
        unit.bonusDef = (short) scaleValue(unit.bonusDef, GameData.statDeltaTable[unit.category][29]);
        unit.bonusHp = (short) scaleValue(unit.bonusHp, GameData.statDeltaTable[unit.category][30]);
        unit.bonusStat += GameData.statDeltaTable[unit.category][32];
        unit.exp = scaleValue(unit.exp, GameData.statDeltaTable[unit.category][33]);
        return unit;
    }

    /**
     * cooldownMax is stat 8 times 100 divided by frameDelay, so 30 and 50 give 60. A frameDelay of 0
     * throws ArithmeticException.
     */
    public static SkillState createSkill(int skillId) {
        SkillState state = new SkillState();
        state.id = (short) skillId;
        state.cooldownMax = (SkillState.getShort(state.id, (byte) 8) * 100) / GameCanvas.frameDelay;
        // A new skill starts with a full cooldown and is marked learned.
        state.cooldown = state.cooldownMax;
        state.learned = true;
        return state;
    }

    /**
     * Scale is in tenths. Both 0 and 10 leave the value unchanged. A positive scale multiplies by
     * scale/10, truncated toward zero, so 50 with 15 gives 75. A negative scale multiplies by
     * (scale+10)/10, so 50 with -3 gives 35, and -10 gives 0.
     */
    private static int scaleValue(int value, int scale) {
        switch (scale) {
            case 10:
            case 0:
                break;
            default:
                if (scale < 0) {
                    value = (value * (scale + 10)) / 10;
                } else {
                    value = (value * scale) / 10;
                }
        }
        return value;
    }

    /**
     * Returns comboTable row 0 only when the table is loaded and the unit's template id is 0;
     * every other template gives null.
     */
    public static short[] getComboRanges(Combatant unit) {
        if ((GameData.comboTable != null) && (unit.templateId == 0)) {
            return GameData.comboTable[unit.templateId];
        }
        return null;
    }

    /**
     * Out-of-range ids give null, and so do slots that preloadFile has not filled.
     */
    public static CachedImage getMapImage(int mapId) {
        if ((mapId >= 0) && (mapId < GameData.mapImages.length)) {
            return GameData.mapImages[mapId];
        }
        return null;
    }

    /**
     * Reads the same array with the same checks as getMapImage.
     */
    public static CachedImage getMapImageAlt(int mapId) {
        if ((mapId >= 0) && (mapId < GameData.mapImages.length)) {
            return GameData.mapImages[mapId];
        }
        return null;
    }

    /**
     * Reads the file only once; later calls keep the loaded table.
     */
    public static void loadLinkTable() {
        if (GameData.linkTable == null) {
            GameData.linkTable = DataReader.readTable("/lin.link", -1);
        }
    }

    /**
     * The d.dat entries are taken by position, so the order of reads here must match the archive.
     * Phase 1 also loads sprites, number images, extra images and most music. After the archive,
     * several tables are read again from standalone files, replacing their d.dat copies.
     */
    public static void loadAllResources() {
        int i;
        if (MyMIDlet.phase == 1) {
            loadSprite((short) 25);
            loadSprite((short) 26);
            GameData.numberImages = new CachedImage[6][2];
            GameData.numberImages[0][0] = loadSprite((short) 35);
            GameData.numberImages[0][1] = loadSprite((short) 36);
            GameData.numberImages[3][0] = loadSprite((short) 37);
            GameData.numberImages[3][1] = loadSprite((short) 38);
            GameData.critNumberImages = new CachedImage[2][2];
            GameData.critNumberImages[0][0] = loadSprite((short) 31);
            GameData.critNumberImages[0][1] = loadSprite((short) 32);
            GameData.critNumberImages[1][0] = loadSprite((short) 33);
            GameData.critNumberImages[1][1] = loadSprite((short) 34);
        }

        GameData.musicStreams = new InputStream[14];
        GameData.musicStreams[1] = GameData.class.getResourceAsStream("/mu/2.mid");
        GameData.musicStreams[2] = GameData.class.getResourceAsStream("/mu/3.mid");
        if (MyMIDlet.phase == 1) {
            GameData.musicStreams[0] = GameData.class.getResourceAsStream("/mu/1.mid");
            GameData.musicStreams[3] = GameData.class.getResourceAsStream("/mu/4.mid");
            GameData.musicStreams[4] = GameData.class.getResourceAsStream("/mu/10.mid");
            GameData.musicStreams[5] = GameData.class.getResourceAsStream("/mu/11.mid");
            GameData.musicStreams[6] = GameData.class.getResourceAsStream("/mu/12.wav");
            GameData.musicStreams[7] = GameData.class.getResourceAsStream("/mu/13.wav");
            GameData.musicStreams[8] = GameData.class.getResourceAsStream("/mu/14.wav");
            GameData.musicStreams[9] = GameData.class.getResourceAsStream("/mu/15.wav");
            GameData.musicStreams[10] = GameData.class.getResourceAsStream("/mu/16.wav");
            GameData.musicStreams[11] = GameData.class.getResourceAsStream("/mu/17.wav");
            GameData.musicStreams[12] = GameData.class.getResourceAsStream("/mu/18.wav");
            GameData.musicStreams[13] = GameData.class.getResourceAsStream("/mu/19.wav");
        }

        Vector dataFiles = DataReader.readVector("/d.dat");
        GameData.layerTables = new short[6][][];
        // Only layers 0 to 4 are read here; layer 5 comes from element 50 near the end.
        for (i = 0; i < 5; i++) {
            short[][] table = DataReader.readTable((byte[]) dataFiles.elementAt(i));
            GameData.layerTables[i] = table;
        }

        GameData.comboTable = DataReader.readTable((byte[]) dataFiles.elementAt(5));
        // codeTable rows get their id split into two leading bytes by packBytes, as findCodeRow
        // expects.
        GameData.codeTable = packBytes(DataReader.readTable((byte[]) dataFiles.elementAt(6)), (byte) 1);
        GameData.lowIdImageGroups = DataReader.readTable((byte[]) dataFiles.elementAt(7));
        GameData.heroData = DataReader.readTable((byte[]) dataFiles.elementAt(8));
        packBytes(DataReader.readTable((byte[]) dataFiles.elementAt(9)), (byte) 1);
        GameData.monsterTable = DataReader.readTable((byte[]) dataFiles.elementAt(10));
        GameData.stepTable = DataReader.readTable((byte[]) dataFiles.elementAt(11));
        GameData.extIdImageGroups = DataReader.readTable((byte[]) dataFiles.elementAt(12));
        // buildShapes splits element 13 only when shapeList is still null, so a repeat call keeps
        // the first shapes.
        buildShapes(DataReader.readTable((byte[]) dataFiles.elementAt(13)));
        GameData.names = DataReader.readLines((byte[]) dataFiles.elementAt(14));
        GameData.itemTable = DataReader.readTable((byte[]) dataFiles.elementAt(15));
        GameData.diaoTable = DataReader.readTable((byte[]) dataFiles.elementAt(16));
        // Must follow the diaoTable read, since the offsets are built from it.
        buildOffsets();
        GameData.mapConfig = DataReader.readTable((byte[]) dataFiles.elementAt(17));
        GameData.chapterMaps = DataReader.readTable((byte[]) dataFiles.elementAt(18));
        GameData.midIdImageGroups = DataReader.readTable((byte[]) dataFiles.elementAt(19));
        if (MyMIDlet.phase == 1) {
            GameData.extraImages = new CachedImage[1];
            for (i = 0; i < GameData.extraImages.length; i++) {
                GameData.extraImages[i] = new CachedImage();
                GameData.extraImages[i].image = FontSettings.openImage(new StringBuffer().append("/f/").append(i + 1).append(".png").toString());
            }
        }
        GameData.taskTable = DataReader.readTable((byte[]) dataFiles.elementAt(20));
        GameData.textTable = DataReader.readLines((byte[]) dataFiles.elementAt(21));
        GameData.eventTable = DataReader.readTable((byte[]) dataFiles.elementAt(22));
        GameData.dialogTable = DataReader.readTable((byte[]) dataFiles.elementAt(23));
        GameData.evTable = DataReader.readTable((byte[]) dataFiles.elementAt(24));
        GameData.levelRemap = DataReader.readTable((byte[]) dataFiles.elementAt(25));
        GameData.attrTable = DataReader.readTable((byte[]) dataFiles.elementAt(26));
        GameData.highIdImageGroups = DataReader.readTable((byte[]) dataFiles.elementAt(27));
        GameData.uiTexts = DataReader.readLines((byte[]) dataFiles.elementAt(28));
        GameData.eventLists = DataReader.readTable((byte[]) dataFiles.elementAt(29));
        GameData.miscTable = DataReader.readTable((byte[]) dataFiles.elementAt(30));
        short[][] groupData = DataReader.readTable((byte[]) dataFiles.elementAt(31));
        // Element 31 is one flat table that buildGroups cuts into groups.
        buildGroups(groupData);
        GameData.skillTable = DataReader.readTable((byte[]) dataFiles.elementAt(32));
        GameData.ocTable = DataReader.readTable((byte[]) dataFiles.elementAt(33));
        GameData.portraitTable = DataReader.readTable((byte[]) dataFiles.elementAt(34));
        GameData.templateSkillTable = DataReader.readTable((byte[]) dataFiles.elementAt(35));
        GameData.skillRangeTable = DataReader.readTable((byte[]) dataFiles.elementAt(36));
        GameData.categorySkillTable = DataReader.readTable((byte[]) dataFiles.elementAt(37));
        GameData.playerAnimations = DataReader.readTable((byte[]) dataFiles.elementAt(38));
        // Element 39 is itself an archive, and each of its entries is appended to
        // SceneRegistry.entries; a second call to this method appends them again.
        Vector subFiles = DataReader.readVector((byte[]) dataFiles.elementAt(39));
        for (i = 0; i < subFiles.size(); i++) {
            short[][] sceneTable = DataReader.readTable((byte[]) subFiles.elementAt(i));
            SceneRegistry.entries.addElement(sceneTable);
        }

        GameData.ruleTable = DataReader.readTable((byte[]) dataFiles.elementAt(40));
        GameData.buffValues = new short[4];
        GameData.preloadGroups = DataReader.readTable((byte[]) dataFiles.elementAt(41));
        GameData.summonGroups = DataReader.readTable((byte[]) dataFiles.elementAt(42));
        GameData.effectInfo = DataReader.readTable((byte[]) dataFiles.elementAt(43));
        // Element 44 is also an archive. Null entries are skipped, so later lists move up one
        // position in commandList, which getMenuItems indexes.
        subFiles = DataReader.readVector((byte[]) dataFiles.elementAt(44));
        GameData.commandList = new Vector();
        for (i = 0; i < subFiles.size(); i++) {
            if (subFiles.elementAt(i) != null) {
                GameData.commandList.addElement(DataReader.readLines((byte[]) subFiles.elementAt(i)));
            }
        }

        // Drops the sub-archive's byte arrays once their lines have been read.
        subFiles.removeAllElements();
        GameData.menuTexts = DataReader.readLines((byte[]) dataFiles.elementAt(45));
        GameData.auraFrames = DataReader.readTable((byte[]) dataFiles.elementAt(46));
        // With a 240 by 320 layout, rowY is 160-18 = 142 and midX is 120-55 = 65. rightX is 240-70
        // = 170, or 240-70-66-10 = 94 with touch input.
        short rowY = (short) ((GameCanvas.layoutHeight / 2) - 18);
        short midX = (short) ((GameCanvas.layoutWidth / 2) - 55);
        short rightX = GameCanvas.touchEnabled ? (short) ((GameCanvas.layoutWidth - 70) - 66 - 10) : (short) (GameCanvas.layoutWidth - 70);
        // Columns 2 and 3 hold -1 except in row 2, which also carries midX and rowY. Rows 3 to 9
        // shift rightX left by 2 to 10.
        GameData.layoutTable[0] = new short[]{2, rowY, -1, -1};
        GameData.layoutTable[1] = new short[]{midX, rowY, -1, -1};
        GameData.layoutTable[2] = new short[]{rightX, rowY, midX, rowY};
        GameData.layoutTable[3] = new short[]{(short) (rightX - 10), rowY, -1, -1};
        GameData.layoutTable[4] = new short[]{(short) (rightX - 2), rowY, -1, -1};
        GameData.layoutTable[5] = new short[]{(short) (rightX - 8), rowY, -1, -1};
        GameData.layoutTable[6] = new short[]{(short) (rightX - 4), rowY, -1, -1};
        GameData.layoutTable[7] = new short[]{(short) (rightX - 6), rowY, -1, -1};
        GameData.layoutTable[8] = new short[]{(short) (rightX - 5), rowY, -1, -1};
        GameData.layoutTable[9] = new short[]{(short) (rightX - 5), rowY, -1, -1};
        // Each row is a pair of equal and opposite values, except row 0, which is zero.
        GameData.offsetTable[0] = new short[]{0, 0};
        GameData.offsetTable[1] = new short[]{10, -10};
        GameData.offsetTable[2] = new short[]{6, -6};
        GameData.offsetTable[3] = new short[]{10, -10};
        GameData.offsetTable[4] = new short[]{8, -8};
        GameData.offsetTable[5] = new short[]{8, -8};
        GameData.offsetTable[6] = new short[]{8, -8};
        GameData.effectOffsets = DataReader.readTable((byte[]) dataFiles.elementAt(47));
        GameData.extraTable = DataReader.readTable((byte[]) dataFiles.elementAt(48));
        GameData.statDeltaTable = DataReader.readTable((byte[]) dataFiles.elementAt(49));
        GameData.layerTables[5] = DataReader.readTable((byte[]) dataFiles.elementAt(50));
        // These standalone files replace the tables read from d.dat above.
        GameData.taskTable = DataReader.readTable("/task.dat", -1);
        GameData.ocTable = DataReader.readTable("/oc.dat", -1);
        GameData.monsterTable = DataReader.readTable("/mo.dat", -1);
        GameData.eventTable = DataReader.readTable("/ju.dat", -1);
        GameData.textTable = DataReader.readLines("/str.dat");
        GameData.diaoTable = DataReader.readTable("/diao.dat", -1);
        // Runs again because diaoTable was just replaced, so the offsets match the new rows.
        buildOffsets();
        GameData.skillTable = DataReader.readTable("/skill.dat", -1);
        GameData.evTable = DataReader.readTable("/ev.dat", -1);
    }

    /**
     * Layout: row 0 column 0 is the group count, and each group is a header row whose column 0
     * gives its row count, followed by those rows. Rows {2},{1},{a},{2},{b},{c} give the groups
     * [a] and [b, c]. The group arrays share their rows with groupData.
     */
    private static void buildGroups(short[][] groupData) {
        GameData.groupTable = new Vector(groupData[0][0]);
        int offset = 1;
        int j = 0;
        for (int i = 0; i < groupData[0][0]; i++) {
            short[][] group = new short[groupData[offset][0]][];
            j = 0;
            while (j < groupData[offset][0]) {
                group[j] = groupData[(offset + 1) + j];
                j++;
            }
            offset += group.length + 1;
            GameData.groupTable.addElement(group);
        }
    }

    /**
     * Linear search on column 0; null when no row matches.
     */
    public static short[] findAttrRow(int targetId) {
        for (int i = 0; i < GameData.attrTable.length; i++) {
            if (targetId == GameData.attrTable[i][0]) {
                return GameData.attrTable[i];
            }
        }
        return null;
    }

    /**
     * Each diao row is read in pairs. The odd positions of the offsets hold running sums of the
     * odd columns, and each even position repeats the sum before it. The row {x,3,y,5,z,2} gives
     * {0,3,3,8,8,10}, so each pair becomes a start and end. In an odd-length row the last offset
     * stays 0.
     */
    private static void buildOffsets() {
        GameData.diaoOffsets = new short[diaoTable.length][];
        for (int i = 0; i < diaoTable.length; i++) {
            GameData.diaoOffsets[i] = new short[diaoTable[i].length];
            for (int j = 0; j < diaoTable[i].length / 2; j++) {
                if (j > 0) {
                    GameData.diaoOffsets[i][j * 2] = GameData.diaoOffsets[i][(j * 2) - 1];
                }
                GameData.diaoOffsets[i][(j * 2) + 1] = (short) (GameData.diaoTable[i][(j * 2) + 1] + GameData.diaoOffsets[i][j * 2]);
            }
        }
    }

    /**
     * Each row of the shape table becomes one short[][] through splitGroups.
     */
    private static void buildShapes(short[][] shapeData) {
        if (GameData.shapeList == null) {
            GameData.shapeList = new Vector();
            for (int i = 0; i < shapeData.length; i++) {
                short[][] shape = splitGroups(shapeData[i]);
                GameData.shapeList.addElement(shape);
            }
        }
    }

    /**
     * Runs only while the player has no skill Vector, and adds skills 0 to 4.
     */
    public static void initHeroDefaults() {
        if (GameScreen.player.skills == null) {
            GameScreen.player.skills = new Vector();
            for (int i = 0; i < 5; i++) {
                SkillState skillState = new SkillState();
                skillState.id = (short) i;
                // Unlike createSkill, the formula uses 1000 here: field 8 of 30 with a frameDelay
                // of 50 gives 600.
                skillState.cooldownMax = (SkillState.getShort(skillState.id, (byte) 8) * 1000) / GameCanvas.frameDelay;
                skillState.cooldown = skillState.cooldownMax;
                skillState.learned = true;
                GameScreen.player.skills.addElement(skillState);
            }
        }
    }

    /**
     * Layout is [count, len0, values..., len1, values...]; {2,1,7,2,8,9} becomes {{7},{8,9}}.
     */
    private static short[][] splitGroups(short[] rawData) {
        int groupCount = rawData[0];
        int index = 0;
        short[][] groups = new short[groupCount][];
        for (int i = 0; i < groupCount; i++) {
            short groupLen = rawData[++index];
            groups[i] = new short[groupLen];
            for (int j = 0; j < groupLen; j++) {
                groups[i][j] = rawData[++index];
            }
        }
        return groups;
    }

    /**
     * Returns null until loadAllResources has built codeTable. Ids from 101 to 599 are first
     * replaced through levelRemap column 1.
     */
    public static byte[] findCodeRow(int targetId) {
        if (GameData.codeTable == null) {
            return null;
        }
        if ((targetId > 100) && (targetId < 600)) {
            targetId = GameData.levelRemap[targetId - 101][1];
        }
        int i = 0;
        while (i < GameData.codeTable.length) {
            // The id is the first two bytes read as an unsigned big-endian pair: bytes 1 and 44
            // give 300.
            short rowId = (short) (((GameData.codeTable[i][0] & 0xFF) << 8) | (GameData.codeTable[i][1] & 0xFF));
            if (targetId == rowId) {
                return GameData.codeTable[i];
            }
            i++;
        }
        return null;
    }

    /**
     * -1 means no dialog and gives null; otherwise this is a linear search on column 0.
     */
    public static short[] findDialogRow(int targetId) {
        if (targetId == -1) {
            return null;
        }
        int i = 0;
        while (i < GameData.dialogTable.length) {
            if (targetId != GameData.dialogTable[i][0]) {
                i++;
            } else {
                return GameData.dialogTable[i];
            }
        }
        return null;
    }

    /**
     * The four dedicated fields are checked first, so those maps skip the bgCache lookup. Any
     * other id is looked up in bgCache, and on a miss /s/<mapId>.bg is read and stored there.
     */
    public static short[][] getBgTable(int mapId) {
        if (mapId == -1) {
            return null;
        }
        if ((mapId == 4500) && (GameData.bgTable4500 != null)) {
            return GameData.bgTable4500;
        }
        if ((mapId == 4501) && (GameData.bgTable4501 != null)) {
            return GameData.bgTable4501;
        }
        if ((mapId == 503) && (GameData.bgTable503 != null)) {
            return GameData.bgTable503;
        }
        if ((mapId == 504) && (GameData.bgTable504 != null)) {
            return GameData.bgTable504;
        }
        short[][] table = (short[][]) GameData.bgCache.get(mapId);
        if (table == null) {
            String tablePath = new StringBuffer().append("/s/").append(mapId).append(".bg").toString();
            table = DataReader.readTable(tablePath, -1);
            GameData.bgCache.put(mapId, table);
            // On a load, the four special ids are also copied into their fields so that later
            // calls find them directly.
            if (mapId == 4500) {
                GameData.bgTable4500 = table;
            } else if (mapId == 4501) {
                GameData.bgTable4501 = table;
            }
            if (mapId == 503) {
                GameData.bgTable503 = table;
            } else if (mapId == 504) {
                GameData.bgTable504 = table;
            }
        }
        return table;
    }

    /**
     * Reads link row spriteId % 10000. A cached uiImages slot is returned only if it holds an
     * image, and gives null otherwise. On a miss the sprite is built from /s/<link>.png, or as a
     * solid rectangle when the link is -1. Needs uiImages allocated by loadUiImages for rows with
     * a link.
     */
    public static CachedImage loadSprite(short spriteId) {
        if (GameData.linkTable == null) {
            loadLinkTable();
        }
        short linkId = GameData.linkTable[spriteId % 10000][4];
        CachedImage spriteImage = linkId == -1 ? null : GameData.uiImages[linkId];
        if (spriteImage == null) {
            Image spriteBitmap = null;
            try {
                linkId = GameData.linkTable[spriteId % 10000][4];
                if (linkId == -1) {
                    // Column 4 of -1 means no bitmap. A solid rectangle is drawn instead, with its
                    // colour from Palette.toColor on columns 0 and 1 and its size from columns 2
                    // and 3.
                    short srcX = GameData.linkTable[spriteId][0];
                    short srcY = GameData.linkTable[spriteId][1];
                    short srcW = GameData.linkTable[spriteId][2];
                    short srcH = GameData.linkTable[spriteId][3];
                    spriteBitmap = Image.createImage(srcW, srcH);
                    Graphics imgGraphics = spriteBitmap.getGraphics();
                    imgGraphics.setColor(Palette.toColor(srcX, srcY));
                    imgGraphics.fillRect(0, 0, srcW, srcH);
                } else {
                    String spritePath = new StringBuffer().append("/s/").append(linkId).append(".png").toString();
                    spriteBitmap = GameData.loadImageSafe(spritePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The entry is cached even if the bitmap is null. Later calls for the same slot then
            // return null, as below. A -1 row has no slot, so its rectangle is built on each call.
            spriteImage = new CachedImage();
            spriteImage.image = spriteBitmap;
            if (linkId != -1) {
                GameData.uiImages[linkId] = spriteImage;
            }
            return spriteImage;
        }
        // Reached only when the slot already holds an entry, which may have a null image from a
        // failed load.
        CachedImage result = null;
        if (spriteImage.image != null) {
            result = spriteImage;
        }
        return result;
    }

    /**
     * Any exception from opening the image becomes null, so callers test for null instead of
     * catching.
     */
    private static Image loadImageSafe(String resourcePath) {
        try {
            return FontSettings.openImage(resourcePath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ((p >> 24) << 24) keeps each pixel's top byte, and alpha then fills the low bits as a
     * colour. A pixel 0x80FF0000 with alpha 0x00FF00 becomes 0x8000FF00. The new image replaces
     * the old one in the same CachedImage, which is returned.
     */
    public static CachedImage tintImage(CachedImage cachedImage, int alpha) {
        int[] imageData = new int[cachedImage.image.getWidth() * cachedImage.image.getHeight()];
        cachedImage.image.getRGB(imageData, 0, cachedImage.image.getWidth(), 0, 0, cachedImage.image.getWidth(), cachedImage.image.getHeight());
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = ((imageData[i] >> 24) << 24) + alpha;
        }
        cachedImage.image = Image.createRGBImage(imageData, cachedImage.image.getWidth(), cachedImage.image.getHeight(), true);
        return cachedImage;
    }

    /**
     * The row grows by one byte: the id is split into a high and a low byte, and the other values
     * are cut to their low byte. An id of 300 gives 1 and 44.
     */
    private static byte[][] packBytes(short[][] source, byte unused) {
        byte[][] result = new byte[source.length][];
        int i = 0;
        while (i < result.length) {
            result[i] = new byte[source[i].length + 1];
            result[i][0] = (byte) (source[i][0] >> 8);
            result[i][1] = (byte) (0x0100 | source[i][0]);
            for (int j = 1; j < source[i].length; j++) {
                result[i][j + 1] = (byte) source[i][j];
            }
            i++;
        }
        return result;
    }

    /**
     * Adds alpha<<24 to every pixel value; for a pixel whose top byte is 0, this makes alpha its
     * alpha channel.
     */
    private static int[] getArgbTint(Image image, int width, int height, int alpha) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (alpha << 24) + rgb[i];
        }
        return rgb;
    }

    /**
     * The first character of each id selects the cache ('m' for mapImages, 'p' for imageCache,
     * anything else for wmlCache), and the rest is the number: "m12" clears mapImages[12].
     */
    public static void clearPending() {
        for (int i = 0; i < GameData.loadedIdGroups.size(); i++) {
            String[] group = (String[]) GameData.loadedIdGroups.elementAt(i);
            if (group == null) {
                continue;
            }
            for (int j = 0; j < group.length; j++) {
                System.out.println(new StringBuffer().append("删除 ---- ").append(group[j]).toString());
                if (group[j].charAt(0) == 'm') {
                    GameData.mapImages[Integer.parseInt(group[j].substring(1))] = null;
                } else if (group[j].charAt(0) == 'p') {
                    GameData.imageCache[Integer.parseInt(group[j].substring(1))] = null;
                } else {
                    GameData.wmlCache.remove(Integer.parseInt(group[j].substring(1)));
                }
            }
        }
    }

    /**
     * Reads /c<fileName>.dat: element 0 lists ids, and the following elements hold their data in
     * the same order. 'm' and 'p' ids are decoded as images into mapImages or imageCache, and any
     * other prefix is parsed as the script /mo/<id>.wml into wmlCache. A missing archive returns
     * at once. An image that fails to decode throws out of the method, while a failing script is
     * printed and skipped.
     */
    public static void preloadFile(String fileName, boolean isList) {
        System.out.println(new StringBuffer().append("加载资源文件-   ").append(fileName).toString());
        Vector cVector = DataReader.readVector(new StringBuffer().append("/c").append(fileName).append(".dat").toString());
        if (cVector == null) {
            return;
        }
        String[] ids = DataReader.readLines((byte[]) cVector.elementAt(0));
        if (isList) {
            GameData.loadedIdGroups.addElement(ids);
        }
        int idx = 0;
        // 每处理一项就移除第 1 个元素，直到每个 id 都处理完
        while (idx < ids.length) {
            System.out.println(new StringBuffer().append("预加载 ---- ").append(ids[idx]).toString());
            if (ids[idx].charAt(0) == 'm') {
                int id = Integer.parseInt(ids[idx].substring(1));
                CachedImage tmpImage = new CachedImage();
                byte[] imgData = (byte[]) cVector.elementAt(1);
                tmpImage.image = Image.createImage(imgData, 0, imgData.length);
                tmpImage.refCount = 1;
                GameData.mapImages[id] = tmpImage;
            } else if (ids[idx].charAt(0) == 'p') {
                int id = Integer.parseInt(ids[idx].substring(1));
                CachedImage partImage = new CachedImage();
                byte[] imgData = (byte[]) cVector.elementAt(1);
                partImage.image = Image.createImage(imgData, 0, imgData.length);
                partImage.refCount = 1;
                GameData.imageCache[id] = partImage;
            } else {
                try {
                    int id = Integer.parseInt(ids[idx].substring(1));
                    String scriptPath = new StringBuffer().append("/mo/").append(id).append(".wml").toString();
                    byte[] imgData = (byte[]) cVector.elementAt(1);
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(imgData));
                    // The script is parsed from the archive bytes, but under its /mo/ path name.
                    Palette script = ScriptParser.parse(scriptPath, input, true);
                    script.id = (short) id;
                    GameData.wmlCache.put(id, script);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            idx++;
            cVector.removeElementAt(1);
        }
    }

    /**
     * Pixels equal to the top-left pixel keep their value. rgb[0] itself is never changed, so
     * every pixel is compared with the original corner colour.
     */
    private static int[] getArgbTintSkipBase(Image image, int width, int height, int alpha) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == rgb[0]) {
                continue;
            }
            rgb[i] = (alpha << 24) + rgb[i];
        }
        return rgb;
    }

    /**
     * Results are cached by imgId in imageByIdCache, and a hit returns the cached image, which may
     * be null. In the link row, column 4 below 10 means a solid colour fill, any other value the
     * row's region of its uiImages slot, and the low byte of column 5 is the alpha.
     */
    public static Image getImage(short imgId, boolean releaseRef) {
        Image resultImage = null;
        if (GameData.imageByIdCache == null) {
            GameData.imageByIdCache = new ObjectCache();
        }
        // A hit returns the cached image even when it is null, so a failed build is not retried.
        CachedImage cached = (CachedImage) GameData.imageByIdCache.get(imgId);
        if (cached != null) {
            resultImage = null;
            if (cached.image != null) {
                resultImage = cached.image;
            }
            return resultImage;
        }

        if (GameData.linkTable == null) {
            loadLinkTable();
        }

        // In the colour case, columns 0 and 1 give the colour through Palette.toColor; otherwise
        // they give the top-left corner of the region cut from the sprite.
        short rectX = GameData.linkTable[imgId][0];
        short rectY = GameData.linkTable[imgId][1];
        short rectW = GameData.linkTable[imgId][2];
        short rectH = GameData.linkTable[imgId][3];
        short alphaByte = (short) (GameData.linkTable[imgId][5] & 255);
        Image baseImage = null;
        boolean drawColor = false;

        try {
            if (GameData.linkTable[imgId][4] < 10) {
                baseImage = Image.createImage(rectW, rectH);
                Graphics gcx = baseImage.getGraphics();
                gcx.setColor(Palette.toColor(rectX, rectY));
                gcx.fillRect(0, 0, rectW, rectH);
                drawColor = true;
            } else {
                // The region is cut from the sprite that loadSprite returns for the same id.
                baseImage = Image.createImage(loadSprite(imgId).image, rectX, rectY, rectW, rectH, Sprite.TRANS_NONE);
            }
        } catch (Exception e) {
        }

        if (GameData.imageByIdCache == null) {
            GameData.imageByIdCache = new ObjectCache();
        }

        CachedImage node = new CachedImage();
        if (drawColor) {
            // Colour fills tint every pixel, while sprite regions leave pixels of the corner
            // colour unchanged.
            int[] colorArray = getArgbTint(baseImage, rectW, rectH, alphaByte);
            node.image = Image.createRGBImage(colorArray, rectW, rectH, true);
        } else {
            int[] colorArray = getArgbTintSkipBase(baseImage, rectW, rectH, alphaByte);
            node.image = Image.createRGBImage(colorArray, rectW, rectH, true);
        }
        node.refCount = 1;
        GameData.imageByIdCache.put(imgId, node);
        resultImage = node.image;

        return resultImage;
    }

    /**
     * Returns a fixed message instead of text when index is past the end or the entry is null.
     */
    public static String getInfoText(int index) {
        if (GameData.textTable == null) {
            GameData.textTable = DataReader.readLines("/ui/conx.data");
        }
        if (index >= GameData.textTable.length) {
            return "超出限制";
        }
        if (GameData.textTable[index] == null) {
            return "没有内容";
        }
        return GameData.textTable[index];
    }

    /**
     * Ids in the level range are first replaced through levelRemap column 1, so the cache holds
     * remapped ids. Ids below 1000 and from 2000 to 3999 load from /mo/; ids from 1000 to 1999
     * load from /uc/ and pass isMap on. Ids of 4000 or more parse nothing, so script.parts throws,
     * the exception is printed and null is returned.
     */
    public static Palette getScript(int id, boolean isMap) {
        if ((id >= 100) && (id < 600)) {
            id = GameData.levelRemap[id - 101][1];
        }
        Palette script = (Palette) GameData.wmlCache.get(id);
        if (script == null) {
            System.out.println(new StringBuffer().append("加载anu ██████ ██████").append(id).toString());
            try {
                if (id < 1000) {
                    if (id < 100) {
                        script = ScriptParser.parse(new StringBuffer().append("/mo/").append(id).append(".wml").toString(), true, true);
                    } else if (id < 600) {
                        script = ScriptParser.parse(new StringBuffer().append("/mo/").append(id).append(".wml").toString(), true, true);
                    } else {
                        script = ScriptParser.parse(new StringBuffer().append("/mo/").append(id).append(".wml").toString(), true, true);
                    }
                } else if ((id >= 1000) && (id < 2000)) {
                    script = ScriptParser.parse(new StringBuffer().append("/uc/").append(id).append(".wml").toString(), true, isMap);
                } else if ((id >= 2000) && (id < 4000)) {
                    script = ScriptParser.parse(new StringBuffer().append("/mo/").append(id).append(".wml").toString(), true, true);
                }
                // A parse result with no parts is not cached and is returned as null, so the next
                // call parses again.
                if (script.parts != null) {
                    script.id = (short) id;
                    GameData.wmlCache.put(id, script);
                } else {
                    script = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return script;
    }

    /**
     * Gives the same result as getScript with isMap false.
     */
    public static Palette getUnitScript(int id, int unused) {
        return getScript(id, false);
    }

    /**
     * False when the bag is null or empty, or when no entry has the id.
     */
    public static boolean hasBagItem(int itemId) {
        if (GameData.itemBag != null && !GameData.itemBag[0].isEmpty()) {
            ActiveBuff item = null;
            for (int i = 0; i < GameData.itemBag[0].size(); i++) {
                item = (ActiveBuff) GameData.itemBag[0].elementAt(i);
                if (item.id == itemId) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the first entry with the id; entries are not merged when addBagItem is called with
     * bagIndex 1.
     */
    public static ActiveBuff findBagItem(int itemId) {
        if (GameData.itemBag == null) {
            return null;
        }
        ActiveBuff item = null;
        for (int i = 0; i < GameData.itemBag[0].size(); i++) {
            item = (ActiveBuff) GameData.itemBag[0].elementAt(i);
            if (item.id == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each buff adds twice its value in percent of a base, so a base of 50 with value 10 adds
     * 50*10*2/100 = 10. Case 0 starts again from stats, so a repeat does not stack. Cases 1 to 3
     * add to the current value, so repeats compound. Case 4 applies the four buffValues in turn,
     * and each nested call runs recalcStats too.
     */
    public static void applyBuff(int buffType, int buffValue) {
        switch (buffType) {
            case 0:
                GameScreen.player.minDamage = GameScreen.player.stats[0] + (((GameScreen.player.stats[0] * buffValue) << 1) / 100);
                GameScreen.player.maxDamage = GameScreen.player.stats[1] + (((GameScreen.player.stats[1] * buffValue) << 1) / 100);
                break;
            case 1:
                GameScreen.player.power = GameScreen.player.power + (((GameScreen.player.stats[2] * buffValue) << 1) / 100);
                break;
            case 2:
                // maxHp is raised first, and hp then gains the same percentage of the new maximum:
                // 100 with value 10 gives maxHp 120 and 24 more hp, capped at 120.
                GameScreen.player.maxHp = GameScreen.player.maxHp + (((GameScreen.player.maxHp * buffValue) << 1) / 100);
                GameScreen.player.hp = GameScreen.player.hp + (((GameScreen.player.maxHp * buffValue) << 1) / 100);
                if (GameScreen.player.hp > GameScreen.player.maxHp) {
                    GameScreen.player.hp = GameScreen.player.maxHp;
                    break;
                }
                break;
            case 3:
                // The base is stats2[0], and the result is capped at 100.
                GameScreen.player.critRate = (short) (GameScreen.player.critRate + (((GameScreen.player.stats2[0] * buffValue) << 1) / 100));
                if (GameScreen.player.critRate >= 100) {
                    GameScreen.player.critRate = 100;
                    break;
                }
                break;
            case 4:
                short minDamageBuff = GameData.buffValues[0];
                short powerBuff = GameData.buffValues[1];
                short hpBuff = GameData.buffValues[2];
                short critBuff = GameData.buffValues[3];
                applyBuff(0, minDamageBuff);
                applyBuff(1, powerBuff);
                applyBuff(2, hpBuff);
                applyBuff(3, critBuff);
                break;
        }
        GameScreen.player.recalcStats();
    }

    /**
     * Returns null whenever the first list's first line is "~". Otherwise index-101 chooses the
     * list by position, so 103 gives the third list, and out-of-range indexes give null.
     */
    public static String[] getMenuItems(int index) {
        if (GameData.commandList != null) {
            String[] firstEntry = (String[]) GameData.commandList.elementAt(0);
            if (firstEntry[0].equals(new String("~"))) {
                return null;
            }
            for (int i = 0; i < GameData.commandList.size(); i++) {
                if (i == index - 101) {
                    return (String[]) GameData.commandList.elementAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Creates the shared DeviceInfo from MyMIDlet's instance on first use; the midlet argument is
     * only printed. When DeviceInfo.getMode() is 0, the method joins a label, fixed tokens, device
     * properties, profiles and versionName with spaces and returns {second label, that text}.
     * Otherwise mode 0 queries set 1, modes 1 to 7 query set 2, any other mode returns null, and
     * the two query results are returned in swapped order.
     */
    public static String[] buildDeviceInfo(MIDlet midlet, String profiles, String versionName, byte mode) {
        StringBuffer info = new StringBuffer();
        System.out.println(new StringBuffer().append("MIDlet:").append(midlet).toString());
        String[] props;
        if (GameData.deviceInfo == null) {
            GameData.deviceInfo = new DeviceInfo(MyMIDlet.getInstance());
            System.out.println("你妹啊，空啊");
        }
        if (DeviceInfo.getMode() == 0) {
            if (mode == 0) {
                props = DeviceInfo.getLabels(4);
            } else {
                props = DeviceInfo.getLabels(2);
            }
            info.append(props[0]);
            info.append(' ');
            info.append("179");
            info.append(' ');
            info.append("102");
            info.append(' ');
            info.append("Z600");
            info.append(' ');
            info.append(DeviceInfo.getModel());
            info.append(' ');
            info.append(DeviceInfo.getVendor());
            info.append(' ');
            info.append(DeviceInfo.getBrand());
            info.append(' ');
            info.append(DeviceInfo.getRevision());
            info.append(' ');
            info.append(DeviceInfo.getBuild());
            info.append(' ');
            info.append(profiles);
            info.append(' ');
            info.append(versionName);
            info.append(' ');
            info.append("Z600");
            props = new String[]{props[1], info.toString()};
            return props;
        }
        switch (mode) {
            case 0:
                props = GameData.deviceInfo.query(1, 179);
                break;
            case 1:
                props = GameData.deviceInfo.query(2, 179);
                break;
            case 2:
                props = GameData.deviceInfo.query(2, 179);
                break;
            case 3:
                props = GameData.deviceInfo.query(2, 179);
                break;
            case 4:
                props = GameData.deviceInfo.query(2, 179);
                break;
            case 5:
                props = GameData.deviceInfo.query(2, 179);
                break;
            case 6:
                props = GameData.deviceInfo.query(2, 179);
                break;
            case 7:
                props = GameData.deviceInfo.query(2, 179);
                break;
            default:
                return null;
        }
        return new String[]{props[1], props[0]};
    }

    /**
     * Fixed pairs by code; any code outside 0 to 7 gets the same pair as code 0.
     */
    public static String[] getCodePair(byte code) {
        switch (code) {
            case 0:
                return new String[]{"01", "01"};
            case 1:
                return new String[]{"02", "02"};
            case 2:
                return new String[]{"05", "03"};
            case 3:
                return new String[]{"05", "02"};
            case 4:
                return new String[]{"03", "02"};
            case 5:
                return new String[]{"03", "02"};
            case 6:
                return new String[]{"03", "02"};
            case 7:
                return new String[]{"03", "02"};
            default:
                return new String[]{"01", "01"};
        }
    }

    public static boolean isValidPair(String code, String expected) {
        return true;
    }
}

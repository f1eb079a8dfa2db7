/*
 * Runs the playable map scene: it loads a map's units, advances AI, input, skills, projectiles and
 * cooldowns each tick, plays scripted event sequences, and paints the map with its HUD and
 * overlays. Most state is static (stage, player, eventQueue, pendingTransition, chapterInfo,
 * mapCache and GameData.idSet), so the static skill and AI helpers reach the same map and hero as
 * the instance methods. queueEvents expands event ids into eventQueue entries, runScript turns
 * script ids into dialogs or further entries inserted at the head, and processEvents consumes the
 * head once per tick; a non-empty queue or an open dialog pauses input and AI. A non-null
 * pendingTransition drives sceneState through updateTransition's fade, a SceneUpdateThread and
 * startLevel, which caches the old map's units and calls enterMap for the new one.
 */
package com.lanmera;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.TextBox;
import unnamed.FrameInfo;
import unnamed.ActiveBuff;
import unnamed.Combatant;
import unnamed.CachedImage;
import unnamed.GameData;
import unnamed.ScriptHelper;
import unnamed.SceneLoader;
import unnamed.SkillState;
import unnamed.ProductInfo;
import unnamed.FloatingText;
import unnamed.MapRenderer;
import unnamed.ScriptParser;
import unnamed.Draw;
import unnamed.Codec;
import unnamed.Collision;
import unnamed.KeyCodes;
import unnamed.FontSettings;
import unnamed.TutorialPanel;
import unnamed.ScreenStack;
import unnamed.SaveSlotScreen;
import unnamed.MessageScreen;
import unnamed.MapScreen;
import unnamed.TimedPrompt;
import unnamed.ResultDialog;
import unnamed.LevelScene;
import unnamed.ComboHud;
import unnamed.Layout;
import unnamed.LoadingScreen;

/**
 * Members this class uses but does not declare, such as layer, effects and loadingScreen, come
 * from BaseScene or above; loadSavedGame reaches the live instance by casting
 * GameCanvas.getInstance().scene.
 */
public final class GameScreen extends BaseScene
{
    /**
     * While above 0, paint shows only the loading screen. Value 1 starts one SceneTaskThread and
     * moves to 2, and loadSavedGame returns it to 0.
     */
    public static byte phase = 0;
    /**
     * The current map, created by the first enterMap and reused after that. Its entities,
     * followers and portals lists are the shared unit registry that painting, AI, skills and
     * events all scan.
     */
    public static MapRenderer stage = null;
    /**
     * The unit that input, regen and most event code act on. Event entry 23 points it at another
     * unit for a scripted walk, and entry 24 restores it from savedPlayer.
     */
    public static Combatant player = null;
    /**
     * Holds the real hero while player points at a scripted unit. When non-null, friendly AI walks
     * beside it instead of player, and onTick skips tile and portal checks while events are
     * queued.
     */
    public static Combatant savedPlayer = null;
    /**
     * Two bytes from findChapterPosition: the chapter row in GameData.chapterMaps and the map's
     * 1-based position in that row; null outside chapter maps. For example, a map stored at
     * chapterMaps[2][0] gives {2, 1}.
     */
    public static byte[] chapterInfo = null;
    private ComboHud comboHud = new ComboHud();
    /**
     * 1-based index into GameData.extraImages of an image drawn over the map in paint, taken from
     * mapConfig column 2; 0 means no overlay.
     */
    private byte backgroundIndex = 0;
    /**
     * Entries are short arrays whose first value is the kind: 1 runs a script step, 2 is a scene
     * action that may last several ticks, 3 marks an event id finished. processEvents reads
     * element 0 alone, so order in the Vector is execution order.
     */
    public static Vector eventQueue = null;
    /**
     * LevelScene dialogs waiting in line. Element 0 alone is drawn and receives keys, and while
     * any remain, events stop advancing and AI, timers and tile checks pause.
     */
    private Vector dialogs = new Vector();
    /**
     * Map change request read by startLevel: index 2 is the target map and index 3 the entrance id
     * passed to enterMap. A non-null value starts the fade in updateTransition and is cleared when
     * the fade-in ends; rows of four or more entries let startLevel cache the map being left.
     */
    public static short[] pendingTransition = null;
    /**
     * 0 is normal play, 10 to 16 the fade-out and loading bounce, 100 to 104 the fade-in.
     * processEvents entries 12 and 21 also step it for scripted fades, and paint, key handling and
     * onTick test its range.
     */
    private byte sceneState = 0;
    public static byte saveSlot = 0;
    private int[] retryDelays = { 10, 60, 120, 180, 240 };
    public MessageScreen messageBox = null;
    /**
     * Projectile hit boxes. paint draws them, tests them against units and removes spent ones,
     * locking the Vector around each element.
     */
    public static Vector floatingItems = null;
    public static ScriptParser focusActor = null;
    /**
     * Effect id from mapConfig column 5. Positive values make onTick spawn the effect at random
     * points; -1 is the value afterLoad checks to create a tutorial panel.
     */
    private static int ambientEffectId = 0;
    /**
     * Unit shown in the top HP bar; onHit sets it and paint releases it when skillEffectTimer runs
     * out.
     */
    private static Combatant skillTarget = null;
    /**
     * Frames left to show skillTarget's bar. paint decrements it once per frame, onHit resets it
     * to skillEffectDuration and clearSkillTarget cuts it to 20.
     */
    private static short skillEffectTimer = 0;
    private static short skillEffectDuration = 50;
    /**
     * Consecutive hits on the same unit, capped at 3 by onHit and reset to 1 on a new target or a
     * level start.
     */
    private static byte skillCombo = 1;
    private int[] barColors = { 8068897, 16586267, 39423, 3407820, 10027110, 0 };
    /**
     * Colours for the shrinking damage trail, read at barIndex + 1 and barIndex + 2, or colorIndex
     * - 1 and colorIndex, in paint.
     */
    private int[] trailColors = { 16586267, 16752128, 6734489, 5038565, 10027110, 0 };
    /**
     * Unit lists of visited maps keyed "map" plus the map id. loadMapEntities reuses a stored list
     * instead of respawning, and resetCounters clears every key except "map1".
     */
    public static Hashtable mapCache = new Hashtable();
    /**
     * Image blinked over the target portrait once its HP reaches 0.
     */
    private CachedImage defeatedMark = null;
    /**
     * Counts onTick calls while in a chapter map; event 97 turns it into seconds for the result
     * dialog.
     */
    public static int elapsedTicks = 0;
    public static int selectedSlot = -1;
    /**
     * Highest chapter position reached, -1 outside chapters. loadMapEntities skips ordinary
     * monsters on maps at or before this position, and restartChapter sets it to 0 so they spawn
     * again.
     */
    public static int levelProgress = -1;
    /**
     * Reported as the gem count in event 97's result dialog and zeroed by resetCounters.
     */
    public static int goldEarned = 0;
    /**
     * One countdown shared by the whole scene: updateAI lowers it once per call, so with four
     * units reaching that step each tick it empties about every five ticks and fires the
     * skill-effect check for whichever unit is then being updated.
     */
    private short thinkTicks = 0;
    private short thinkInterval = 20;
    /**
     * Skill slot of the hero's latest cast, or -1; paint shows its icon while castTicks lasts.
     */
    private static short castingSkillId = -1;
    private static int castTicks = 0;
    /**
     * Frames in two seconds; a 50 ms frameDelay gives 40.
     */
    private static int castDelay = 2000 / GameCanvas.frameDelay;
    /**
     * Slide-in cards for hero skills whose cooldown just ended, each an int[6]: state (0 in, 1
     * hold, 2 out), skill id, x, y, hold countdown and slide speed.
     */
    private static Vector readyCards = new Vector();
    /**
     * When true, triggerTip shows info text 114 and clears it; startLevel sets it back to true.
     */
    private static boolean tipShown = true;
    private MapScreen worldMap = null;
    /**
     * Set by startSaving before it starts a LoadingThread; while it is true, further startSaving
     * calls return at once.
     */
    public static boolean threadRunning = false;
    private TutorialPanel tutorialPanel = null;
    public static boolean autoSave = true;
    /**
     * Progress of triggerTip on the current map: 0 after enterMap, 1 while its actions fire, 2
     * once done so later calls change nothing.
     */
    private static byte tipStage = 0;
    /**
     * Set by restartChapter so startLevel does not store the map being left in mapCache;
     * startLevel clears it again.
     */
    private boolean levelRestart = false;

    /**
     * Sets up the combo HUD and takes image 57 of GameData.uiImages as the defeated mark, so those
     * images must be loaded before a GameScreen is built.
     */
    public GameScreen()
    {
        this.comboHud.init();
        this.defeatedMark = GameData.uiImages[57];
    }

    /**
     * Drops everything tied to a run: a new empty queue, empty running and finished id sets, the
     * hero's skills and the map's followers. Nulling player makes the next enterMap build a new
     * hero with starting items.
     */
    public static void reset()
    {
        eventQueue = new Vector();
        GameData.idSet = new short[2][0];

        if (player != null)
        {
            player.skills = null;
        }

        if (stage != null)
        {
            stage.followers.removeAllElements();
        }

        player = null;
        elapsedTicks = 0;
    }

    /**
     * Runs at the end of enterMap: picks the tutorial panel and sounds for the map, and on a
     * chapter's first map removes portals flagged in their attribute rows.
     */
    public final void afterLoad()
    {
        if (MyMIDlet.phase == 1)
        {
            // With MyMIDlet phase 1, mapConfig column 5 equal to -1 on the current map creates a
            // TutorialPanel that paint draws; any other value drops a previous panel.
            if (GameData.mapConfig[stage.mapId - 1][5] == -1)
            {
                this.tutorialPanel = new TutorialPanel();
            }
            else
            {
                this.tutorialPanel = null;
            }
        }

        // Maps 1 and 8 go to the bottom branch, which loops sound 2 and stops 1 and 3; other maps
        // stop their sounds according to chapter position.
        if (stage.mapId != 1 && stage.mapId != 8)
        {
            // Position 6 of a chapter stops sounds 2 and 3 and skips the portal pruning below.
            if (chapterInfo != null && chapterInfo[1] == 6)
            {
                BaseScene.stopSound(2);
                BaseScene.stopSound(3);
                return;
            }

            // On a chapter's first map, portals whose attribute row holds 1 in column 2 are taken
            // out of both portals and entities.
            if (chapterInfo != null && chapterInfo[1] == 1)
            {
                for (int index = 0; index < stage.portals.size(); ++index)
                {
                    Combatant portal = (Combatant) stage.portals.elementAt(index);
                    short[] row;

                    if ((row = GameData.findAttrRow(portal.unitId)) != null && row.length > 2 && row[2] == 1)
                    {
                        stage.portals.removeElement(portal);
                        stage.entities.removeElement(portal);
                        // Removal shifts later elements down, so stepping back keeps the next
                        // portal from being skipped.
                        --index;
                    }
                }
            }

            BaseScene.stopSound(1);
            BaseScene.stopSound(2);
            return;
        }

        BaseScene.stopSound(1);
        BaseScene.stopSound(3);
        BaseScene.playSound(2, true);
    }

    /**
     * The town argument is not read; map 63 is entered at its default entrance.
     */
    public final void goToTown(int town)
    {
        this.enterMap(63, -1, null);
    }

    /**
     * Queues the files of the chapter holding mapId when it differs from the current map's
     * chapter, a chapter being named by its first map id.
     */
    public static void preloadChapter(int mapId)
    {
        int chapterHead = mapId;
        short currentHead = -1;
        int currentMap = -1;

        if (stage != null)
        {
            currentMap = stage.mapId;
        }

        // Maps 63, 1 and 8 skip the lookup, leaving chapterHead as the map id itself and
        // currentHead at -1.
        if (mapId != 63 && mapId != 1 && mapId != 8)
        {
            for (int chapter = 0; chapter < GameData.chapterMaps.length; ++chapter)
            {
                for (int index = 0; index < GameData.chapterMaps[chapter].length; ++index)
                {
                    // The target's chapter head is looked up just while no id groups are loaded;
                    // otherwise chapterHead stays the raw map id.
                    if (GameData.loadedIdGroups.size() == 0 && GameData.chapterMaps[chapter][index] == mapId)
                    {
                        chapterHead = GameData.chapterMaps[chapter][0];
                    }

                    if (GameData.chapterMaps[chapter][index] == currentMap)
                    {
                        currentHead = GameData.chapterMaps[chapter][0];
                    }
                }
            }
        }

        // Moving inside one chapter, for example between two maps of a row that starts with map
        // 20, gives equal heads and nothing is preloaded.
        if (currentHead == chapterHead)
        {
            return;
        }

        // The first preload group whose entry 0 equals the head is used: clearPending runs, then
        // entries 1 onward are queued as numeric file names.
        for (int group = 0; group < GameData.preloadGroups.length; ++group)
        {
            if (GameData.preloadGroups[group][0] == chapterHead)
            {
                GameData.clearPending();
                short[] files = GameData.preloadGroups[group];

                for (int index = 1; index < files.length; ++index)
                {
                    GameData.preloadFile(files[index] + "", true);
                }

                return;
            }
        }
    }

    /**
     * entities is used only when entranceId is 0, which keeps a given unit list. Any other value
     * loads the map's spawns, with -1 for the default entrance or otherwise the id of the entrance
     * unit.
     */
    public final void enterMap(int mapId, int entranceId, Vector entities)
    {
        if (stage == null)
        {
            stage = new MapRenderer();
        }

        tipStage = 0;
        stage.loadMap(mapId, false);
        // Columns 0 and 1 are the high and low 16 bits of the fill colour: 0x12 and 0x3456 give
        // 0x123456.
        stage.fillColor = (GameData.mapConfig[mapId - 1][0] << 16) + GameData.mapConfig[mapId - 1][1];
        this.backgroundIndex = (byte) GameData.mapConfig[mapId - 1][2];
        ambientEffectId = GameData.mapConfig[mapId - 1][5];

        // With a background image, MyMIDlet phase 1 tints it by columns 3 and 4 combined the same
        // way, and the tinted image replaces the entry in extraImages.
        if (MyMIDlet.phase == 1 && this.backgroundIndex != 0)
        {
            int tint = (GameData.mapConfig[mapId - 1][3] << 16) + GameData.mapConfig[mapId - 1][4];
            GameData.extraImages[this.backgroundIndex - 1] = GameData.tintImage(GameData.extraImages[this.backgroundIndex - 1], tint);
        }

        // Must run before the levelProgress checks and loadMapEntities, which read chapterInfo.
        this.findChapterPosition(mapId);

        // Leaving chapter maps drops progress and resets combo, time, gold and the map cache.
        if (chapterInfo == null)
        {
            levelProgress = -1;
            resetCounters();
        }

        stage.buildBackground(null);
        // A fresh list here means loadMapEntities starts from empty unless it swaps in a cached
        // list.
        stage.entities = new Vector();

        if (entranceId != 0)
        {
            this.loadMapEntities();
        }
        else
        {
            // With entranceId 0 the caller's list becomes the map's units as given; live kind-3
            // units of the hero's team in it are copied into followers with a 240000 ms lifetime
            // in frames, 4800 at a 50 ms frameDelay, and their targets cleared.
            stage.entities = entities;

            for (int index = 0; index < stage.entities.size(); ++index)
            {
                Combatant entity;

                if ((entity = (Combatant) stage.entities.elementAt(index)).team == player.team && entity.kind == 3 && entity.deathState == 0)
                {
                    Combatant follower;
                    (follower = GameData.applyStatDelta(entity, false)).lifeTicks = (short) (240000 / GameCanvas.frameDelay);
                    follower.target = null;
                    stage.followers.addElement(follower);
                }
            }

            // Rebuilds the portal list from the kind-11 units of the reused list.
            collectSpecialEntities();
        }

        if (chapterInfo != null)
        {
            // Progress only grows: re-entering an earlier map of the chapter keeps the higher
            // value.
            if (levelProgress < chapterInfo[1])
            {
                levelProgress = chapterInfo[1];
            }
        }
        else if (player != null && player.activeBuffs != null)
        {
            // Outside chapters the hero's active buffs are dropped and stats recomputed.
            player.activeBuffs.removeAllElements();
            player.recalcStats();
        }

        // The first entry builds the hero from template 0 with id 1 and a fresh inventory holding
        // items 3 and 4; after each add and refreshBuffs, the counts of activeBuffs slots 0 and 1
        // are set to 30 and 5, the slots that keys 1 and 3 use in onSelect.
        if (player == null)
        {
            (player = new Combatant()).templateId = 0;
            player.createSprite();
            player.id = 1;
            player.resetStats();
            GameData.resetInventory();
            GameData.addBagItem(3, GameData.heroData[0][36]);
            GameData.refreshBuffs();
            GameData.activeBuffs[0].count = 30;
            GameData.addBagItem(4, GameData.heroData[0][36]);
            GameData.refreshBuffs();
            GameData.activeBuffs[1].count = 5;
        }

        // For spawned maps the hero stands, then goes to the entrance unit's position when
        // entranceId names a unit found in entities, else to the map's default spot through
        // placePlayer.
        if (entranceId != 0)
        {
            player.stand();
            Combatant entrance;

            if (entranceId != -1 && (entrance = findEntityById(entranceId)) != null)
            {
                player.spawnX = (short) entrance.getX();
                player.spawnY = (short) entrance.getY();
                player.setX(player.spawnX);
                player.setY(player.spawnY);
            }
            else
            {
                stage.placePlayer(player);
            }

            // Followers are placed on the hero's position, lose their targets and join entities so
            // AI and painting see them.
            for (int index = 0; index < stage.followers.size(); ++index)
            {
                Combatant follower;
                (follower = (Combatant) stage.followers.elementAt(index)).spawnX = (short) player.getX();
                follower.spawnY = (short) player.getY();
                follower.setX(follower.spawnX);
                follower.setY(follower.spawnY);
                follower.target = null;
                stage.entities.addElement(follower);
            }
        }

        // The hero is appended after the map's units; startLevel takes it out again before caching
        // the list.
        stage.entities.addElement(player);
        this.afterLoad();
    }

    /**
     * Scans the chapter rows for mapId; break leaves just the inner loop, so a map listed in
     * several rows ends with the last row's chapter.
     */
    private void findChapterPosition(int mapId)
    {
        chapterInfo = null;

        for (int chapter = 0; chapter < GameData.chapterMaps.length; ++chapter)
        {
            for (int index = 0; index < GameData.chapterMaps[chapter].length; ++index)
            {
                if (GameData.chapterMaps[chapter][index] == mapId)
                {
                    chapterInfo = new byte[] { (byte) chapter, (byte) (index + 1) };
                    break;
                }
            }
        }

        if (chapterInfo != null && chapterInfo[1] == 0)
        {
            elapsedTicks = 0;
        }
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    private static Combatant findEntityById(int id)
    {
        for (int index = 0; index < stage.entities.size(); ++index)
        {
            Combatant entity;

            if ((entity = (Combatant) stage.entities.elementAt(index)).id == id)
            {
                return entity;
            }
        }

        return null;
    }

    /**
     * With no cached list for this map, builds units from the map's spawn rows: monsters, then
     * NPCs and portals through buildEntities, then items. A cached list is reused as it was left,
     * with portals collected again.
     */
    private void loadMapEntities()
    {
        Vector cached;

        if ((cached = (Vector) mapCache.get("map" + stage.mapId)) == null)
        {
            for (int index = 0; index < stage.map.monsters.size(); ++index)
            {
                Combatant monster = new Combatant();
                short[] spawn = (short[]) stage.map.monsters.elementAt(index);
                monster.templateId = spawn[0];
                monster.kind = 3;
                monster.aimMode = 0;
                monster.mapId = stage.mapId;
                // nextInt() % 20 lies in -19 to 19, so the idle counter starts between -9 and 29,
                // staggering the idle cycles in updateAI.
                monster.idleCounter = (byte) (FontSettings.random.nextInt() % 20 + 10);
                monster.frameStates = Combatant.createFrameStates();
                monster.id = 6000 + monster.templateId;
                monster.resetStats();

                // monsters of already cleared chapter maps are skipped, except two special ones
                if (chapterInfo != null && levelProgress >= chapterInfo[1] && monster.category != 23)
                {
                    // The exceptions are chapter 1 at progress 6 with templates 606 and 618, which
                    // stay on the map as kind 2, a kind onTick does not run AI for.
                    if (chapterInfo[0] != 1 || levelProgress != 6 || monster.templateId != 606 && monster.templateId != 618)
                    {
                        continue;
                    }

                    monster.kind = 2;
                }

                monster.createSprite();

                // Units whose sprite could not be created are left out.
                if (monster.body != null)
                {
                    monster.body.facing = 1;
                    // Makes ids unique per spawn row: template 5 at row 2 gives 6005 + 1002 * 1000
                    // = 1008005.
                    monster.id += (index + 1000) * 1000;
                    monster.unitId = spawn[3];
                    monster.spawnX = spawn[1];
                    monster.spawnY = spawn[2];
                    monster.setX(monster.spawnX);
                    monster.setY(monster.spawnY);
                    // Home point for updateAI's return-home rule.
                    monster.homeX = (short) monster.getX();
                    monster.homeY = (short) monster.getY();
                    stage.entities.addElement(monster);
                }
            }

            stage.entities = buildEntities(stage.entities);

            // Items are kind 10 on team 10; their id is the item id and their template comes from
            // item attribute 38.
            for (int index = 0; index < stage.map.items.size(); ++index)
            {
                Combatant item = new Combatant();
                short[] spawn = (short[]) stage.map.items.elementAt(index);
                item.kind = 10;
                item.mapId = stage.mapId;
                item.id = spawn[0];
                item.templateId = ActiveBuff.getAttr(spawn[0], 38);
                item.createSprite();

                if (item.body != null)
                {
                    item.spawnX = spawn[1];
                    item.spawnY = spawn[2];
                    item.team = 10;
                    item.unitId = spawn[3];
                    item.setX(item.spawnX);
                    item.setY(item.spawnY);
                    stage.entities.addElement(item);
                }
            }

            return;
        }

        stage.entities = cached;
        collectSpecialEntities();
    }

    /**
     * Adds the kind-11 units of the current list to portals without clearing it first; startLevel
     * empties portals before each map change.
     */
    private static void collectSpecialEntities()
    {
        for (int index = 0; index < stage.entities.size(); ++index)
        {
            Combatant entity;

            if ((entity = (Combatant) stage.entities.elementAt(index)).kind == 11)
            {
                stage.portals.addElement(entity);
            }
        }
    }

    /**
     * Appends the map's NPC spawns to entities, creating the list when null, and registers NPCs
     * that act as portals.
     */
    private static Vector buildEntities(Vector entities)
    {
        if (entities == null)
        {
            entities = new Vector();
        }

        for (int index = 0; index < stage.map.npcs.size(); ++index)
        {
            Combatant object = new Combatant();
            short[] spawn = (short[]) stage.map.npcs.elementAt(index);
            object.kind = 2;
            object.unitId = spawn[3];

            // unitId 4000 to 4999 marks kind 6; other NPCs stay kind 2.
            if (object.unitId >= 4000 & object.unitId < 5000)
            {
                object.kind = 6;
            }

            object.mapId = stage.mapId;
            object.templateId = spawn[0];
            object.createSprite();

            if (object.body != null)
            {
                object.spawnX = spawn[1];
                object.spawnY = spawn[2];
                object.team = 10;

                // A kind-2 NPC whose levelRemap row holds 105 in column 1 becomes a portal: kind
                // 11, placed 25 pixels lower, id template + 5000, and inactive when its attribute
                // row holds 1 in column 1. runScript's commands 4501 and 4502 take the same 25
                // back off when walking to a portal.
                if (object.kind == 2 && GameData.levelRemap[object.templateId - 101][1] == 105)
                {
                    object.kind = 11;
                    object.spawnY += 25;
                    object.id = object.templateId + 5000;
                    short[] row;

                    if ((row = GameData.findAttrRow(object.id)) != null && row[1] == 1)
                    {
                        object.active = false;
                    }

                    stage.portals.addElement(object);
                }

                object.setX(object.spawnX);
                object.setY(object.spawnY);
                entities.addElement(object);
            }
        }

        return entities;
    }

    /**
     * Draws BaseScene.message when its alignment matches the pass: 0 below the screen layer, 1
     * above it. 5000 ms after messageTime the message is cleared.
     */
    private static void drawDialogOverlay(Graphics g, boolean onTop)
    {
        if (BaseScene.message != null)
        {
            if (onTop && BaseScene.message.alignment == 1)
            {
                BaseScene.message.paint(g);

                if (GameCanvas.lastFrameTime - BaseScene.messageTime > 5000L)
                {
                    BaseScene.messageTime = 0L;
                    BaseScene.message = null;
                }
            }
            else if (!onTop && BaseScene.message.alignment == 0)
            {
                BaseScene.message.paint(g);

                if (GameCanvas.lastFrameTime - BaseScene.messageTime > 5000L)
                {
                    BaseScene.messageTime = 0L;
                    BaseScene.message = null;
                }
            }
        }
    }

    /**
     * Fade-in uses box style 88 minus the step, from 88 at state 100 down to 84 at 104; fade-out
     * states 10 to 99 use style 86.
     */
    private void drawFadeOverlay(Graphics g)
    {
        if (this.sceneState >= 100)
        {
            if (this.sceneState < 105)
            {
                Draw.drawBox(g, (short) (88 - (this.sceneState - 100)), 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
            }
        }
        else if (this.sceneState >= 10)
        {
            Draw.drawBox(g, (short) 86, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        }
    }

    /**
     * Draws the map frame: loading screen, fade, map, effects, projectiles, chapter pips, target
     * bar, tutorial, background overlay and cast icon, in that order; projectile hits are also
     * resolved here.
     */
    public final void paint(Graphics g)
    {
        // While loading, just the loading screen is drawn; phase 1 starts the scene task thread
        // and moves to 2 at once, so a single thread is started.
        if (phase > 0)
        {
            if (loadingScreen != null && loadingScreen.isShowing())
            {
                loadingScreen.draw(g);
                LoadingScreen.tick();
            }

            if (phase == 1)
            {
                new SceneTaskThread(this).start();
                phase = 2;
            }

            return;
        }

        // During the fade-out past its first step the map is not drawn, just the fade box, message
        // box and loading screen.
        if (this.sceneState > 10 && this.sceneState < 100)
        {
            this.drawFadeOverlay(g);

            if (this.messageBox != null)
            {
                this.messageBox.paint(g);
            }

            if (loadingScreen != null && loadingScreen.isShowing())
            {
                loadingScreen.draw(g);
                LoadingScreen.tick();
            }

            return;
        }

        if (stage != null)
        {
            stage.paint(g);
        }

        // Backward walk so removing dead effects does not skip the next one.
        if (this.effects != null)
        {
            for (int index = this.effects.size() - 1; index >= 0; --index)
            {
                ScriptParser effect;

                if (!(effect = (ScriptParser) this.effects.elementAt(index)).alive)
                {
                    this.effects.removeElementAt(index);
                }
                else
                {
                    // Effects are stored in map space and shifted by the camera just before
                    // drawing.
                    effect.setPosition(0 - MapRenderer.cameraX, 0 - MapRenderer.cameraY);
                    effect.draw(g);
                }
            }
        }

        if (floatingItems != null)
        {
            for (int index = floatingItems.size() - 1; index >= 0; --index)
            {
                // The lock covers one projectile at a time.
                synchronized (floatingItems)
                {
                    FloatingText item;
                    (item = (FloatingText) floatingItems.elementAt(index)).draw(g);

                    if (item.life <= 0)
                    {
                        floatingItems.removeElementAt(index);
                    }
                    else if (item.active && item.owner.team != player.team && FontSettings.intersects(player.getX(), player.getY(), player.getWidth(), player.getHeight(), item.x, item.y, item.width, item.height))
                    {
                        item.active = false;

                        // While the hero's stunTime is above 0, contact is spent without damage.
                        // Type 0 alone deals damage, and one with an effect spawns it at the
                        // hero's feet and is removed at once.
                        if (player.stunTime <= 0 && item.type == 0)
                        {
                            if (item.effectId != -1)
                            {
                                this.spawnEffect(item.effectId, player.getX() + player.getWidth() / 2, player.getY() + player.getHeight(), item.direction);
                                floatingItems.removeElementAt(index);
                            }

                            player.takeDamage(item.damage, item.element, null);

                            // After a hit, applySkillEffects runs with 2 for the owner if it is
                            // still alive.
                            if (item.owner != null && item.owner.deathState == 0)
                            {
                                ScreenStack.applySkillEffects(item.owner, (byte) 2, 0);
                            }
                        }
                    }
                    else if (item.active && item.owner.team == player.team)
                    {
                        // Friendly projectiles scan units from the end; the first of another team
                        // that overlaps takes the hit and the scan stops.
                        for (int other = stage.entities.size() - 1; other >= 0; --other)
                        {
                            Combatant victim;

                            if ((victim = (Combatant) stage.entities.elementAt(other)).team != item.owner.team && FontSettings.intersects(victim.getX(), victim.getY(), victim.getWidth(), victim.getHeight(), item.x, item.y, item.width, item.height))
                            {
                                item.active = false;

                                if (item.type == 0)
                                {
                                    if (item.effectId != -1)
                                    {
                                        this.spawnEffect(item.effectId, victim.getX() + victim.getWidth() / 2, victim.getY() + victim.getHeight(), item.direction);
                                        floatingItems.removeElementAt(index);
                                    }

                                    victim.takeDamage(item.damage, item.element, null);

                                    if (item.owner != null && item.owner.deathState == 0)
                                    {
                                        ScreenStack.applySkillEffects(item.owner, (byte) 2, 0);
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }

        if (chapterInfo != null)
        {
            // Progress pips are 12 pixels per chapter map, right-aligned 4 pixels from the edge: a
            // five-map chapter starts at layoutWidth - 64. The current map's pip is filled and
            // marked with sprite 156.
            int barWidth = 12 * GameData.chapterMaps[chapterInfo[0]].length;
            int left = GameCanvas.layoutWidth - 4 - barWidth;

            for (int index = 0; index < GameData.chapterMaps[chapterInfo[0]].length; ++index)
            {
                if (index == chapterInfo[1] - 1)
                {
                    Draw.fillRect(g, left + index * 12, 2, 10, 6, 16711680);
                    Draw.drawSprite(g, 156, left + index * 12 + 1, 8);
                }

                Draw.drawRect(g, left + index * 12, 2, 10, 6, 16777215);
            }
        }

        targetHud:
        {
            if (skillEffectTimer > 0)
            {
                if (skillTarget != null)
                {
                    // Breaking out also skips the countdown at the end, so skillEffectTimer holds
                    // while such a target stays selected.
                    if (skillTarget.maxHp == 0 || skillTarget.category == 23)
                    {
                        break targetHud;
                    }

                    // HP is shown as tier stacked bars. With maxHp 300 and tier 3, hpPerBar is
                    // 100; hp 250 gives barHp 50 and barIndex 2; hp 200 is corrected below to a
                    // full second layer (barIndex 1, barHp 100); hp 0 sets barsLeft to -1 so the
                    // count shows 0.
                    int hpPerBar = skillTarget.maxHp / skillTarget.tier;
                    int barHp = skillTarget.hp % hpPerBar;
                    int barIndex = skillTarget.hp / hpPerBar;
                    int barsLeft = skillTarget.hp / hpPerBar;

                    if (barHp == 0 && barIndex > 0)
                    {
                        --barIndex;
                        barHp = hpPerBar;
                        --barsLeft;
                    }

                    if (barHp == 0 && barIndex == 0)
                    {
                        barsLeft = -1;
                    }

                    // Draws barsLeft + 1, a separator sprite and the tier, for example 3 and 3 at
                    // hp 250.
                    Draw.drawSpriteNumber(g, true, barsLeft + 1, 155, GameCanvas.layoutWidth / 2 + 26, GameCanvas.layoutHeight / 20 + 4, 10, 15, true);
                    Draw.drawSprite(g, 157, GameCanvas.layoutWidth / 2 + 26 + 6, GameCanvas.layoutHeight / 20 + 8);
                    Draw.drawSpriteNumber(g, true, skillTarget.tier, 155, GameCanvas.layoutWidth / 2 + 26 + 10, GameCanvas.layoutHeight / 20 + 4, 10, 15, true);
                    int barX = GameCanvas.layoutWidth / 2 - 32;

                    // Frame sprite by tier; tiers above 4 get no frame.
                    switch (skillTarget.tier)
                    {
                        case 1:
                            Draw.drawSprite(g, 150, barX + 25, GameCanvas.layoutHeight / 20 + 3);
                            break;

                        case 2:
                            Draw.drawSprite(g, 151, barX + 25, GameCanvas.layoutHeight / 20 + 3);
                            break;

                        case 3:
                            Draw.drawSprite(g, 152, barX + 25, GameCanvas.layoutHeight / 20 + 3);
                            break;

                        case 4:
                            Draw.drawSprite(g, 153, barX + 35, GameCanvas.layoutHeight / 20 + 3);
                            break;

                        default:
                            break;
                    }

                    barX += 24;
                    // Filled pixels of the 54-pixel bar: barHp 50 of 100 gives 27.
                    int filled = barHp * 54 / hpPerBar;
                    Draw.fillRect(g, barX - 2, GameCanvas.layoutHeight / 20 + 19, 54, 4, 0);
                    Draw.fillRect(g, barX - 1, GameCanvas.layoutHeight / 20 + 19, 54, 2, 15122852);
                    // The unfilled part uses colour barIndex and the filled part uses barIndex +
                    // 1. The trail below reads trailColors up to barIndex + 2, which is rank + 1.
                    // That is why both palettes hold six entries and rank stops at 4.
                    Draw.fillRect(g, barX - 1, GameCanvas.layoutHeight / 20 + 19, 54, 3, this.barColors[barIndex]);
                    Draw.fillRect(g, barX - 1, GameCanvas.layoutHeight / 20 + 19, filled, 3, this.barColors[barIndex + 1]);

                    // the damage trail shrinks a little every frame
                    if (skillTarget.damageTrail > 0)
                    {
                        // hpPerBar / 54 is HP per pixel, so the trail shrinks by 4 pixels a frame
                        // when longer than a bar, 3 when it spills into the next layer, and 2, 1
                        // or half a pixel as it gets short. With hpPerBar 540 that is 40, 30, 20,
                        // 10 or 5 HP per frame.
                        if (skillTarget.damageTrail > hpPerBar)
                        {
                            int nextBar = barIndex + 1;
                            // overflow is already below hpPerBar, so overflow / hpPerBar is 0 and
                            // colorIndex equals barIndex + 1.
                            int overflow = (skillTarget.damageTrail - (hpPerBar - barHp)) % hpPerBar;
                            int colorIndex = nextBar + overflow / hpPerBar;
                            Draw.fillRect(g, barX - 1 + filled, GameCanvas.layoutHeight / 20 + 19, 54 - filled, 2, this.trailColors[colorIndex - 1]);
                            Draw.fillRect(g, barX - 1, GameCanvas.layoutHeight / 20 + 19, overflow * 54 / hpPerBar, 3, this.trailColors[colorIndex]);
                            skillTarget.damageTrail -= hpPerBar / 54 << 2;
                        }
                        else if (barHp + skillTarget.damageTrail > hpPerBar)
                        {
                            int overflow = (skillTarget.damageTrail - (hpPerBar - barHp)) % hpPerBar;
                            Draw.fillRect(g, barX - 1 + filled, GameCanvas.layoutHeight / 20 + 19, 54 - filled, 2, this.trailColors[barIndex + 1]);
                            Draw.fillRect(g, barX - 1, GameCanvas.layoutHeight / 20 + 19, overflow * 54 / hpPerBar, 3, this.trailColors[barIndex + 2]);
                            skillTarget.damageTrail -= hpPerBar / 54 * 3;
                        }
                        else
                        {
                            Draw.fillRect(g, barX - 1 + filled, GameCanvas.layoutHeight / 20 + 19, 54 * skillTarget.damageTrail / hpPerBar, 3, this.trailColors[barIndex + 1]);

                            if (skillTarget.damageTrail % hpPerBar > hpPerBar / 2)
                            {
                                skillTarget.damageTrail -= hpPerBar / 54 << 1;
                            }
                            else if (skillTarget.damageTrail % hpPerBar > hpPerBar / 4)
                            {
                                skillTarget.damageTrail -= hpPerBar / 54;
                            }
                            else
                            {
                                skillTarget.damageTrail -= hpPerBar / 54 / 2;
                            }
                        }

                        // Keeps the trail from going negative after the last step.
                        if (skillTarget.damageTrail < 0)
                        {
                            skillTarget.damageTrail = 0;
                        }
                    }

                    Draw.drawSprite(g, 147, GameCanvas.layoutWidth / 2 - 35, GameCanvas.layoutHeight / 20);
                    Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                    CachedImage portrait;

                    // The portrait comes from headImages by the target's first portrait entry; a
                    // null image is skipped.
                    if ((portrait = GameData.headImages[skillTarget.portrait[0]]) != null)
                    {
                        Draw.drawImage(g, portrait, GameCanvas.layoutWidth / 2 - 32, GameCanvas.layoutHeight / 20 + 4);
                    }

                    // Blinks the defeated mark: drawn 3 frames out of every 6.
                    if (skillTarget.hp <= 0 && skillEffectTimer % 6 < 3)
                    {
                        Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                        Draw.drawImage(g, this.defeatedMark, GameCanvas.layoutWidth / 2 - 32 + 1, GameCanvas.layoutHeight / 20 + 4 + 1);
                    }

                    Draw.drawSprite(g, 149, barX - 27, GameCanvas.layoutHeight / 20 - 3);
                    skillTarget.drawBuffIcons(g, GameCanvas.layoutWidth / 2 - 34, GameCanvas.layoutHeight / 20 + 25);
                }

                // Ends the display: the trail is cleared and the target released.
                if (--skillEffectTimer <= 0)
                {
                    skillTarget.damageTrail = 0;
                    skillTarget = null;
                }
            }
        }

        if (this.tutorialPanel != null)
        {
            this.tutorialPanel.draw(g);
        }

        // With MyMIDlet phase not 0, the clip is reset and the map's background image is drawn
        // after the HUD.
        if (MyMIDlet.phase != 0)
        {
            Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);

            if (this.backgroundIndex > 0)
            {
                Draw.drawImage(g, GameData.extraImages[this.backgroundIndex - 1], 0, 0);
            }
        }

        // After a hero cast, shows the icon from skill table column 51 beside sprite 117 for
        // castTicks frames; castingSkillId holds a slot number and is used as the table row here.
        if (castingSkillId != -1 && MyMIDlet.phase == 1 && SkillState.getShort(castingSkillId, (byte) 51) > 0)
        {
            short icon = GameData.skillTable[castingSkillId][51];
            Draw.drawSprite(g, 117, GameCanvas.layoutWidth / 4 - 18, GameCanvas.layoutHeight / 4 - 15);
            Draw.drawSprite(g, icon, GameCanvas.layoutWidth / 4, GameCanvas.layoutHeight / 4);

            if (--castTicks <= 0)
            {
                castingSkillId = -1;
            }
        }
    }

    /**
     * Repeated hits on the same unit raise skillCombo to at most 3; a different unit resets it to
     * 1 and clears the old unit's damage trail. Either way the bar shows for skillEffectDuration
     * frames.
     */
    public static void onHit(Combatant target)
    {
        if (target == skillTarget)
        {
            if (++skillCombo > 3)
            {
                skillCombo = 3;
            }
        }
        else
        {
            if (skillTarget != null)
            {
                skillTarget.damageTrail = 0;
            }

            skillCombo = 1;
        }

        skillTarget = target;
        skillEffectTimer = skillEffectDuration;
    }

    /**
     * When the unit on the bar is passed in, it stays shown for 20 more frames with its trail
     * cleared; any other unit leaves the HUD as it is.
     */
    public static void clearSkillTarget(Combatant target)
    {
        if (skillTarget == target)
        {
            skillEffectTimer = 20;
            target.damageTrail = 0;
        }
    }

    /**
     * Coordinates are in map space, and the effect is owned by this scene's effects list.
     */
    public final void spawnEffect(int effectId, int screenX, int screenY, byte direction)
    {
        ScriptParser effect;
        (effect = new ScriptParser(effectId, this, -1)).setX(screenX);
        effect.setY(screenY);
        effect.facing = direction;
        this.effects.addElement(effect);
    }

    /**
     * Draws the HUD layer: ready cards, messages, the screen layer and the head dialog in normal
     * play, then fade-in boxes and the message box.
     */
    public final void paintOverlay(Graphics g)
    {
        if (this.sceneState == 0)
        {
            // Outside chapters and away from town map 63, cards are discarded instead of drawn.
            if (chapterInfo == null && stage.mapId != 63)
            {
                if (readyCards.size() > 0)
                {
                    readyCards.removeAllElements();
                }
            }
            else
            {
                // at most two "skill ready" cards slide in from the left
                for (int index = 0; index < 2; ++index)
                {
                    // Card states: 0 slides in from x -95 by 5 a frame and reaches x 0 after 19
                    // frames; 1 fixes speed at 6 and counts the hold from 80 down past 0, 81
                    // frames; 2 slides out with speed growing each frame and is removed once past
                    // -95.
                    if (index < readyCards.size())
                    {
                        int[] card;

                        if ((card = (int[]) readyCards.elementAt(index))[0] == 0)
                        {
                            card[2] += card[5];

                            if (card[2] >= 0)
                            {
                                card[0] = 1;
                            }
                        }
                        else if (card[0] == 2)
                        {
                            if (card[2] < -95)
                            {
                                readyCards.removeElementAt(index);
                                // Stepping back lets the next card take this slot in the same
                                // frame.
                                --index;
                            }
                            else
                            {
                                card[2] -= card[5];
                                ++card[5];
                            }
                        }
                        else if (card[0] == 1)
                        {
                            card[5] = 6;

                            if (card[4] < 0)
                            {
                                card[0] = 2;
                            }
                            else
                            {
                                --card[4];
                            }
                        }

                        Draw.fillRoundRect(g, card[2], card[3], 36, 50, 3476747);
                        Draw.fillRoundRect(g, card[2] + 1, card[3] + 2, 34, 46, 14981445);
                        Draw.fillRoundRect(g, card[2] + 4, card[3] + 8, 29, 26, 16776646);
                        // card[1] holds the skill id.
                        this.layer.layout.drawSkillIcon(g, card[2] + 7, card[3] + 10, card[1]);
                        Draw.drawSprite(g, 176, card[2] + 4, card[3] + 34);
                    }
                }
            }

            // Messages aligned 0 draw under the layer, those aligned 1 over it.
            drawDialogOverlay(g, false);

            // While the loading screen shows, the layer and combo HUD are not drawn; the combo HUD
            // appears just when the layer holds no elements.
            if (loadingScreen == null || !loadingScreen.isShowing())
            {
                if (this.layer != null && this.layer.isEmpty())
                {
                    this.comboHud.draw(g);
                }

                this.layer.paint(g, true);
            }

            drawDialogOverlay(g, true);

            if (this.dialogs != null && this.dialogs.size() > 0)
            {
                ((LevelScene) this.dialogs.elementAt(0)).draw(g);
            }
        }

        // Fade-in boxes are drawn here above the HUD, while paint draws the fade-out ones.
        if (this.sceneState >= 100)
        {
            this.drawFadeOverlay(g);
        }

        // The message box is drawn last so it sits on top.
        if (this.messageBox != null)
        {
            this.messageBox.paint(g);
        }
    }

    /**
     * False while a dialog waits.
     */
    public final boolean isIdle()
    {
        if (this.dialogs != null && this.dialogs.size() > 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Effect callback: an effect in play mode 3 at frame 0 is switched to animation 1 from its
     * first frame.
     */
    public final void onExit(ScriptParser effect)
    {
        if (effect.playMode == 3 && effect.frame == 0)
        {
            effect.setAnimation((short) 1);
            effect.animator.setFrame((short) 0);
        }
    }

    public final void onEnter(ScriptParser effect)
    {
    }

    /**
     * Keys are ignored while loading, during any transition (sceneState above 0), or while a
     * pending charged skill has column 12 equal to 2. Otherwise the head dialog takes the key
     * first, then the layer, then the hero.
     */
    protected final void onKeyPressed(int key)
    {
        if ((loadingScreen == null || !loadingScreen.isShowing())
                && (Combatant.pendingItem == null || !(Combatant.pendingItem instanceof SkillState) || SkillState.getShort(((SkillState) Combatant.pendingItem).id, (byte) 12) != 2)
                && this.sceneState <= 0)
        {
            if (this.dialogs != null && this.dialogs.size() > 0)
            {
                LevelScene dialog;
                (dialog = (LevelScene) this.dialogs.elementAt(0)).handleKey(KeyCodes.toAction(key), key);

                // State 2 means the dialog has finished; it leaves the line here.
                if (dialog.state == 2 && this.dialogs.size() > 0)
                {
                    this.dialogs.removeElementAt(0);
                }

                // While other dialogs still wait, the key stops here and the finished dialog's
                // commands, scripts and finish event are not run.
                if (this.dialogs.size() != 0)
                {
                    return;
                }

                if (dialog.commandIds != null)
                {
                    for (int index = 0; index < dialog.commandIds.length; ++index)
                    {
                        this.layer.commandHandler.onEvent(dialog.commandIds[index], null);
                    }
                }

                if (dialog.scriptIds != null)
                {
                    for (int index = 0; index < dialog.scriptIds.length; ++index)
                    {
                        this.runScript(dialog.scriptIds[index]);
                    }
                }

                // A finish event id is recorded through markFinished and the queue head is
                // dropped.
                if (dialog.finishEventId != 0)
                {
                    markFinished(dialog.finishEventId);
                    eventQueue.removeElementAt(0);
                }

                // nextDialogId -9999, or a dialog added by the scripts above, keeps the key from
                // reaching the layer and the hero.
                if (dialog.nextDialogId == -9999 || this.dialogs.size() != 0)
                {
                    return;
                }
            }

            if (eventQueue != null && eventQueue.size() > 0)
            {
                // With events queued, keys reach the layer just when one of these element ids is
                // present, such as the save screens 9003 and 9006 pushed by events; otherwise the
                // key is swallowed.
                if (this.layer.findElement((short) 9003) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                if (this.layer.findElement((short) 30000) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                if (this.layer.findElement((short) 7099) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                if (this.layer.findElement((short) 7012) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                if (this.layer.findElement((short) 30001) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                if (this.layer.findElement((short) 4) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                if (this.layer.findElement((short) 9006) != null)
                {
                    this.layer.handleKey(key);
                    return;
                }

                return;
            }

            // The player acts only on keys the screen layer does not take, and not while silenced or
            // in action 5.
            if (!this.layer.handleKey(key))
            {
                if (player.silenced || player.body.state == 5)
                {
                    return;
                }

                player.performAction(key, -1, true);
            }
        }
    }

    /**
     * Key releases go to the hero just with no events queued, an empty layer, and the hero neither
     * silenced nor in action 5.
     */
    protected final void onKeyReleased(int key)
    {
        if (eventQueue != null && eventQueue.size() > 0)
        {
            return;
        }

        if (!this.layer.isEmpty())
        {
            return;
        }

        if (!player.silenced && player.body.state != 5)
        {
            player.handleInput(key, -1);
        }
    }

    /**
     * Keys 1 and 3 use the quick items in activeBuffs slots 0 and 1; keys 7, 9, 0, 10 and 11 cast
     * skill slots 0, 1, 3, 2 and 4. Nothing happens while events are queued, and skills wait while
     * another use is pending.
     */
    public final void onSelect(int key)
    {
        if (eventQueue != null && eventQueue.size() > 0)
        {
            return;
        }

        if (key == 1)
        {
            ActiveBuff slot;

            if ((slot = GameData.activeBuffs[0]) != null)
            {
                Combatant.useItem(slot);
            }

            return;
        }

        if (key == 3)
        {
            ActiveBuff slot;

            if ((slot = GameData.activeBuffs[1]) != null)
            {
                Combatant.useItem(slot);
            }

            return;
        }

        if (key == 7)
        {
            // Slot 0 has no learned check here; findSkill still refuses an unlearned skill with a
            // message.
            if (isReadyForSkill(player))
            {
                this.tryCastSkill(0, player, null);
            }
        }
        else if (key == 9)
        {
            if (isReadyForSkill(player) && ((SkillState) player.skills.elementAt(1)).learned)
            {
                this.tryCastSkill(1, player, null);
            }
        }
        else if (key == 0)
        {
            if (isReadyForSkill(player) && ((SkillState) player.skills.elementAt(3)).learned)
            {
                this.tryCastSkill(3, player, null);
            }
        }
        else if (key == 10)
        {
            if (isReadyForSkill(player) && ((SkillState) player.skills.elementAt(2)).learned)
            {
                this.tryCastSkill(2, player, null);
            }
        }
        else if (key == 11 && isReadyForSkill(player) && ((SkillState) player.skills.elementAt(4)).learned)
        {
            this.tryCastSkill(4, player, null);
        }
    }

    /**
     * True when no charged skill or item use is waiting; the caster argument is not read, so the
     * pending state is shared by all casters.
     */
    private static boolean isReadyForSkill(Combatant caster)
    {
        if (Combatant.pendingUser == null && Combatant.pendingItem == null && Combatant.pendingUseTimer == 0L)
        {
            return true;
        }

        return false;
    }

    /**
     * Clears per-run counters and the map cache; map1's list is put back after the clear.
     */
    private static void resetCounters()
    {
        Vector firstMap = (Vector) mapCache.get("map1");
        mapCache.clear();

        if (firstMap != null)
        {
            mapCache.put("map1", firstMap);
        }

        ComboHud.hitCount = 0;
        ComboHud.comboTimer = 0;
        ComboHud.maxCombo = 0;
        ComboHud.comboCount = 0;
        elapsedTicks = 0;
        goldEarned = 0;
    }

    /**
     * Cast entry for keys and AI: skills with a charge time in column 13 wait in Combatant's
     * pending fields, others go to castSkill now.
     */
    private void tryCastSkill(int slot, Combatant caster, Combatant target)
    {
        SkillState skill = findSkill(slot, caster);

        if (skill == null)
        {
            return;
        }

        // skills with a charge time are started later by the pending state
        if (SkillState.getShort(skill.id, (byte) 13) != -1)
        {
            if (skill.cooldown > 0)
            {
                BaseScene.showDefaultMessage(GameData.getInfoText(113));
                return;
            }

            // Stores the skill, its charge time from column 13 and the caster; isReadyForSkill
            // then blocks other casts until these fields clear.
            Combatant.pendingItem = skill;
            Combatant.pendingUseTimer = SkillState.getShort(skill.id, (byte) 13);
            Combatant.pendingUser = caster;
            return;
        }

        castSkill(slot, caster, target);
    }

    /**
     * Non-hero casters get the first skill whose column 3 equals slot; the hero's skills are
     * indexed by slot directly, and an unlearned one shows a fixed message and gives null.
     */
    private static SkillState findSkill(int slot, Combatant caster)
    {
        SkillState skill = null;

        if (caster != player)
        {
            for (int index = 0; index < caster.skills.size(); ++index)
            {
                if (slot == SkillState.getShort(((SkillState) caster.skills.elementAt(index)).id, (byte) 3))
                {
                    skill = (SkillState) caster.skills.elementAt(index);
                    break;
                }
            }
        }
        else if (!(skill = (SkillState) player.skills.elementAt(slot)).learned)
        {
            String text = "\u4f60\u8fd8\u672a\u5b66\u4e60\u8be5\u6280\u80fd,\u65e0\u6cd5\u4f7f\u7528";
            BaseScene.showDefaultMessage(text);
            return null;
        }

        if (skill == null)
        {
            return null;
        }

        return skill;
    }

    /**
     * The checks run in this order: silenced, action 5, a random roll against the percent chance in
     * column 53, attack actions 7 to 12, cooldown, the MP cost in column 11, and the HP cost in
     * column 10 as a percent of maxHp. For example, maxHp 400 with cost 25 needs at least 100 HP
     * and spends 100.
     */
    public static void applySkill(SkillState skill, int slot, Combatant caster, Combatant target)
    {
        // A null skill is built from the slot with GameData.createSkill, so a caller may pass a
        // slot alone.
        if (skill == null)
        {
            skill = GameData.createSkill(slot);
        }

        boolean canCast;

        if (caster.silenced)
        {
            canCast = false;
        }
        else if (caster.body.state == 5)
        {
            canCast = false;
        }
        else if (Collision.random(100, false) > SkillState.getShort(skill.id, (byte) 53))
        {
            canCast = false;
        }
        else if (caster.body.state >= 7 && caster.body.state < 13)
        {
            canCast = false;
        }
        else if (skill != null)
        {
            if (skill.cooldown > 0)
            {
                if (caster == player)
                {
                    BaseScene.showDefaultMessage(GameData.getInfoText(113));
                }

                canCast = false;
            }
            else if (caster.mp < GameData.skillTable[skill.id][11])
            {
                if (caster == player)
                {
                    BaseScene.showDefaultMessage(GameData.getInfoText(120));
                    // For the hero, lacking MP also lays out the layout's second message in its
                    // text box 110 pixels above the bottom, four lines plus 4 pixels tall, and
                    // shows it for layout.duration.
                    Layout layout;
                    (layout = GameCanvas.getInstance().scene.layer.layout).textBox.layoutText(layout.messages[1], (byte) 3, 23, GameCanvas.layoutHeight - 110, (FontSettings.lineHeight << 2) + 4, -1);
                    layout.textBox.setBounds(layout.textBox.bounds[0], layout.textBox.bounds[1], layout.textBox.bounds[2], layout.textBox.bounds[3], true);
                    layout.textBox.drawMode = 7;
                    layout.visible = true;
                    layout.timer = layout.duration;
                }

                canCast = false;
            }
            else
            {
                if (SkillState.getShort(skill.id, (byte) 10) != -1)
                {
                    if (caster.hp < caster.maxHp * SkillState.getShort(skill.id, (byte) 10) / 100)
                    {
                        if (caster == player)
                        {
                            BaseScene.showDefaultMessage(GameData.getInfoText(121));
                        }

                        canCast = false;
                    }
                    else
                    {
                        caster.hp -= caster.maxHp * SkillState.getShort(skill.id, (byte) 10) / 100;
                        caster.mp -= GameData.skillTable[skill.id][11];
                        canCast = true;
                    }
                }
                else
                {
                    caster.mp -= GameData.skillTable[skill.id][11];
                    canCast = true;
                }
            }
        }
        else
        {
            canCast = true;
        }

        if (canCast)
        {
            // A hero cast records the slot for paint's cast icon and sends the first ready card
            // whose second value equals the slot into its slide-out state.
            if (caster == player)
            {
                castingSkillId = (short) slot;
                castTicks = castDelay;

                if (readyCards != null && readyCards.size() > 0)
                {
                    for (int index = 0; index < readyCards.size(); ++index)
                    {
                        int[] card;

                        if ((card = (int[]) readyCards.elementAt(index))[1] == slot)
                        {
                            card[0] = 2;
                            break;
                        }
                    }
                }
            }

            if (caster.body.state >= 7 && caster.body.state < 13)
            {
                return;
            }

            // Non-hero casters with a speechId show that text in a bubble 50 pixels above them for
            // 4000 ms worth of frames.
            if (caster != player && caster.speechId != -1)
            {
                caster.bubbleTimer = (short) (4000 / GameCanvas.frameDelay);
                caster.showBubble = true;
                caster.speechBubble.layoutText(GameData.getInfoText(caster.speechId), (byte) 3, caster.getX(), caster.getY() - 50, FontSettings.lineHeight * 7, -1);
            }

            // Column 16 is the body action, 17 the effect spawned on the caster and 47 a flag that
            // defers the skill.
            short action = SkillState.getShort(skill.id, (byte) 16);
            short effect = SkillState.getShort(skill.id, (byte) 17);
            byte delayed = SkillState.getByte(skill.id, (byte) 47);

            if (slot == 2)
            {
                BaseScene.playSound(11, false);
            }

            if (delayed == 0)
            {
                if (action != -1)
                {
                    caster.body.setAction(action, 0);
                }

                if (effect != -1)
                {
                    // The hero passes the slot to spawnEffects, other casters slot - 1.
                    if (caster == player)
                    {
                        caster.spawnEffects((short) 0, (byte) 0, effect, 1, slot, 0, caster, null);
                    }
                    else
                    {
                        // Without a target, a non-hero cast ends after spawning its effect,
                        // skipping the splash, summons and cooldown below.
                        if (target == null)
                        {
                            caster.spawnEffects((short) 0, (byte) 0, effect, 1, slot - 1, 0, caster, null);
                            return;
                        }

                        caster.spawnEffects((short) 0, (byte) 0, effect, 1, slot - 1, 0, caster, null);
                    }
                }
                else if (SkillState.getShort(skill.id, (byte) 18) != -1)
                {
                    int areaX = 0;
                    int areaY = 0;
                    short areaWidth = 0;
                    short areaHeight = 0;
                    byte shape = SkillState.getByte(skill.id, (byte) 20);
                    short width = SkillState.getShort(skill.id, (byte) 22);
                    short height = SkillState.getShort(skill.id, (byte) 21);
                    short anchor;

                    if ((anchor = SkillState.getByte(skill.id, (byte) 26)) == 1)
                    {
                        if (shape == 1)
                        {
                            areaX = caster.getX() + caster.getWidth() / 2 - width / 2;
                            areaWidth = width;
                            // Vertically the area is centred on the caster's feet line.
                            areaY = caster.getY() + caster.getHeight() - height / 2;
                            areaHeight = height;
                        }
                        else if (shape == 2)
                        {
                            if (caster.body.facing == 1)
                            {
                                areaX = caster.getX() + caster.getWidth() / 2 - width;
                                areaWidth = width;
                                areaY = caster.getY() + caster.getHeight() - height / 2;
                                areaHeight = height;
                            }
                            else if (caster.body.facing == 0)
                            {
                                areaX = caster.getX() - caster.getWidth() / 2;
                                areaWidth = width;
                                areaY = caster.getY() + caster.getHeight() - height / 2;
                                areaHeight = height;
                            }
                        }
                    }
                    else if (anchor == 2)
                    {
                        if (caster.body.facing == 1)
                        {
                            areaX = caster.getX() - 100 - width / 2;
                            areaWidth = width;
                            areaY = caster.getY() + caster.getHeight() - height / 2;
                            areaHeight = height;
                        }
                        else if (caster.body.facing == 0)
                        {
                            areaX = caster.getX() - caster.getWidth() / 2 + 100;
                            areaWidth = width;
                            areaY = caster.getY() + caster.getHeight() - height / 2;
                            areaHeight = height;
                        }
                    }

                    short maxHits = SkillState.getShort(skill.id, (byte) 23);
                    short targetMode = SkillState.getShort(skill.id, (byte) 25);

                    // Units are tested by a 9-pixel strip at their feet. targetMode 4 hits the
                    // caster, 3 any live unit, 2 live enemies not on team 10 or category 23, 5
                    // live allies, 6 nothing, other values anything; column 23 caps the hits, and
                    // each hit spawns the column-18 effect on the unit.
                    for (int index = 0; index < stage.entities.size(); ++index)
                    {
                        Combatant other;

                        if ((other = (Combatant) stage.entities.elementAt(index)).kind != 10 && other.active && (targetMode == 4 ? other == caster
                                : targetMode == 3 ? other.deathState == 0 && other.active
                                : targetMode == 2 ? other.deathState == 0 && other.team != caster.team && other.team != 10 && other.category != 23
                                : targetMode == 5 ? other.deathState == 0 && other.team == caster.team : targetMode != 6)
                                && FontSettings.intersects(other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9, areaX, areaY, areaWidth, areaHeight))
                        {
                            if (maxHits <= 0)
                            {
                                break;
                            }

                            maxHits--;
                            other.spawnEffects((short) 0, (byte) 0, GameData.skillTable[skill.id][18], 1, skill.id, 0, caster, null);
                        }
                    }
                }

                short firstValue = SkillState.getShort(skill.id, (byte) 32);
                short firstDuration = SkillState.getShort(skill.id, (byte) 33);
                short secondValue = SkillState.getShort(skill.id, (byte) 35);
                short secondDuration;

                // A splash runs when either value and duration pair (columns 32 and 33, or 35 and
                // 36) is set. It is centred on the target when one is given, else on the caster,
                // and anchor 2 shifts 40 pixels here instead of 100.
                if ((secondDuration = SkillState.getShort(skill.id, (byte) 36)) != -1 && secondValue != -1 || firstDuration != -1 && firstValue != -1)
                {
                    Combatant center = caster;

                    if (target != null)
                    {
                        center = target;
                    }

                    int areaX = 0;
                    int areaY = 0;
                    short areaWidth = 0;
                    short areaHeight = 0;
                    short firstEffect = SkillState.getShort(skill.id, (byte) 31);
                    short secondEffect = SkillState.getShort(skill.id, (byte) 34);

                    if (firstEffect != -1 || secondEffect != -1)
                    {
                        byte shape = SkillState.getByte(skill.id, (byte) 20);
                        short width = SkillState.getShort(skill.id, (byte) 22);
                        short height = SkillState.getShort(skill.id, (byte) 21);
                        short anchor;

                        if ((anchor = SkillState.getByte(skill.id, (byte) 26)) == 1)
                        {
                            if (shape == 1)
                            {
                                areaX = center.getX() + center.getWidth() / 2 - width / 2;
                                areaWidth = width;
                                areaY = center.getY() + center.getHeight() - height / 2;
                                areaHeight = height;
                            }
                            else if (shape == 2)
                            {
                                if (center.body.facing == 1)
                                {
                                    areaX = center.getX() + center.getWidth() / 2 - width;
                                    areaWidth = width;
                                    areaY = center.getY() + center.getHeight() - height / 2;
                                    areaHeight = height;
                                }
                                else if (center.body.facing == 0)
                                {
                                    areaX = center.getX() - center.getWidth() / 2;
                                    areaWidth = width;
                                    areaY = center.getY() + center.getHeight() - height / 2;
                                    areaHeight = height;
                                }
                            }
                        }
                        else if (anchor == 2)
                        {
                            if (center.body.facing == 1)
                            {
                                areaX = center.getX() - 40 - width / 2;
                                areaWidth = width;
                                areaY = center.getY() + center.getHeight() - height / 2;
                                areaHeight = height;
                            }
                            else if (center.body.facing == 0)
                            {
                                areaX = center.getX() - center.getWidth() / 2 + 40;
                                areaWidth = width;
                                areaY = center.getY() + center.getHeight() - height / 2;
                                areaHeight = height;
                            }
                        }

                        // Each effect gets its own triggerSkillSplash pass with the other passed
                        // as -1, so both can reach the same units.
                        if (firstEffect != -1)
                        {
                            triggerSkillSplash(skill, areaX, areaY, areaWidth, areaHeight, center, firstEffect, (short) -1, null);
                        }

                        if (secondEffect != -1)
                        {
                            triggerSkillSplash(skill, areaX, areaY, areaWidth, areaHeight, center, (short) -1, secondEffect, null);
                        }
                    }
                }

                // buffs only apply to skills without a hit effect
                if (SkillState.getShort(skill.id, (byte) 17) == -1 && SkillState.getShort(skill.id, (byte) 18) == -1)
                {
                    // Columns 39 to 41 and 42 to 44 describe two summons: a unit id, a duration in
                    // seconds turned into frames (30 s at 50 ms gives 600; -1 passes through as
                    // -1) and a third value given to summonMinions unchanged. A zero in the first
                    // or second column skips that summon.
                    if (SkillState.getShort(skill.id, (byte) 39) != 0 && SkillState.getByte(skill.id, (byte) 40) != 0)
                    {
                        if (SkillState.getShort(skill.id, (byte) 40) == -1)
                        {
                            caster.summonMinions(SkillState.getShort(skill.id, (byte) 39), (short) -1, SkillState.getShort(skill.id, (byte) 41));
                        }
                        else
                        {
                            caster.summonMinions(SkillState.getShort(skill.id, (byte) 39), (short) (SkillState.getShort(skill.id, (byte) 40) * 1000 / GameCanvas.frameDelay), SkillState.getShort(skill.id, (byte) 41));
                        }
                    }

                    if (SkillState.getShort(skill.id, (byte) 42) != 0 && SkillState.getByte(skill.id, (byte) 43) != 0)
                    {
                        if (SkillState.getShort(skill.id, (byte) 43) == -1)
                        {
                            caster.summonMinions(SkillState.getShort(skill.id, (byte) 42), (short) -1, SkillState.getShort(skill.id, (byte) 44));
                        }
                        else
                        {
                            caster.summonMinions(SkillState.getShort(skill.id, (byte) 42), (short) (SkillState.getShort(skill.id, (byte) 43) * 1000 / GameCanvas.frameDelay), SkillState.getShort(skill.id, (byte) 44));
                        }
                    }
                }
            }
            else
            {
                // The slot waits in pendingSkill and just the body action starts now.
                caster.pendingSkill = (short) slot;

                if (action != -1)
                {
                    caster.body.setAction(action, 0);
                }
            }

            // The cooldown restarts at cooldownMax; onTick counts it down and adds a ready card
            // for the hero at zero.
            skill.cooldown = skill.cooldownMax;
        }
    }

    /**
     * Looks the skill up with findSkill and applies it at once, without tryCastSkill's charge-time
     * path; updateAI uses it for self casts and picked targets.
     */
    public static void castSkill(int slot, Combatant caster, Combatant target)
    {
        SkillState skill;

        if ((skill = findSkill(slot, caster)) == null)
        {
            return;
        }

        applySkill(skill, slot, caster, target);
    }

    /**
     * A roll below hitRate attacks. Without a projectile the damage lands at once. A hit on the
     * player fires contactEventId once. A miss restarts the attack interval.
     */
    private void updateAttack(Combatant attacker)
    {
        int roll = Collision.random(100, false);

        if (attacker.body.state < 13 && roll < attacker.hitRate)
        {
            attacker.performAction(-1, 18, false);

            if (attacker.pendingSpecial == null)
            {
                int damage = attacker.calcDamage(attacker.target, 100);
                attacker.target.takeDamage(damage, attacker.element, attacker);

                if (attacker.target == player && attacker.contactEventId != 0)
                {
                    this.queueEvents(new short[] { 0, attacker.contactEventId });
                    attacker.contactEventId = 0;
                }

                ScreenStack.applySkillEffects(attacker, (byte) 2, 0);
            }

            return;
        }

        // attackTimer 0 restarts the count that onTick adds to.
        attacker.attackTimer = 0L;
    }

    /**
     * Compares feet points (horizontal centre, bottom edge) on each axis: actor feet at (110, 80),
     * target at (150, 85) and range 30 give an x gap of 40, so the actor chases.
     */
    private boolean isInRange(Combatant actor, Combatant target, short range)
    {
        int actorX = actor.getX() + actor.getWidth() / 2;
        int actorY = actor.getY() + actor.getHeight();
        int targetX = target.getX() + target.getWidth() / 2;
        int targetY = target.getY() + target.getHeight();

        // The actor counts as in range when it is within range on both axes. Otherwise it
        // switches to chasing (aiState 4) and takes one step.
        if (Math.abs(actorX - targetX) > range || Math.abs(actorY - targetY) > range)
        {
            actor.aiState = 4;
            actor.aiTarget = target;
            moveTo(actor, targetX, targetY);
            return false;
        }

        actor.aiState = 0;
        return true;
    }

    /**
     * Counts live, active units that are not category 23, items or portals, on the actor's team
     * for side 1 (which can include the actor) or other teams for side 2, and returns a random
     * pick from 1 to that count, or 0 when none. |nextInt() % 4| is 0 to 3, so four units give 1
     * to 4.
     */
    private static int countTargets(Combatant actor, byte side)
    {
        int count = 0;

        for (int index = 0; index < stage.entities.size(); ++index)
        {
            Combatant other;

            if ((other = (Combatant) stage.entities.elementAt(index)).category != 23 && other.kind != 10 && other.kind != 11 && other.deathState == 0 && other.active)
            {
                if (side == 1)
                {
                    if (other.team == actor.team)
                    {
                        ++count;
                    }
                }
                else if (side == 2 && other.team != actor.team)
                {
                    ++count;
                }
            }
        }

        if (count != 0)
        {
            return Math.abs(FontSettings.random.nextInt() % count) + 1;
        }

        return 0;
    }

    /**
     * Per-tick behaviour for kind 3 and 4 units: scripted commands in actionQueue run first and
     * replace normal behaviour for that tick; otherwise the unit attacks or chases its target,
     * picks a target in sight, or idles.
     */
    private void updateAI(Combatant actor)
    {
        // At most once a second, a live unit gets adjustHpMp(0, 5).
        if (GameCanvas.lastFrameTime - actor.lastRegenTime > 1000L && actor.deathState == 0)
        {
            actor.lastRegenTime = GameCanvas.lastFrameTime;
            actor.adjustHpMp(0, 5);
        }

        if (actor.actionQueue != null && actor.actionQueue.size() > 0)
        {
            for (int index = 0; index < actor.actionQueue.size(); ++index)
            {
                int[] command;

                switch ((command = (int[]) actor.actionQueue.elementAt(index))[0])
                {
                    // Command 1 casts skill command[1] with selection mode command[2]; an optional
                    // fifth value is the speech id. While silenced or in action 5 it stays queued.
                    case 1:
                        if (!actor.silenced && actor.body.state != 5)
                        {
                            if (actor.deathState != 0)
                            {
                                actor.actionQueue.removeElementAt(index);
                                --index;
                                break;
                            }

                            // During attack actions 7 to 12 the whole queue waits.
                            if (actor.body.state >= 7 && actor.body.state < 13)
                            {
                                return;
                            }

                            // aiState 4 is the chase set by isInRange; once within buffs[3] the
                            // command is consumed and cast through tryCastSkill at the remembered
                            // target.
                            if (actor.aiState == 4)
                            {
                                if (this.isInRange(actor, actor.aiTarget, actor.buffs[3]))
                                {
                                    actor.actionQueue.removeElementAt(index);
                                    --index;

                                    if (isReadyForSkill(actor))
                                    {
                                        if (command.length == 5)
                                        {
                                            actor.speechId = (short) command[4];
                                        }
                                        else
                                        {
                                            actor.speechId = -1;
                                        }

                                        this.tryCastSkill(command[1], actor, actor.aiTarget);
                                        actor.aiTarget = null;
                                    }

                                    actor.aiTarget = null;
                                }

                                break;
                            }

                            // pick the skill target by the command's selection mode
                            int mode = command[2];
                            Combatant chosen = null;
                            boolean first = true;
                            int allies = countTargets(actor, (byte) 1);
                            int enemies = countTargets(actor, (byte) 2);
                            Combatant picked;

                            // Both counts must be positive to search. With no allies counted the
                            // unit casts on itself; with no enemies, picked stays null and the
                            // command is dropped below.
                            if (allies > 0)
                            {
                                allies--;

                                if (enemies > 0)
                                {
                                    enemies--;

                                    for (int other = 0; other < stage.entities.size(); ++other)
                                    {
                                        Combatant candidate;

                                        if ((candidate = (Combatant) stage.entities.elementAt(other)).category != 23 && candidate.kind != 10 && candidate.deathState == 0
                                                && candidate.kind != 11 && candidate.active)
                                        {
                                            // Modes: 1 self, 6 the enemy with least hp, 4 the ally
                                            // with least hp, 7 the enemy with most hp, 2 an ally
                                            // with aimMode 1 (the last found), 3 and 8 the random
                                            // nth ally or enemy from countTargets, 5 the
                                            // lowest-level enemy.
                                            if (mode == 1)
                                            {
                                                chosen = actor;
                                            }
                                            else if (mode == 6)
                                            {
                                                if (candidate.team != actor.team)
                                                {
                                                    if (first)
                                                    {
                                                        chosen = candidate;
                                                        first = false;
                                                    }

                                                    if (chosen.hp > candidate.hp)
                                                    {
                                                        chosen = candidate;
                                                    }
                                                }
                                            }
                                            else if (mode == 4)
                                            {
                                                if (candidate.team == actor.team)
                                                {
                                                    if (first)
                                                    {
                                                        chosen = candidate;
                                                        first = false;
                                                    }

                                                    if (chosen.hp > candidate.hp)
                                                    {
                                                        chosen = candidate;
                                                    }
                                                }
                                            }
                                            else if (mode == 7)
                                            {
                                                if (candidate.team != actor.team)
                                                {
                                                    if (first)
                                                    {
                                                        chosen = candidate;
                                                        first = false;
                                                    }

                                                    if (chosen.hp < candidate.hp)
                                                    {
                                                        chosen = candidate;
                                                    }
                                                }
                                            }
                                            else if (mode == 2)
                                            {
                                                if (candidate.team == actor.team && candidate.aimMode == 1)
                                                {
                                                    chosen = candidate;
                                                }
                                            }
                                            else if (mode == 3)
                                            {
                                                // countTargets' pick is lowered once before the scan
                                                // and again per matching ally, so a pick of 3 stops
                                                // at the second ally, while picks 1 and 2 both
                                                // select the first.
                                                if (allies >= 0 && candidate.team == actor.team && --allies <= 0)
                                                {
                                                    allies = -1;
                                                    chosen = candidate;
                                                }
                                            }
                                            else if (mode == 8)
                                            {
                                                if (enemies >= 0 && candidate.team != actor.team && --enemies <= 0)
                                                {
                                                    enemies = -1;
                                                    chosen = candidate;
                                                }
                                            }
                                            else if (mode == 5 && candidate.team != actor.team)
                                            {
                                                if (first)
                                                {
                                                    chosen = candidate;
                                                    first = false;
                                                }

                                                if (chosen.level > candidate.level)
                                                {
                                                    chosen = candidate;
                                                }
                                            }
                                        }
                                    }

                                    picked = chosen;
                                }
                                else
                                {
                                    picked = null;
                                }
                            }
                            else
                            {
                                picked = actor;
                            }

                            if (picked != null)
                            {
                                // Self casts skip the range check and run at once.
                                if (picked == actor)
                                {
                                    actor.actionQueue.removeElementAt(index);
                                    --index;

                                    if (command.length == 5)
                                    {
                                        actor.speechId = (short) command[4];
                                    }
                                    else
                                    {
                                        actor.speechId = -1;
                                    }

                                    castSkill(command[1], actor, actor);
                                    break;
                                }

                                // Other targets must be within buffs[3]; otherwise isInRange
                                // starts a chase and the command stays for the aiState 4 branch.
                                if (this.isInRange(actor, picked, actor.buffs[3]))
                                {
                                    actor.actionQueue.removeElementAt(index);
                                    --index;

                                    if (command.length == 5)
                                    {
                                        actor.speechId = (short) command[4];
                                    }
                                    else
                                    {
                                        actor.speechId = -1;
                                    }

                                    castSkill(command[1], actor, picked);
                                    actor.aiTarget = null;
                                }

                                break;
                            }

                            // Nothing could be picked, so the command is dropped.
                            actor.actionQueue.removeElementAt(index);
                            --index;
                        }

                        break;

                    // Command 2 shows info text command[1] in the unit's bubble for 4000 ms of
                    // frames; dead units just lose the command, and silenced units keep it.
                    case 2:
                        if (!actor.silenced)
                        {
                            if (actor.deathState != 0)
                            {
                                actor.actionQueue.removeElementAt(index);
                            }
                            else
                            {
                                actor.bubbleTimer = (short) (4000 / GameCanvas.frameDelay);
                                actor.showBubble = true;
                                actor.speechBubble.layoutText(GameData.getInfoText(command[1]), (byte) 3, actor.getX() + 30, actor.getY() - 30, FontSettings.lineHeight * 7, -1);
                                actor.actionQueue.removeElementAt(index);
                            }

                            --index;
                        }

                        break;

                    // Command 4 queues event command[1] through queueEvents.
                    case 4:
                        this.queueEvents(new short[] { 0, (short) command[1] });
                        actor.actionQueue.removeElementAt(index);
                        --index;
                        break;

                    // Command 5 adds a step-3 script entry for command[1], which processEvents
                    // hands to runScript; with a third value of 1 it is dropped unless the unit
                    // has aimMode 1.
                    case 5:
                        if (command.length > 2 && command[2] == 1 && actor.aimMode != 1)
                        {
                            System.out.println("remove~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
                            actor.actionQueue.removeElementAt(index);
                            --index;
                            break;
                        }

                        eventQueue.addElement(new short[] { 1, 3, (short) command[1], -1 });
                        actor.actionQueue.removeElementAt(index);
                        --index;
                        break;

                    default:
                        break;
                }
            }

            // With commands present, the normal behaviour below waits for a later tick.
            return;
        }

        if (actor.silenced)
        {
            return;
        }

        if (actor.deathState != 0)
        {
            return;
        }

        if (actor.category == 23)
        {
            return;
        }

        // Actions 4 and 5 freeze aimMode 0 units, and action 7 or above skips the tick.
        if (actor.body != null && (actor.body.state == 4 || actor.body.state == 5) && actor.aimMode == 0)
        {
            return;
        }

        if (actor.body.state >= 7)
        {
            return;
        }

        --this.thinkTicks;

        if (this.thinkTicks <= 0)
        {
            // Fires applySkillEffects with 1 for whichever unit is being updated when the shared
            // counter empties.
            ScreenStack.applySkillEffects(actor, (byte) 1, 0);
            this.thinkTicks = this.thinkInterval;
        }

        if (actor.target != null)
        {
            // A target on the same team, an NPC, a portal, or one dead or inactive, is dropped and
            // a new one is sought on a later tick.
            if (actor.target.team != actor.team && actor.target.kind != 2 && actor.target.kind != 11)
            {
                if (actor.target.deathState == 0 && actor.target.active)
                {
                    // In melee reach the unit turns toward the target: facing 0 when the target
                    // lies at larger x.
                    if (actor.isInMeleeRange(actor.target, actor.getHeight() - 12, actor.buffs[3], 12))
                    {
                        if (actor.target.getX() > actor.getX())
                        {
                            actor.body.facing = 0;
                        }
                        else
                        {
                            actor.body.facing = 1;
                        }

                        if (actor.body.state == 2)
                        {
                            actor.stand();
                        }

                        // attackTimer -1 means an attack is due; updateAttack then hits or
                        // restarts the timer at 0.
                        if (actor.attackTimer == -1L)
                        {
                            this.updateAttack(actor);
                            return;
                        }

                        // For example, moveDelay 10 at frameInterval 20 gives one attack every 50
                        // ticks.
                        if (actor.kind == 3 && actor.attackTimer > actor.moveDelay * 100 / GameCanvas.frameInterval)
                        {
                            this.updateAttack(actor);
                            return;
                        }
                    }
                    else
                    {
                        // Out of reach, an overdue timer is set to -1 so the unit attacks as soon
                        // as it arrives.
                        if (actor.attackTimer > actor.moveDelay * 100 / GameCanvas.frameInterval)
                        {
                            actor.attackTimer = -1L;
                        }

                        // Rank 1 units sometimes pause the chase, roughly 1 in 1000 ticks, for
                        // 2000 / frameInterval ticks.
                        if (actor.tier == 1)
                        {
                            if (actor.wanderCounter != -1)
                            {
                                actor.wanderCounter++;

                                if (actor.wanderCounter <= 2000 / GameCanvas.frameInterval)
                                {
                                    if (actor.body.state != 0)
                                    {
                                        actor.stand();
                                    }

                                    return;
                                }

                                actor.wanderCounter = -1;
                            }

                            if (Collision.random(1000, false) <= 0)
                            {
                                actor.wanderCounter = 0;
                                return;
                            }
                        }

                        // Walks to the side of the target the unit is already on.
                        this.moveNextToTarget(actor, actor.target);
                    }

                    return;
                }

                actor.target = null;
                return;
            }

            actor.target = null;
            return;
        }

        // buffs[2] is the sight range, used on both axes.
        short sight = actor.buffs[2];

        // Player-side units lock onto the first live hostile monster in sight; otherwise they walk
        // beside savedPlayer during scripts, or beside the hero.
        if (actor.team == player.team)
        {
            for (int index = 0; index < stage.entities.size(); ++index)
            {
                Combatant other;

                if ((other = (Combatant) stage.entities.elementAt(index)).team != actor.team && other.kind == 3 && other.deathState == 0 && other.category != 23 && other.active
                        && actor.isInRange(other, 0, sight, sight, false))
                {
                    actor.target = other;
                    return;
                }
            }

            if (savedPlayer != null)
            {
                this.moveNextToTarget(actor, savedPlayer);
                return;
            }

            this.moveNextToTarget(actor, player);
            return;
        }

        // Hostile units check the hero first, then followers under the followers lock; the first
        // live one in sight becomes the target.
        if (actor.isInRange(player, 0, sight, sight, false))
        {
            actor.target = player;
        }
        else
        {
            int index = 0;

            while (index < stage.followers.size())
            {
                synchronized (stage.followers)
                {
                    Combatant follower;

                    if ((follower = (Combatant) stage.followers.elementAt(index)).deathState != 0 || !actor.isInRange(follower, 0, sight, sight, false))
                    {
                        ++index;
                        continue;
                    }

                    actor.target = follower;
                }

                return;
            }
        }

        // idle: return home when pushed away, otherwise pace back and forth
        if ((Math.abs(actor.homeX - actor.getX()) > 50 || Math.abs(actor.homeY - actor.getY()) > 50) && actor.aiState == 2)
        {
            actor.setX(actor.homeX);
            actor.setY(actor.homeY);
            actor.target = null;
            return;
        }

        // Idle cycle on idleCounter: up to 10 nothing, 11 to 20 stand, 21 to 30 action 15, 31 to
        // 40 stand, 41 to 49 action 12, then back to 0. Actions 15 and 12 are the moves moveTo
        // uses toward larger and smaller x, so the unit paces; standing phases add
        // Collision.random(3, true) every third frame to vary the timing.
        if (actor.idleCounter >= 50)
        {
            actor.idleCounter = 0;
        }
        else if (actor.idleCounter > 40)
        {
            actor.performAction(-1, 12, false);
        }
        else if (actor.idleCounter > 30)
        {
            actor.stand();

            if (GameCanvas.frameCount % 3 == 0)
            {
                actor.idleCounter += Collision.random(3, true);
            }
        }
        else if (actor.idleCounter > 20)
        {
            actor.performAction(-1, 15, false);
        }
        else if (actor.idleCounter > 10)
        {
            actor.stand();

            if (GameCanvas.frameCount % 3 == 0)
            {
                actor.idleCounter += Collision.random(3, true);
            }
        }

        actor.idleCounter++;
    }

    /**
     * Brings a unit to the hero's side as a follower copy made by applyStatDelta, with a 240000 ms
     * lifetime in frames and info text 170 in a bubble. Calls for another team, or while a
     * follower exists, do nothing; the original unit's team, target and lifetime are changed too.
     */
    public static void summonAlly(Combatant ally, byte team)
    {
        if (team == player.team)
        {
            if (stage.followers.size() > 0)
            {
                return;
            }

            ally.team = team;

            if (ally.target != null)
            {
                ally.target = null;
            }

            ally.lifeTicks = (short) (240000 / GameCanvas.frameDelay);
            Combatant copy = GameData.applyStatDelta(ally, true);
            String text = GameData.getInfoText(170);
            copy.bubbleTimer = (short) (4000 / GameCanvas.frameDelay);
            copy.showBubble = true;
            copy.speechBubble.layoutText(text, (byte) 3, copy.getX() + 30, copy.getY() - 30, FontSettings.lineHeight * 7, -1);
            stage.followers.addElement(copy);
        }
    }

    /**
     * Moves the actor beside the target on the side it is already on, feet aligned: right of the
     * target at its right edge, or left at the target's x minus half the actor width. Within one
     * step on both axes it snaps there and stands.
     */
    private void moveNextToTarget(Combatant actor, Combatant target)
    {
        if (actor.getX() > target.getX() + target.getWidth() / 2)
        {
            int destX = target.getX() + target.getWidth();
            int destY = target.getY() + target.getHeight() - actor.getHeight();

            if (Math.abs(actor.getX() - destX) < actor.updateStep() && Math.abs(actor.getY() - destY) < actor.updateStep())
            {
                actor.stand();
                actor.setX(destX);
                actor.setY(destY);
                return;
            }

            moveTo(actor, destX, destY);
            return;
        }

        int destX = target.getX() - actor.getWidth() / 2;
        int destY = target.getY() + target.getHeight() - actor.getHeight();

        if (Math.abs(actor.getX() - destX) < actor.updateStep() && Math.abs(actor.getY() - destY) < actor.updateStep())
        {
            actor.stand();
            actor.setX(destX);
            actor.setY(destY);
            return;
        }

        moveTo(actor, destX, destY);
    }

    /**
     * Returns true and snaps when within one step of the destination on both axes; otherwise
     * starts one move along the larger gap: 12 or 15 horizontally toward smaller or larger x, 13
     * toward smaller y, 17 toward larger y. A gap of 30 in x and 10 in y moves horizontally.
     */
    private static boolean moveTo(Combatant actor, int destX, int destY)
    {
        if (Math.abs(actor.getX() - destX) < actor.updateStep() && Math.abs(actor.getY() - destY) < actor.updateStep())
        {
            actor.setX(destX);
            actor.setY(destY);
            return true;
        }

        if (actor.getY() > destY)
        {
            if (Math.abs(actor.getX() - destX) > Math.abs(actor.getY() - destY))
            {
                if (actor.getX() > destX)
                {
                    actor.performAction(-1, 12, false);
                }
                else
                {
                    actor.performAction(-1, 15, false);
                }
            }
            else
            {
                actor.performAction(-1, 13, false);
            }
        }
        else if (Math.abs(actor.getX() - destX) > Math.abs(actor.getY() - destY))
        {
            if (actor.getX() > destX)
            {
                actor.performAction(-1, 12, false);
            }
            else
            {
                actor.performAction(-1, 15, false);
            }
        }
        else
        {
            actor.performAction(-1, 17, false);
        }

        return false;
    }

    /**
     * threadRunning makes repeated calls start at most one LoadingThread until the flag is
     * cleared.
     */
    public static void startSaving()
    {
        if (threadRunning)
        {
            return;
        }

        threadRunning = true;
        new LoadingThread().start();
    }

    /**
     * Per-tick update: hero death, chapter time, unit AI and timers, tile events and portals, the
     * event queue, the transition, ambient effects and cooldowns.
     */
    public final void onTick()
    {
        // A dead hero is switched to action 3 at its own speed, just when not already in it.
        if ((player.hp <= 0 || player.deathState == 1) && player.body.state != 3)
        {
            player.body.setAction((short) 3, player.body.actionSpeed);
        }

        if (chapterInfo != null)
        {
            ++elapsedTicks;
        }

        // Unit updates run in normal play before the fade's second step and while the layer allows
        // interaction.
        if (phase == 0 && this.sceneState < 10 && this.layer.isInteractive())
        {
            // Every 3 seconds a live hero gets adjustHpMp with its lockTime and actionCount.
            if (GameCanvas.lastFrameTime - player.lastRegenTime > 3000L && player.deathState == 0)
            {
                player.lastRegenTime = GameCanvas.lastFrameTime;
                player.adjustHpMp(player.lockTime, player.actionCount);
            }

            // Dialogs, layer elements or queued events pause AI, stun, lifetimes and revives,
            // though frames still animate below.
            boolean paused = false;

            if (this.dialogs != null && this.dialogs.size() > 0)
            {
                paused = true;
            }

            if (!this.layer.isEmpty())
            {
                paused = true;
            }

            if (eventQueue != null && eventQueue.size() > 0)
            {
                paused = true;
            }

            // Backward walk so removing expired units keeps the remaining indices valid.
            for (int index = stage.entities.size() - 1; index >= 0; --index)
            {
                Combatant entity;

                if ((entity = (Combatant) stage.entities.elementAt(index)).active)
                {
                    if (!paused)
                    {
                        if (entity != player)
                        {
                            // NPCs (kind 2) run no AI, kinds 3 and 4 run updateAI, and non-hero
                            // attack timers grow by 1 each unpaused tick.
                            if (entity.kind != 2)
                            {
                                if (entity.kind == 3)
                                {
                                    this.updateAI(entity);
                                }
                                else if (entity.kind == 4)
                                {
                                    this.updateAI(entity);
                                }
                            }

                            entity.attackTimer += 1L;
                        }

                        if (entity.stunTime > 0)
                        {
                            entity.stunTime--;
                        }

                        // lifeTicks -1 means permanent. A value of 4800 counts down to 0 and the
                        // unit is removed on the next tick, 4801 ticks in; player-side monsters
                        // also leave followers.
                        if (entity.lifeTicks >= 0)
                        {
                            if (entity.lifeTicks == 0)
                            {
                                stage.entities.removeElement(entity);

                                if (entity.team == player.team && entity.kind == 3)
                                {
                                    stage.followers.removeElement(entity);
                                }
                            }
                            else
                            {
                                entity.lifeTicks--;
                            }
                        }

                        // Units in deathState 2 with reviveSeconds set return at full HP and MP
                        // that many seconds after lastLootTick.
                        if (entity.reviveSeconds > 0 && entity.deathState == 2 && entity.lastLootTick != -1L && GameCanvas.lastFrameTime - entity.lastLootTick > entity.reviveSeconds * 1000)
                        {
                            entity.hp = entity.maxHp;
                            entity.mp = entity.maxMp;
                            entity.stand();
                            entity.target = null;
                            entity.deathState = 0;
                            entity.lastLootTick = -1L;
                        }
                    }

                    // Animation advances even while paused.
                    entity.updateFrame();
                    int[] trail;

                    // Shifts the damage text slots one place and puts 1000000000 in slot 0, then
                    // stores the array back under its own lock.
                    if ((trail = entity.damageTexts) != null)
                    {
                        System.arraycopy(trail, 0, trail, 1, trail.length - 1);
                        trail[0] = 1000000000;

                        synchronized (entity.damageTexts)
                        {
                            entity.damageTexts = trail;
                        }
                    }
                }
            }
        }

        // Tiles and portals are checked unless a unit is under script control while events are
        // queued.
        if (savedPlayer == null || eventQueue == null || eventQueue.size() <= 0)
        {
            // region is the tile type under the hero's feet (getTileType takes y before x); map 64
            // treats it as 0.
            int region = stage.getTileType(player.getY() + player.getHeight(), player.getX() + player.getWidth() / 2);

            if (stage.mapId == 64)
            {
                region = 0;
            }

            Combatant touched = null;

            if ((this.dialogs == null || this.dialogs.size() <= 0) && this.sceneState < 10)
            {
                // A touched unit is looked for just with no transition pending and no events
                // queued.
                if (pendingTransition == null && (eventQueue == null || eventQueue.size() <= 0))
                {
                    touched = player.findTarget();
                }

                // Region values above 1 name event list region - 1; when queueEvents adds nothing
                // and a portal is touched, the portal is tried instead.
                if (region > 1)
                {
                    region--;
                    short[] regionEvents;

                    if ((regionEvents = GameData.getEventList(region)) != null && (!this.queueEvents(regionEvents) && touched != null))
                    {
                        this.tryEnterPortal(touched);
                    }
                }
                else if (touched != null)
                {
                    this.tryEnterPortal(touched);
                }
            }
        }

        // Events advance and the transition steps after the unit updates, once each per tick.
        this.processEvents();
        this.updateTransition();

        // During MyMIDlet phase 1 with the loading screen hidden, the ambient effect spawns when
        // frameCount % 10 matches a random 1 to 3, at a random x on the map and a random y in the
        // lower half of the view, offset by the camera.
        if (MyMIDlet.phase == 1 && ambientEffectId > 0 && loadingScreen != null && !loadingScreen.isShowing() && GameCanvas.frameCount % 10 == 1 + Math.abs(FontSettings.random.nextInt() % 3))
        {
            this.spawnEffect(ambientEffectId, Math.abs(FontSettings.random.nextInt() % stage.map.width), Math.abs(FontSettings.random.nextInt() % (GameCanvas.layoutHeight / 2)) + GameCanvas.layoutHeight / 2 + MapRenderer.cameraY, (byte) 0);
        }

        // Cooldowns count down for live units. When a learned hero skill becomes ready in a
        // chapter or town map, a card starts at x -95 and y 10 + spacing times 1 or 2 by slot
        // parity: a 320-pixel layout gives spacing 58, so slot 0 sits at y 68 and slot 1 at 126.
        for (int index = 0; index < stage.entities.size(); ++index)
        {
            if (((Combatant) stage.entities.elementAt(index)).deathState == 0)
            {
                Combatant entity = (Combatant) stage.entities.elementAt(index);
                int spacing = 0;

                if (entity == player)
                {
                    spacing = (GameCanvas.layoutHeight - 30) / 5;
                }

                if (entity.skills != null)
                {
                    for (int slot = 0; slot < entity.skills.size(); ++slot)
                    {
                        SkillState skill;

                        if ((skill = (SkillState) entity.skills.elementAt(slot)).cooldown > 0)
                        {
                            skill.cooldown--;

                            if (entity == player && skill.cooldown <= 0 && skill.learned && (chapterInfo != null || stage.mapId == 63))
                            {
                                readyCards.addElement(new int[] { 0, skill.id, -95, 10 + spacing * (slot % 2 + 1), 80, 5 });
                            }
                        }
                    }
                }
            }
        }

        // Cooldowns of items in bag 0 tick down here too.
        if (GameData.itemBag != null && GameData.itemBag[0] != null)
        {
            for (int index = 0; index < GameData.itemBag[0].size(); ++index)
            {
                ActiveBuff item;

                if ((item = (ActiveBuff) GameData.itemBag[0].elementAt(index)).cooldown > 0)
                {
                    item.cooldown--;
                }
            }
        }
    }

    /**
     * This is the transition state machine. Setting pendingTransition moves sceneState to 10, and it
     * then counts up one step per tick. At 14 it becomes 15 and starts the loading thread. It then
     * bounces between 15 and 16 until startLevel sets 100. From 100 it counts to 104, which ends
     * the transition and clears pendingTransition.
     */
    public final synchronized void updateTransition()
    {
        if (pendingTransition != null)
        {
            // The first tick just sets 10; counting starts on the next.
            if (this.sceneState == 0)
            {
                this.sceneState = 10;
                return;
            }

            if (this.sceneState >= 10)
            {
                ++this.sceneState;

                if (this.sceneState == 14)
                {
                    this.sceneState = 15;
                    new SceneUpdateThread(this).start();
                    return;
                }

                if (this.sceneState == 104)
                {
                    this.sceneState = 0;
                    pendingTransition = null;
                    return;
                }

                // While the loading thread works, each step from 15 lands back on 15, keeping the
                // fade box up.
                if (this.sceneState == 16)
                {
                    this.sceneState = 15;
                }
            }
        }
    }

    /**
     * Switches to the map in pendingTransition: resets HUD and hero state, stores the old map's
     * units in mapCache, preloads and enters the new map, then sets sceneState 100 to start the
     * fade-in.
     */
    public final void startLevel()
    {
        boolean wasInChapter = false;

        if (chapterInfo != null)
        {
            wasInChapter = true;
        }

        this.findChapterPosition(pendingTransition[2]);
        this.layer.clearElements();

        if (loadingScreen == null)
        {
            loadingScreen = new LoadingScreen();
            loadingScreen.layout();
        }

        // The loading screen shows when the destination is outside chapters, or when it is a
        // chapter's first map entered from outside one.
        if (chapterInfo == null)
        {
            loadingScreen.start();
        }
        else if (chapterInfo[1] == 1 && !wasInChapter)
        {
            loadingScreen.start();
        }

        player.stand();
        focusActor = null;
        skillEffectTimer = 0;
        skillTarget = null;
        skillCombo = 1;

        // Element 1 of each queued entry is handed to markFinished; for kind-3 markers that is the
        // event id, which moves it from the running to the finished set.
        if (eventQueue != null)
        {
            for (int index = 0; index < eventQueue.size(); ++index)
            {
                markFinished(((short[]) eventQueue.elementAt(index))[1]);
            }
        }

        player.frameStates = Combatant.createFrameStates();
        // The hero and followers leave the list before it is cached, so a cached map holds its own
        // units; enterMap adds them back.
        stage.entities.removeElement(player);

        for (int index = 0; index < stage.followers.size(); ++index)
        {
            stage.entities.removeElement(stage.followers.elementAt(index));
        }

        stage.portals.removeAllElements();

        if (floatingItems != null)
        {
            floatingItems.removeAllElements();
        }

        if (this.effects != null)
        {
            this.effects.removeAllElements();
        }

        // Restarts and rows shorter than four skip caching.
        if (pendingTransition.length >= 4 && !this.levelRestart)
        {
            mapCache.put("map" + stage.mapId, stage.entities);
        }

        // A non-chapter destination drops followers.
        if (chapterInfo == null)
        {
            stage.followers.removeAllElements();
        }

        this.levelRestart = false;
        // Preloading runs before enterMap so the chapter's files are queued first.
        preloadChapter(pendingTransition[2]);
        this.enterMap(pendingTransition[2], pendingTransition[3], null);
        tipShown = true;
        loadingScreen.reset();

        // Written under updateTransition's lock, so its 15/16 bounce cannot write over the 100.
        synchronized (this)
        {
            this.sceneState = 100;
        }
    }

    /**
     * Touching a portal (kind 11) is refused while a live hostile monster or an item with
     * attribute 43 remains; otherwise the portal's attribute row becomes pendingTransition.
     */
    private void tryEnterPortal(Combatant touched)
    {
        if (touched.kind != 10 && touched.kind == 11)
        {
            for (int index = 0; index < stage.entities.size(); ++index)
            {
                Combatant other;

                if ((other = (Combatant) stage.entities.elementAt(index)).active)
                {
                    if (other.deathState == 0 && other.kind == 3 && other.category != 23 && other.team != player.team)
                    {
                        // messageTime 0 means no message is up, so the warning is not restarted
                        // every tick.
                        if (BaseScene.messageTime == 0L)
                        {
                            BaseScene.showDefaultMessage(GameData.getInfoText(108));
                        }

                        return;
                    }

                    if (other.kind == 10 && ActiveBuff.getAttr((short) other.id, 43) != 0)
                    {
                        if (BaseScene.messageTime == 0L)
                        {
                            BaseScene.showDefaultMessage(GameData.getInfoText(ActiveBuff.getAttr((short) other.id, 43)));
                        }

                        return;
                    }
                }
            }

            short[] row;

            // The row is used just when no transition is already pending.
            if ((row = GameData.findAttrRow(touched.unitId)) != null && pendingTransition == null)
            {
                pendingTransition = row;
            }
        }
    }

    /**
     * Runs the map-clear actions once per map: when no live hostile monster remains in a chapter
     * map, queues the map's clear event and shows tip 114 once per level load.
     */
    public final void triggerTip()
    {
        for (int index = 0; index < stage.entities.size(); ++index)
        {
            Combatant other;

            // In chapter maps a live hostile monster stops the call; outside chapters this check
            // never matches.
            if ((other = (Combatant) stage.entities.elementAt(index)).active && other.category != 23 && other.deathState == 0 && chapterInfo != null && other.kind == 3
                    && other.team != player.team)
            {
                return;
            }
        }

        if (tipStage == 0)
        {
            tipStage = 1;
        }

        // Column 9 of the map config names the event queued when the map is cleared; the hero
        // stands for it.
        if (GameData.mapConfig[stage.mapId - 1][9] != 0 && tipStage == 1)
        {
            this.queueEvents(new short[] { 0, GameData.mapConfig[stage.mapId - 1][9] });
            player.stand();
        }

        if (tipShown && stage.mapId != 63 && tipStage == 1)
        {
            BaseScene.showDefaultMessage(GameData.getInfoText(114));
            tipShown = false;
        }

        if (tipStage == 1)
        {
            tipStage = 2;
        }
    }

    /**
     * Expands the ids in events[1..] into eventQueue entries (element 0 is not read as an id) and
     * returns whether anything was added.
     */
    public final boolean queueEvents(short[] events)
    {
        boolean queued = false;
        short[] pending = new short[events.length];
        System.arraycopy(events, 0, pending, 0, events.length);

        // skip events already running or finished
        for (int index = 1; index < events.length; ++index)
        {
            for (int known = 0; known < GameData.idSet[0].length; ++known)
            {
                if (events[index] == GameData.idSet[0][known])
                {
                    pending[index] = 0;
                }
            }
        }

        for (int index = 1; index < events.length; ++index)
        {
            for (int known = 0; known < GameData.idSet[1].length; ++known)
            {
                if (events[index] == GameData.idSet[1][known])
                {
                    pending[index] = 0;
                }
            }
        }

        // Column 27 of the event data: a value above 0 names an event that must be finished first;
        // -1 marks events held back while the queue is busy, alongside a kept chained event, or
        // while a live monster is active.
        boolean hasRepeatable = false;
        boolean hasChained = false;

        for (int index = 1; index < events.length; ++index)
        {
            if (pending[index] != 0)
            {
                short[] data;

                if ((data = GameData.getEvent(events[index]))[27] > 0)
                {
                    boolean prerequisiteDone = false;

                    for (int known = 0; known < GameData.idSet[1].length; ++known)
                    {
                        if (data[27] == GameData.idSet[1][known])
                        {
                            hasChained = true;
                            prerequisiteDone = true;
                            break;
                        }
                    }

                    if (!prerequisiteDone)
                    {
                        pending[index] = 0;
                    }

                    continue;
                }

                if (data[27] == -1)
                {
                    hasRepeatable = true;
                }
            }
        }

        if (hasRepeatable && hasChained || eventQueue != null && eventQueue.size() > 0)
        {
            for (int index = 1; index < events.length; ++index)
            {
                if (pending[index] != 0 && GameData.getEvent(events[index])[27] == -1)
                {
                    pending[index] = 0;
                }
            }
        }
        else if (hasRepeatable)
        {
            // A live, active monster cancels the whole call, including the other ids in the array.
            for (int index = 0; index < stage.entities.size(); ++index)
            {
                Combatant other;

                if ((other = (Combatant) stage.entities.elementAt(index)).active && other.deathState == 0 && other.kind == 3)
                {
                    return false;
                }
            }
        }

        // Each kept event becomes one {1, step, value} entry per non-zero data column from 1 to
        // length - 2, then a {3, id} marker, and the id joins the running set idSet[0]. For
        // example, data with 1205 in column 2 gives {1, 2, 1205}, which processEvents runs as
        // script 11205.
        for (int index = 1; index < pending.length; ++index)
        {
            if (pending[index] != 0)
            {
                queued = true;
                short[] data = GameData.getEvent(pending[index]);

                if (eventQueue == null)
                {
                    eventQueue = new Vector();
                }

                for (int step = 1; step < data.length - 1; ++step)
                {
                    if (data[step] != 0)
                    {
                        eventQueue.addElement(new short[] { 1, (short) step, data[step] });
                    }
                }

                eventQueue.addElement(new short[] { 3, pending[index] });
                GameData.idSet[0] = FontSettings.append(GameData.idSet[0], pending[index]);
            }
        }

        return queued;
    }

    /**
     * Handles the queue head once per tick and waits while a dialog is open. Kind 1 entries run a
     * script and leave at once, kind 2 entries may stay at the head for several ticks, and kind 3
     * markers finish an event.
     */
    private void processEvents()
    {
        if (eventQueue == null || eventQueue.size() == 0)
        {
            return;
        }

        if (this.dialogs != null && this.dialogs.size() > 0)
        {
            return;
        }

        short[] event;

        if ((event = (short[]) eventQueue.elementAt(0)) == null)
        {
            return;
        }

        // Steps 2, 4, 7, 10, 14, 16, 19, 20, 22 and 25 add 10000, which runScript reads as a
        // dialog id; step 13 is dropped without running anything.
        if (event[0] == 1)
        {
            // kinds that address dialog scripts are offset by 10000
            if (event[1] == 1)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 2)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 3)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 4)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 5)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 6)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 7)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 8)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 9)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 10)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 11)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 12)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 13)
            {
                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 14)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 15)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 16)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 17)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 18)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 19)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 20)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 21)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 22)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 23)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 24)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }
            else if (event[1] == 25)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2] + 10000);
            }
            else if (event[1] == 26)
            {
                eventQueue.removeElementAt(0);
                this.runScript(event[2]);
            }

            return;
        }

        if (event[0] == 2)
        {
            // Entry 11 asks for a map change and starts the fade at state 10 itself.
            if (event[1] == 11)
            {
                this.sceneState = 10;

                if (event.length == 3)
                {
                    pendingTransition = new short[] { -1, -1, event[2], -1 };
                }
                else
                {
                    pendingTransition = new short[] { -1, -1, event[2], event[3] };
                }

                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 12)
            {
                // Entry 12 fades out: -1 marks the first tick, the state rises every third frame,
                // and the entry leaves at 15, about 15 frames later.
                if (event[2] == -1)
                {
                    this.sceneState = 10;
                    event[2] = 0;
                }

                if (GameCanvas.frameCount % 3 == 0)
                {
                    this.sceneState++;
                }

                if (this.sceneState == 15)
                {
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] == 13)
            {
                // Entries 13 and 14 show info text event[3] in the message box, aligned 0 or 1,
                // and stay until the box is hidden.
                if (event[2] == -1)
                {
                    event[2] = 0;

                    if (this.messageBox == null)
                    {
                        this.messageBox = new MessageScreen();
                    }

                    this.messageBox.setMessage(GameData.getInfoText(event[3]), (byte) 0);
                    this.messageBox.layout();
                }

                if (!this.messageBox.visible)
                {
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] == 14)
            {
                if (event[2] == -1)
                {
                    event[2] = 0;

                    if (this.messageBox == null)
                    {
                        this.messageBox = new MessageScreen();
                    }

                    this.messageBox.setMessage(GameData.getInfoText(event[3]), (byte) 1);
                    this.messageBox.layout();
                }

                if (!this.messageBox.visible)
                {
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] == 15)
            {
                // Event kind 8 queues this entry, which has no action here, so it leaves the head at once.
                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 20)
            {
                // Entry 20 pushes the world map on its first tick when event[3] is -1 (runScript's
                // event 7 pushes it itself and queues 0), then waits for state 4 and pops it.
                if (event[3] == -1)
                {
                    this.worldMap = new MapScreen(0);
                    this.worldMap.travelTo(event[2], true);
                    this.worldMap.layout();
                    this.layer.push(this.worldMap);
                    event[3] = 0;
                }
                else if (this.worldMap.getState() == 4)
                {
                    eventQueue.removeElementAt(0);
                    this.layer.popElement();
                }
            }
            else if (event[1] == 21)
            {
                // Entry 21 fades in from 100 to 104 at one step per third frame and returns to
                // normal play.
                if (event[2] == -1)
                {
                    this.sceneState = 100;
                    event[2] = 0;
                }

                if (GameCanvas.frameCount % 3 == 0)
                {
                    this.sceneState++;
                }

                if (this.sceneState == 104)
                {
                    this.sceneState = 0;
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] > 4000 && event[1] <= 4499)
            {
                Combatant actor;

                if (event[2] == 1)
                {
                    actor = player;
                }
                else
                {
                    actor = findHeroByUnitId(event[2]);
                }

                if (actor != null)
                {
                    actor.performAction(-1, Codec.actionForScript(event[1]), true);
                    event[3]--;

                    if (event[3] <= 0)
                    {
                        eventQueue.removeElementAt(0);
                        actor.stand();
                    }
                }
                else
                {
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] == 4500)
            {
                Combatant actor;

                if (event[2] == 1)
                {
                    actor = player;
                }
                else
                {
                    actor = findHeroByUnitId(event[2]);
                }

                if (actor != null)
                {
                    if (actor.getX() == event[3] && actor.getY() == event[4])
                    {
                        eventQueue.removeElementAt(0);
                        actor.stand();
                    }
                    else
                    {
                        moveTo(actor, event[3], event[4]);
                    }
                }
                else
                {
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] == 5000)
            {
                // scroll the camera by at most 10 pixels per tick
                int cameraX = stage.getScrollX();
                int cameraY = stage.getScrollY();

                if (Math.abs(cameraX - event[2]) > 10)
                {
                    if (cameraX - event[2] > 0)
                    {
                        stage.scrollBy(-10, 0);
                    }
                    else
                    {
                        stage.scrollBy(10, 0);
                    }
                }
                else
                {
                    stage.scrollBy(event[2] - cameraX, 0);
                }

                if (Math.abs(cameraY - event[3]) > 10)
                {
                    if (cameraY - event[3] > 0)
                    {
                        stage.scrollBy(0, -10);
                    }
                    else
                    {
                        stage.scrollBy(0, 10);
                    }
                }
                else
                {
                    stage.scrollBy(0, event[3] - cameraY);
                }

                // The check uses the camera read before scrolling, so arrival is seen one tick
                // later; event[4] then holds the view that many extra ticks, and event[5] of 1
                // clears stage.scrolled on leaving.
                if (cameraX == event[2] && cameraY == event[3])
                {
                    if (event[4] > 0)
                    {
                        event[4]--;
                    }
                    else
                    {
                        if (event[5] == 1)
                        {
                            stage.scrolled = false;
                        }

                        eventQueue.removeElementAt(0);
                    }
                }
            }
            else if (event[1] == 23)
            {
                Combatant actor;

                if (event[2] == 1)
                {
                    actor = player;
                }
                else
                {
                    actor = findHeroByUnitId(event[2]);
                }

                // Entry 23 hands control to a unit; entry 24 gives it back.
                savedPlayer = player;
                player = actor;
                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 24)
            {
                player = savedPlayer;
                savedPlayer = null;
                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 25)
            {
                Combatant actor;

                if (event[2] == 1)
                {
                    actor = player;
                }
                else
                {
                    actor = findHeroByUnitId(event[2]);
                }

                actor.active = false;
                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 26)
            {
                Combatant actor;

                if (event[2] == 1)
                {
                    actor = player;
                }
                else
                {
                    actor = findHeroByUnitId(event[2]);
                }

                actor.active = true;
                eventQueue.removeElementAt(0);
            }
            else if (event[1] == 27)
            {
                // Entry 27 adds an aura on its first tick and stays at the head 12 ticks in total.
                if (event[3] == -1)
                {
                    Combatant.addAura(event[2]);
                    event[3] = 0;
                }

                event[3]++;

                if (event[3] > 11)
                {
                    eventQueue.removeElementAt(0);
                }
            }
            else if (event[1] == 28)
            {
                // Entry 28 counts event[3] down one per tick and pushes save screen 9006 when it
                // reaches 0; {2, 28, -1, 5} pushes it on the sixth tick.
                if (event[3] == 0)
                {
                    SaveSlotScreen screen;
                    (screen = new SaveSlotScreen(9006)).layout();
                    this.layer.push(screen);
                    eventQueue.removeElementAt(0);
                }

                event[3]--;
            }

            // a following 5001 marker runs the next event in the same tick
            short[] next;

            if (eventQueue.size() > 0 && (next = (short[]) eventQueue.elementAt(0)) != null && next[1] == 5001)
            {
                eventQueue.removeElementAt(0);
                this.processEvents();
            }

            return;
        }

        // A kind-3 marker ends the event: it is recorded as finished and leaves the running set.
        if (event[0] == 3)
        {
            markFinished(event[1]);
            eventQueue.removeElementAt(0);
        }
    }

    /**
     * Unit id 1 is the hero; otherwise the first unit with that unitId, or null.
     */
    private static Combatant findHeroByUnitId(int unitId)
    {
        if (unitId == 1)
        {
            return player;
        }

        for (int index = 0; index < stage.entities.size(); ++index)
        {
            Combatant entity = (Combatant) stage.entities.elementAt(index);

            if (unitId == entity.unitId)
            {
                return entity;
            }
        }

        return null;
    }

    /**
     * Events whose column 27 is not -1 join the finished set idSet[1], which queueEvents skips;
     * the first copy of the id then leaves the running set. Events marked -1 can therefore run
     * again later.
     */
    private static void markFinished(short eventId)
    {
        if (GameData.getEvent(eventId)[27] != -1)
        {
            GameData.idSet[1] = FontSettings.append(GameData.idSet[1], eventId);
        }

        for (int index = 0; index < GameData.idSet[0].length; ++index)
        {
            if (eventId == GameData.idSet[0][index])
            {
                GameData.idSet[0] = FontSettings.removeAt(GameData.idSet[0], (short) index);
                return;
            }
        }
    }

    /**
     * Turns a script id into work: ids in three ranges become dialogs, evTable events or queued
     * command entries.
     */
    public final void runScript(int scriptId)
    {
        // Ids 10001 to 19999 open dialog id minus 10000 after the hero stands.
        if (scriptId > 10000 && scriptId < 20000)
        {
            player.stand();
            LevelScene dialog;
            (dialog = new LevelScene()).dialogId = (short) (scriptId - 10000);
            dialog.init();
            this.dialogs.addElement(dialog);
            return;
        }

        // Ids 20001 to 29999 look up the evTable row with that id and act on its column 1.
        if (scriptId > 20000 && scriptId < 30000)
        {
            short eventId = (short) scriptId;
            short[] event = null;

            for (int index = 0; index < GameData.evTable.length; ++index)
            {
                if (eventId == GameData.evTable[index][0])
                {
                    event = GameData.evTable[index];
                    break;
                }
            }

            if (event != null)
            {
                System.out.println("\u6267\u884c\u4e8b\u4ef6\uff1a" + event[0]);

                // Event 1 puts a fade-out then a fade-in at the head of the queue.
                if (event[1] == 1)
                {
                    eventQueue.insertElementAt(new short[] { 2, 12, -1 }, 0);
                    eventQueue.insertElementAt(new short[] { 2, 21, -1 }, 1);
                    return;
                }

                // Event 3 creates quest record event[2], shows its name with a fixed suffix and
                // adds it to pendingList.
                if (event[1] == 3)
                {
                    ProductInfo quest = ProductInfo.create(event[2]);
                    BaseScene.showDefaultMessage(ProductInfo.getName(quest) + " \u63a5\u53d7\u6210\u529f");
                    GameData.pendingList.addElement(quest);
                    return;
                }

                // Event 4 sets a pending quest with id event[2] to state 1; with none found it
                // adds a newly created record and shows the same suffix.
                if (event[1] == 4)
                {
                    ProductInfo quest = null;

                    for (int index = 0; index < GameData.pendingList.size() && (quest = (ProductInfo) GameData.pendingList.elementAt(index)).id != event[2]; ++index)
                    {
                    }

                    if (quest != null && quest.id == event[2])
                    {
                        quest.state = 1;
                        BaseScene.showDefaultMessage(ProductInfo.getName(quest) + " \u4efb\u52a1\u5b8c\u6210");
                        return;
                    }

                    ProductInfo created = ProductInfo.create(event[2]);
                    BaseScene.showDefaultMessage(ProductInfo.getName(created) + " \u4efb\u52a1\u5b8c\u6210");
                    GameData.pendingList.addElement(created);
                    return;
                }

                // Event 5 shows a message box through entry 13.
                if (event[1] == 5)
                {
                    eventQueue.insertElementAt(new short[] { 2, 13, -1, event[2] }, 0);
                    return;
                }

                if (event[1] == 6)
                {
                    return;
                }

                // The world map is pushed here, so the entry queued carries 0 in its last slot and
                // processEvents just waits for the map to finish.
                if (event[1] == 7)
                {
                    this.worldMap = new MapScreen(0);
                    this.worldMap.travelTo(event[2], true);
                    this.worldMap.layout();
                    this.layer.push(this.worldMap);
                    eventQueue.insertElementAt(new short[] { 2, 20, event[2], 0 }, 0);
                    return;
                }

                // Event 8 queues entry 15, which processEvents drops at once.
                if (event[1] == 8)
                {
                    eventQueue.insertElementAt(new short[] { 2, 15, event[2], -1, event[3], event[4] }, 0);
                    return;
                }

                if (event[1] == 9)
                {
                    // center the camera on the given point, clamped to the map
                    int cameraX = event[2] + GameCanvas.layoutWidth / 2;
                    int cameraY = event[3] + GameCanvas.layoutHeight / 2;

                    // With point (400, 300), a 240 by 320 view and a 600 by 400 map, 520 and 460
                    // are clamped to 520 and 400, giving a top-left of 280 and 80 for the pan
                    // entry.
                    if (cameraX > stage.map.width)
                    {
                        cameraX = stage.map.width;
                    }

                    if (cameraY > stage.map.height)
                    {
                        cameraY = stage.map.height;
                    }

                    int left = cameraX - GameCanvas.layoutWidth;
                    int top = cameraY - GameCanvas.layoutHeight;

                    if (left < 0)
                    {
                        left = 0;
                    }

                    if (top < 0)
                    {
                        top = 0;
                    }

                    eventQueue.insertElementAt(new short[] { 2, 5000, (short) left, (short) top, event[4], event[5] }, 0);
                    return;
                }

                // Event 10 queues a pan to the current camera position, which holds one extra
                // tick; event[5], or 1 by default, decides whether stage.scrolled is cleared.
                if (event[1] == 10)
                {
                    short[] pan;

                    if (event.length > 5)
                    {
                        pan = new short[] { 2, 5000, (short) MapRenderer.cameraX, (short) MapRenderer.cameraY, 1, event[5] };
                    }
                    else
                    {
                        pan = new short[] { 2, 5000, (short) MapRenderer.cameraX, (short) MapRenderer.cameraY, 1, 1 };
                    }

                    eventQueue.insertElementAt(pan, 0);
                    return;
                }

                // Event 11 sets the transition directly; updateTransition starts the fade on its
                // next tick.
                if (event[1] == 11)
                {
                    if (event.length == 3)
                    {
                        pendingTransition = new short[] { -1, -1, event[2], -1 };
                        return;
                    }

                    pendingTransition = new short[] { -1, -1, event[2], event[3] };
                    return;
                }

                // Event 12 chains a fade-out, message event[2] and a map change to event[3].
                if (event[1] == 12)
                {
                    eventQueue.insertElementAt(new short[] { 2, 12, -1 }, 0);
                    eventQueue.insertElementAt(new short[] { 2, 13, -1, event[2] }, 1);
                    eventQueue.insertElementAt(new short[] { 2, 11, event[3] }, 2);
                    return;
                }

                // Event 13 shows an alignment-1 message box.
                if (event[1] == 13)
                {
                    eventQueue.insertElementAt(new short[] { 2, 14, -1, event[2] }, 0);
                    return;
                }

                // Events 14 to 19, like 37 below, do nothing here.
                if (event[1] == 14 || event[1] == 15 || event[1] == 16 || event[1] == 17 || event[1] == 18 || event[1] == 19)
                {
                    return;
                }

                // Event 20 revives the listed units at full HP and MP with effect 29.
                if (event[1] == 20)
                {
                    int count = event.length - 2;

                    for (int index = 0; index < count; ++index)
                    {
                        Combatant unit;

                        if ((unit = findHeroByUnitId(event[index + 2])) != null)
                        {
                            unit.deathState = 0;
                            unit.active = true;
                            unit.hp = unit.maxHp;
                            unit.mp = unit.maxMp;
                            unit.spawnEffects((short) 0, (byte) 0, (short) 29, 1, 52, 0, null, null);
                            unit.stand();
                        }
                    }

                    return;
                }

                // Event 21 pans the camera to frame a unit and holds for event[3] ticks.
                if (event[1] == 21)
                {
                    short[] position;

                    if ((position = this.getEntityScreenPos(event[2])) != null)
                    {
                        eventQueue.insertElementAt(new short[] { 2, 5000, position[0], position[1], event[3], event[4] }, 0);
                    }

                    return;
                }

                // Event 22 scripts a walk: pan to the unit, chain into the control swap, walk to
                // (event[3], event[4]), where -10000 keeps the current coordinate, then give
                // control back. Entries are inserted at the head in that order.
                if (event[1] == 22)
                {
                    short[] position;

                    if ((position = this.getEntityScreenPos(event[2])) != null)
                    {
                        eventQueue.insertElementAt(new short[] { 2, 5000, position[0], position[1], 0, 1 }, 0);
                        eventQueue.insertElementAt(new short[] { 2, 5001 }, 1);
                        eventQueue.insertElementAt(new short[] { 2, 23, event[2] }, 2);
                        short targetX = event[3];
                        short targetY = event[4];
                        Combatant unit = findHeroByUnitId(event[2]);

                        if (event[3] == -10000)
                        {
                            targetX = (short) unit.getX();
                        }

                        if (event[4] == -10000)
                        {
                            targetY = (short) unit.getY();
                        }

                        eventQueue.insertElementAt(new short[] { 2, 4500, 1, targetX, targetY }, 3);
                        eventQueue.insertElementAt(new short[] { 2, 24 }, 4);
                    }

                    return;
                }

                // Event 23 sets the listed units' kind to event[2] and moves them to their home
                // points.
                if (event[1] == 23)
                {
                    int count = event.length - 3;

                    for (int index = 0; index < count; ++index)
                    {
                        Combatant unit;

                        if ((unit = findHeroByUnitId(event[index + 3])) != null)
                        {
                            unit.kind = (byte) event[2];
                            unit.setX(unit.homeX);
                            unit.setY(unit.homeY);
                        }
                    }

                    return;
                }

                // Event 24 drops item units from triples of id, x and y, none on map 64: {id, 24,
                // 7, 100, 200} gives one item 7 at (100, 200).
                if (event[1] == 24)
                {
                    if (stage.mapId != 64)
                    {
                        int count = (event.length - 2) / 3;

                        for (int index = 0; index < count; ++index)
                        {
                            short itemId = event[2 + index * 3];
                            short itemX = event[3 + index * 3];
                            short itemY = event[4 + index * 3];
                            Combatant item;
                            (item = new Combatant()).kind = 10;
                            item.id = itemId;
                            item.templateId = ActiveBuff.getAttr(itemId, 38);
                            item.createSprite();
                            item.setX(itemX);
                            item.setY(itemY);
                            stage.entities.addElement(item);
                        }
                    }

                    return;
                }

                // Event 25 spawns wave |event[2]| around (event[3], event[4]).
                if (event[1] == 25)
                {
                    this.spawnWave((short) Math.abs(event[2]), event[3], event[4]);
                    return;
                }

                // Event 27 spawns effect event[2] at each listed unit's feet.
                if (event[1] == 27)
                {
                    int count = event.length - 3;

                    for (int index = 0; index < count; ++index)
                    {
                        Combatant unit;

                        if ((unit = findHeroByUnitId(event[index + 3])) != null)
                        {
                            this.spawnEffect(event[2], unit.getX(), unit.getY() + unit.getHeight(), unit.body.facing);
                        }
                    }

                    return;
                }

                // Events 28 and 29 hide or show the listed units.
                if (event[1] == 28)
                {
                    int count = event.length - 2;

                    for (int index = 0; index < count; ++index)
                    {
                        Combatant unit;

                        if ((unit = findHeroByUnitId(event[index + 2])) != null)
                        {
                            unit.active = false;
                        }
                    }

                    return;
                }

                if (event[1] == 29)
                {
                    int count = event.length - 2;

                    for (int index = 0; index < count; ++index)
                    {
                        Combatant unit;

                        if ((unit = findHeroByUnitId(event[index + 2])) != null)
                        {
                            unit.active = true;
                        }
                    }

                    return;
                }

                // Event 30 saves to the current slot; 31 opens save screen 9003.
                if (event[1] == 30)
                {
                    SceneLoader.save(this, saveSlot);
                    return;
                }

                if (event[1] == 31)
                {
                    SaveSlotScreen screen;
                    (screen = new SaveSlotScreen(9003)).layout();
                    this.layer.push(screen);
                    return;
                }

                if (event[1] == 33)
                {
                    ComboHud.hitCount = 0;
                    ComboHud.maxCombo = 0;
                    ComboHud.comboCount = 0;
                    return;
                }

                if (event[1] == 32)
                {
                    ResultDialog result;
                    (result = new ResultDialog()).layout();
                    this.layer.push(result);
                    return;
                }

                // Event 34 kills every live hostile monster, granting exp, and strips the hero's
                // buffs whose source is another unit.
                if (event[1] == 34)
                {
                    for (int index = 0; index < stage.entities.size(); ++index)
                    {
                        Combatant enemy;

                        if ((enemy = (Combatant) stage.entities.elementAt(index)).kind == 3 && enemy.team != player.team && enemy.deathState == 0)
                        {
                            enemy.deathState = 1;

                            if (enemy.activeBuffs != null)
                            {
                                enemy.activeBuffs.removeAllElements();
                            }

                            enemy.body.setAction((short) 3, 0);
                            enemy.grantExp();
                        }
                    }

                    if (player.activeBuffs != null)
                    {
                        for (int index = player.activeBuffs.size() - 1; index >= 0; --index)
                        {
                            FrameInfo effect;

                            if ((effect = (FrameInfo) player.activeBuffs.elementAt(index)).source != null && effect.source != player)
                            {
                                player.activeBuffs.removeElementAt(index);
                            }
                        }
                    }

                    player.recalcStats();
                    return;
                }

                // Event 35 queues an aura entry; 36 opens the map screen.
                if (event[1] == 35)
                {
                    eventQueue.insertElementAt(new short[] { 2, 27, event[2], -1 }, 0);
                    return;
                }

                if (event[1] == 36)
                {
                    MapScreen map;
                    (map = new MapScreen(0)).layout();
                    this.layer.push(map);
                    return;
                }

                if (event[1] != 37)
                {
                    if (event[1] == 38)
                    {
                        this.layer.focusedWidget = new TimedPrompt(event);
                        this.layer.push(this.layer.focusedWidget);
                        return;
                    }

                    // Event 39 checks the stored record "r": a missing record is written as {0}
                    // and command 1152 fires; a non-zero first byte stops here; with record
                    // "first" holding 1, the top layer element is replaced by a two-button dialog
                    // with commands 1137 and 1011; otherwise command 1152 fires.
                    if (event[1] == 39)
                    {
                        byte[] record;

                        if ((record = FontSettings.loadRecord("r")) == null)
                        {
                            FontSettings.writeRecord("r", new byte[] { 0 });
                        }
                        else
                        {
                            if (record[0] != 0)
                            {
                                return;
                            }

                            byte[] first;

                            if ((first = FontSettings.loadRecord("first")) != null && first[0] == 1)
                            {
                                this.layer.popElement();
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(TextBox.TAG_COLOR);
                                buffer.append(' ');
                                buffer.append("\u4eb2\u7231\u7684\u73a9\u5bb6,\u60a8\u5df2\u7ecf\u6210\u529f\u53d1\u9001\u8fc7 1 \u6761\u77ed\u4fe1,\u70b9\u51fb\u5de6\u8f6f\u952e\u76f4\u63a5\u8fdb\u5165\u7b2c 2 \u6761\u77ed\u4fe1\u786e\u8ba4\u754c\u9762,\u70b9\u51fb\u53f3\u8f6f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355.");
                                this.layer.pushDialog(new String[] { "\u786e\u8ba4", "\u8fd4\u56de" }, buffer.toString(), new short[] { 1137, 1011 });
                                return;
                            }
                        }

                        this.layer.commandHandler.onEvent(1152, null);
                        return;
                    }

                    this.handleSpecialEvent(event);
                }
            }

            return;
        }

        // Other ids are script command lists, copied into the queue in their own order ahead of
        // entries already waiting.
        short[] commands;

        if ((commands = GameData.getEventList(scriptId)) == null)
        {
            return;
        }

        int insertAt = 0;
        int queued = eventQueue.size();

        for (int index = 1; index < commands.length; ++index)
        {
            // Commands 4001 to 4498 take a unit and a count and become action entries.
            if (commands[index] > 4000 && commands[index] < 4499)
            {
                eventQueue.insertElementAt(new short[] { 2, commands[index], commands[index + 1], commands[index + 2] }, insertAt);
                index += 2;
            }
            else if (commands[index] == 4501)
            {
                Combatant unit;

                if ((unit = findHeroByUnitId(commands[index + 2])) != null)
                {
                    if (unit.kind == 11)
                    {
                        eventQueue.insertElementAt(new short[] { 2, 4500, commands[index + 1], (short) unit.getX(), (short) (unit.getY() - 25) }, insertAt);
                    }
                    else
                    {
                        eventQueue.insertElementAt(new short[] { 2, 4500, commands[index + 1], (short) unit.getX(), (short) unit.getY() }, insertAt);
                    }
                }

                index += 2;
            }
            else if (commands[index] == 4502)
            {
                Combatant unit;

                if ((unit = findHeroByUnitId(commands[index + 2])) != null)
                {
                    if (unit.kind == 11)
                    {
                        eventQueue.insertElementAt(new short[] { 2, 4500, commands[index + 1], (short) (unit.getX() + commands[index + 3]),
                                (short) (unit.getY() - 25 + commands[index + 4]) }, insertAt);
                    }
                    else
                    {
                        eventQueue.insertElementAt(new short[] { 2, 4500, commands[index + 1], (short) (unit.getX() + commands[index + 3]),
                                (short) (unit.getY() + commands[index + 4]) }, insertAt);
                    }
                }

                index += 4;
            }

            // insertAt becomes the number of entries added so far, so the next goes right after
            // them: with 2 entries queued before and one added, it is 1.
            insertAt = eventQueue.size() - queued;
        }
    }

    /**
     * Spawns the groups of a wave around a centre point, each monster with a spawn effect and a
     * limited lifetime.
     */
    private void spawnWave(short waveId, int centerX, int centerY)
    {
        // summonGroups rows hold triples of monster id, count and lifetime in ticks.
        int groups = GameData.summonGroups[Math.abs(waveId) - 1].length / 3;

        for (int group = 0; group < groups; ++group)
        {
            short monsterId = GameData.summonGroups[Math.abs(waveId) - 1][group * 3];
            short count = GameData.summonGroups[Math.abs(waveId) - 1][1 + group * 3];
            short lifetime = GameData.summonGroups[Math.abs(waveId) - 1][2 + group * 3];

            if (monsterId > 0 && count > 0)
            {
                // place the monsters around the center, falling back to the center when blocked
                short[][] positions = new short[count][2];

                for (int index = 0; index < positions.length; ++index)
                {
                    short slot;

                    // Slots by index % 8: 0 to 2 a row 25 above at x - 25, x and x + 25; 3 and 4
                    // to the right at y and y + 25; 5 below; 6 and 7 to the left. Offsets use the
                    // raw index, so index 8 lands at x + 175 in the row above.
                    if ((slot = (short) (index % 8)) != 0 && slot != 1 && slot != 2)
                    {
                        if (slot != 3 && slot != 4)
                        {
                            if (slot == 5)
                            {
                                positions[index][0] = (short) centerX;
                                positions[index][1] = (short) (centerY + 25);
                            }
                            else if (slot == 6 || slot == 7)
                            {
                                positions[index][0] = (short) (centerX - 25);
                                positions[index][1] = (short) (centerY + (index - 6) * 25);
                            }
                        }
                        else
                        {
                            positions[index][0] = (short) (centerX + 25);
                            positions[index][1] = (short) (centerY + (index - 3) * 25);
                        }
                    }
                    else
                    {
                        positions[index][1] = (short) (centerY - 25);
                        positions[index][0] = (short) (centerX + (index - 1) * 25);
                    }

                    short tileX = positions[index][0];
                    short tileY = positions[index][1];

                    // A non-zero tile category at the spot puts the monster on the centre instead.
                    if (stage.getTileCategory(tileY, tileX) != 0)
                    {
                        positions[index][0] = (short) centerX;
                        positions[index][1] = (short) centerY;
                    }
                }

                for (int index = 0; index < count; ++index)
                {
                    Combatant monster;
                    (monster = new Combatant()).lifeTicks = lifetime;
                    monster.aimMode = 0;
                    monster.mapId = stage.mapId;
                    monster.idleCounter = (byte) (FontSettings.random.nextInt() % 20 + 10);
                    monster.frameStates = Combatant.createFrameStates();
                    monster.id = monsterId;
                    monster.unitId = monsterId;
                    // The template is id % 6000, so 6012 gives 12; the id is then made unique with
                    // (index + 1000) * 20000.
                    monster.templateId = (short) (monster.id % 6000);
                    monster.kind = 3;
                    monster.resetStats();
                    monster.createSprite();
                    monster.id += (index + 1000) * 20000;
                    monster.spawnX = positions[index][0];
                    // The position marks the feet, so spawnY subtracts the sprite height.
                    monster.spawnY = (short) (positions[index][1] - monster.getHeight());
                    monster.setX(monster.spawnX);
                    monster.setY(monster.spawnY);
                    this.spawnEffect(2029, monster.getX() + monster.getWidth() / 2, monster.getY() + monster.getHeight(), (byte) 0);
                    stage.entities.addElement(monster);
                }
            }
        }
    }

    /**
     * Handles the evTable event types runScript passes on, chosen by column 1.
     */
    private void handleSpecialEvent(short[] event)
    {
        // Event 90 unlearns hero skills from slot 1 on; slot 0 stays learned.
        if (event[1] == 90)
        {
            for (int index = 1; index < player.skills.size(); ++index)
            {
                ((SkillState) player.skills.elementAt(index)).learned = false;
            }

            return;
        }

        // Event 91 teaches slot 1 and starts its cooldown.
        if (event[1] == 91)
        {
            SkillState skill;
            (skill = (SkillState) player.skills.elementAt(1)).learned = true;
            skill.cooldown = skill.cooldownMax;
            return;
        }

        // Events 92 and 93 overwrite animation ids in hero row 0 and add aura 15.
        if (event[1] == 92)
        {
            GameData.playerAnimations[0][1] = 10054;
            GameData.playerAnimations[0][2] = 20054;
            GameData.playerAnimations[0][3] = 54;
            GameData.playerAnimations[0][9] = 53;
            GameData.playerAnimations[0][10] = 10053;
            Combatant.addAura((short) 15);
            return;
        }

        if (event[1] == 93)
        {
            GameData.playerAnimations[0][1] = 226;
            GameData.playerAnimations[0][2] = 10226;
            GameData.playerAnimations[0][3] = 30226;
            GameData.playerAnimations[0][9] = 225;
            GameData.playerAnimations[0][10] = 10225;
            Combatant.addAura((short) 15);
            return;
        }

        // Event 94 is event 22's walk with the unit hidden through entry 25 before control
        // returns.
        if (event[1] == 94)
        {
            short[] position;

            if ((position = this.getEntityScreenPos(event[2])) != null)
            {
                eventQueue.insertElementAt(new short[] { 2, 5000, position[0], position[1], 0, 1 }, 0);
                eventQueue.insertElementAt(new short[] { 2, 5001 }, 1);
                eventQueue.insertElementAt(new short[] { 2, 23, event[2] }, 2);
                short targetX = event[3];
                short targetY = event[4];
                Combatant unit = findHeroByUnitId(event[2]);

                if (event[3] == -10000)
                {
                    targetX = (short) unit.getX();
                }

                if (event[4] == -10000)
                {
                    targetY = (short) unit.getY();
                }

                eventQueue.insertElementAt(new short[] { 2, 4500, 1, targetX, targetY }, 3);
                eventQueue.insertElementAt(new short[] { 2, 25, event[2] }, 4);
                eventQueue.insertElementAt(new short[] { 2, 24 }, 5);
            }

            return;
        }

        // Event 95 shows unit event[2] and walks it to unit event[3]'s position.
        if (event[1] == 95)
        {
            short[] position;

            if ((position = this.getEntityScreenPos(event[2])) != null)
            {
                eventQueue.insertElementAt(new short[] { 2, 5000, position[0], position[1], 0, 1 }, 0);
                eventQueue.insertElementAt(new short[] { 2, 5001 }, 1);
                eventQueue.insertElementAt(new short[] { 2, 23, event[2] }, 2);
                eventQueue.insertElementAt(new short[] { 2, 26, event[2] }, 3);
                Combatant destination;
                short targetX = (short) (destination = findHeroByUnitId(event[3])).getX();
                short targetY = (short) destination.getY();
                eventQueue.insertElementAt(new short[] { 2, 4500, 1, targetX, targetY }, 4);
                eventQueue.insertElementAt(new short[] { 2, 24 }, 5);
            }

            return;
        }

        // Event 96 needs every listed unit dead or missing; otherwise the running ids and the
        // whole queue are cleared. When all are gone, info text 27 shows and save screen 9006
        // follows after the countdown.
        if (event[1] == 96)
        {
            int count = event.length - 2;
            boolean allDead = true;

            for (int index = 0; index < count; ++index)
            {
                Combatant unit = findHeroByUnitId(event[index + 2]);
                System.out.println("\u6b7b\u4ea1 \u5224\u65ad  - " + event[index + 2] + "   " + unit);

                if (unit != null && unit.deathState == 0)
                {
                    allDead = false;
                }
            }

            if (!allDead)
            {
                GameData.idSet[0] = new short[0];
                eventQueue.removeAllElements();
                return;
            }

            eventQueue.insertElementAt(new short[] { 2, 13, -1, 27 }, 0);
            eventQueue.insertElementAt(new short[] { 2, 28, -1, 5 }, 1);
        }
        else if (event[1] == 97)
        {
            if (stage.mapId == event[2])
            {
                for (int index = 0; index < stage.entities.size(); ++index)
                {
                    Combatant item;

                    if ((item = (Combatant) stage.entities.elementAt(index)).kind == 10 && ActiveBuff.getAttr((short) item.id, 43) != 0)
                    {
                        return;
                    }
                }

                ResultDialog result = new ResultDialog();
                String mapName = GameData.uiTexts[stage.mapId - 1];
                result.combo = (short) ComboHud.maxCombo;
                result.clearTime = elapsedTicks * GameCanvas.frameDelay / 1000;
                result.gems = (short) goldEarned;
                result.levelName = mapName.substring(0, mapName.length() - 1);
                result.layout();
                this.layer.push(result);
                return;
            }
        }
        else if (event[1] == 98)
        {
            for (int index = 3; index < event.length; ++index)
            {
                GameData.playerAnimations[event[2]][index - 3] = event[index];
            }
        }
    }

    /**
     * Sends the hero to the chapter's first map with progress 0, which is below every position, so
     * loadMapEntities spawns its monsters again. The cache is cleared except map1, the queue and
     * running ids are emptied, and levelRestart stops startLevel from caching the map being left.
     */
    public final void restartChapter()
    {
        this.levelRestart = true;
        eventQueue.removeAllElements();
        resetCounters();
        levelProgress = 0;
        pendingTransition = new short[] { -1, -1, GameData.chapterMaps[chapterInfo[0]][0], -1, 0 };
        GameData.idSet[0] = new short[0];
    }

    /**
     * Camera top-left that centres a unit, clamped to the map the same way as event 9; null when
     * no unit has that id.
     */
    private short[] getEntityScreenPos(int unitId)
    {
        short[] position = null;
        Combatant unit;

        if ((unit = findHeroByUnitId(unitId)) != null)
        {
            position = new short[2];
            int unitX = unit.getX();
            int unitY = unit.getY();
            position[0] = (short) (unitX + GameCanvas.layoutWidth / 2);
            position[1] = (short) (unitY + GameCanvas.layoutHeight / 2);

            if (position[0] > stage.map.width)
            {
                position[0] = stage.map.width;
            }

            if (position[1] > stage.map.height)
            {
                position[1] = stage.map.height;
            }

            position[0] -= GameCanvas.layoutWidth;
            position[1] -= GameCanvas.layoutHeight;

            if (position[0] < 0)
            {
                position[0] = 0;
            }

            if (position[1] < 0)
            {
                position[1] = 0;
            }
        }

        return position;
    }

    /**
     * For units in the area that pass targetMode relative to center's team (4 the centre itself, 2
     * live enemies, 5 live allies, 6 none, others anything; items, portals, inactive and category
     * 23 units excluded), applies the area effect centred on each such unit. Column 23 caps the
     * hits, and the source argument is not read.
     */
    private static void triggerSkillSplash(SkillState skill, int areaX, int areaY, int areaWidth, int areaHeight, Combatant center, short firstEffect, short secondEffect, Combatant source)
    {
        if (skill != null)
        {
            short maxHits = SkillState.getShort(skill.id, (byte) 23);
            short targetMode = SkillState.getShort(skill.id, (byte) 25);
            short firstValue = SkillState.getShort(skill.id, (byte) 32);
            short firstDuration = SkillState.getShort(skill.id, (byte) 33);
            short secondValue = SkillState.getShort(skill.id, (byte) 35);
            short secondDuration = SkillState.getShort(skill.id, (byte) 36);

            for (int index = 0; index < stage.entities.size(); ++index)
            {
                Combatant other;

                if ((other = (Combatant) stage.entities.elementAt(index)).kind != 10 && other.kind != 11 && other.active && other.category != 23 && (targetMode == 4
                        ? other == center
                        : targetMode == 2 ? other.deathState == 0 && other.team != center.team && other.team != 10 && other.category != 23
                        : targetMode == 5 ? other.deathState == 0 && other.team == center.team : targetMode != 6)
                        && FontSettings.intersects(other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9, areaX, areaY, areaWidth, areaHeight))
                {
                    if (maxHits <= 0)
                    {
                        return;
                    }

                    maxHits--;

                    if (firstDuration != -1 && firstValue != -1 && firstEffect != -1)
                    {
                        applyAreaEffect(other, center, firstEffect, firstValue, firstDuration);
                    }

                    if (secondDuration != -1 && secondValue != -1 && secondEffect != -1)
                    {
                        applyAreaEffect(other, center, secondEffect, secondValue, secondDuration);
                    }
                }
            }
        }
    }

    /**
     * Builds a rectangle of FrameInfo columns 7 and 8 around center's feet, then calls
     * addBuff(value, duration, center, source) on up to column-6 units chosen by mode column 5: 2
     * the centre alone, 1 anyone, 4 live enemies of the centre, 3 live allies, other values
     * anyone. Items, portals, team 10, inactive and category 23 units are skipped.
     */
    public static void applyAreaEffect(Combatant center, Combatant source, short effectId, short value, short duration)
    {
        short width = FrameInfo.getValue(effectId, 7);
        short height = FrameInfo.getValue(effectId, 8);
        short left = (short) (center.getX() + center.getWidth() / 2 - width / 2);
        short top = (short) (center.getY() + center.getHeight() - height / 2);
        short maxHits = FrameInfo.getValue(effectId, 6);
        short targetMode = FrameInfo.getValue(effectId, 5);

        for (int index = 0; index < stage.entities.size(); ++index)
        {
            Combatant other;

            if ((other = (Combatant) stage.entities.elementAt(index)).kind != 10 && other.kind != 11 && other.category != 23 && other.team != 10 && other.active && (targetMode
                    == 2 ? other == center
                    : targetMode == 1 || (targetMode == 4 ? other.deathState == 0 && other.team != center.team : targetMode != 3 || other.deathState == 0 && other.team == center.team))
                    && FontSettings.intersects(other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9, left, top, width, height))
            {
                if (maxHits <= 0)
                {
                    return;
                }

                maxHits--;
                other.addBuff(value, duration, center, source);
            }
        }
    }

    /**
     * Requests the chapter's first map like restartChapter but keeps counters, progress, cache and
     * queue.
     */
    public final void returnToChapterStart()
    {
        pendingTransition = new short[] { -1, -1, GameData.chapterMaps[chapterInfo[0]][0], -1, 0 };
    }

    /**
     * Clears the bag and loaded id groups, loads slot saveSlot into the current scene through
     * ScriptHelper, and sets phase 0 so paint draws the map again.
     */
    public static void loadSavedGame()
    {
        player.stand();
        GameData.itemBag = null;
        GameData.loadedIdGroups.removeAllElements();
        ScriptHelper.load((GameScreen) GameCanvas.getInstance().scene, saveSlot);
        phase = 0;
    }
}

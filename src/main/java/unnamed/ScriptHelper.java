package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.lanmera.GameScreen;

/**
 * Save-slot access from the load path.
 */
public final class ScriptHelper {
    private ScriptHelper() {
    }

    /**
     * Called by GameScreen.loadSavedGame when a saved game is loaded, and by the title menu's
     * continue: the game SceneLoader.save wrote into the slot replaces the running one, in the
     * saved map at the saved place. An empty slot changes nothing.
     */
    public static void load(GameScreen scene, int slot) {
        byte[] data = FontSettings.loadRecord("save" + slot);
        if (data == null) {
            return;
        }
        // The loading screen shows while the map loads, as on a map change.
        if (scene.loadingScreen == null) {
            scene.loadingScreen = new LoadingScreen();
            scene.loadingScreen.layout();
        }
        scene.loadingScreen.start();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            in.readUTF();
            in.readUTF();
            int mapId = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            byte facing = in.readByte();
            GameScreen.preloadChapter(mapId);

            // A new hero as enterMap makes one, at the saved level; it takes the old one's place
            // in one step, as the frame thread keeps reading GameScreen.player.
            Combatant hero = new Combatant();
            hero.templateId = 0;
            hero.createSprite();
            hero.id = 1;
            hero.level = in.readShort();
            GameScreen.player = hero;
            GameScreen.savedPlayer = null;
            hero.resetStats();
            int exp = in.readInt();
            int hp = in.readInt();
            int mp = in.readInt();
            int skillCount = in.readByte();
            for (int i = 0; i < skillCount; i++) {
                short id = in.readShort();
                boolean learned = in.readBoolean();
                int cooldown = in.readInt();
                for (int j = 0; j < hero.skills.size(); j++) {
                    SkillState skill = (SkillState) hero.skills.elementAt(j);
                    if (skill.id == id) {
                        skill.learned = learned;
                        skill.cooldown = cooldown;
                    }
                }
            }
            for (int i = 0; i < GameData.buffValues.length; i++) {
                GameData.buffValues[i] = in.readShort();
            }
            // Training on top of the level's stats, as after a level-up
            GameData.applyBuff(4, 0);
            hero.exp = exp;
            hero.hp = hp;
            hero.mp = mp;

            GameData.itemBag = new Vector[1];
            GameData.itemBag[0] = new Vector();
            int itemCount = in.readShort();
            for (int i = 0; i < itemCount; i++) {
                ActiveBuff item = GameData.createItemState(in.readShort());
                item.count = in.readInt();
                GameData.itemBag[0].addElement(item);
            }
            // A quick slot holds its bag entry, or an item no longer in the bag
            for (int i = 0; i < 2; i++) {
                short id = in.readShort();
                int count = in.readInt();
                GameData.activeBuffs[i] = null;
                if (id != 0) {
                    GameData.activeBuffs[i] = GameData.findBagItem(id);
                    if (GameData.activeBuffs[i] == null) {
                        GameData.activeBuffs[i] = GameData.createItemState(id);
                        GameData.activeBuffs[i].count = count;
                    }
                }
            }

            GameData.pendingList.removeAllElements();
            int questCount = in.readShort();
            for (int i = 0; i < questCount; i++) {
                ProductInfo quest = ProductInfo.create(in.readShort());
                quest.state = in.readByte();
                GameData.pendingList.addElement(quest);
            }
            GameData.idSet = new short[][] {readShorts(in), readShorts(in)};
            int rows = in.readShort();
            for (int i = 0; i < rows; i++) {
                GameData.playerAnimations[i] = readShorts(in);
            }
            int levelProgress = in.readInt();
            int elapsedTicks = in.readInt();
            int goldEarned = in.readInt();
            int maxCombo = in.readInt();
            GameScreen.autoSave = in.readBoolean();
            int unitCount = in.readShort();
            int[] units = new int[unitCount * 3];
            for (int i = 0; i < units.length; i++) {
                units[i] = i % 3 == 0 ? in.readInt() : in.readShort();
            }

            // Nothing of the running game carries over: queued events, a map change under way,
            // pending item uses, followers, cached maps, effects.
            GameScreen.eventQueue = new Vector();
            GameScreen.pendingTransition = null;
            GameScreen.focusActor = null;
            GameScreen.mapCache.clear();
            Combatant.pendingItem = null;
            Combatant.pendingUser = null;
            Combatant.pendingUseTimer = 0L;
            if (GameScreen.floatingItems != null) {
                GameScreen.floatingItems.removeAllElements();
            }
            scene.effects.removeAllElements();
            if (GameScreen.stage != null) {
                GameScreen.stage.followers.removeAllElements();
                GameScreen.stage.portals.removeAllElements();
            }
            // Below every chapter position, so enterMap spawns the map's units; those gone when
            // saving are taken out below.
            GameScreen.levelProgress = -1;
            scene.enterMap(mapId, -1, null);

            hero.spawnX = (short) x;
            hero.spawnY = (short) y;
            hero.setX(x);
            hero.setY(y);
            hero.body.facing = facing;
            GameScreen.levelProgress = levelProgress;
            GameScreen.elapsedTicks = elapsedTicks;
            GameScreen.goldEarned = goldEarned;
            ComboHud.maxCombo = maxCombo;
            Vector entities = GameScreen.stage.entities;
            for (int i = entities.size() - 1; i >= 0; i--) {
                Combatant unit = (Combatant) entities.elementAt(i);
                if (SceneLoader.isSpawn(unit) && !isListed(unit, units)) {
                    entities.removeElementAt(i);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        scene.loadingScreen.reset();
    }

    private static boolean isListed(Combatant unit, int[] units) {
        for (int i = 0; i < units.length; i += 3) {
            if (units[i] == unit.id && units[i + 1] == unit.spawnX && units[i + 2] == unit.spawnY) {
                return true;
            }
        }
        return false;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}

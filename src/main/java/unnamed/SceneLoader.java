package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import com.lanmera.GameScreen;

/**
 * Saving the running game (run on LoadingThread after the save screens).
 *
 * The record store "save" + slot holds one record: the slot header SaveSlots shows (name, detail),
 * then the game as ScriptHelper.load reads it back.
 */
public final class SceneLoader {
    private SceneLoader() {
    }

    public static void save(GameScreen scene, int slot) {
        Combatant hero = GameScreen.player;
        MapRenderer stage = GameScreen.stage;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Header: the map name (its data ends in a marker character) and the level and time.
            String mapName = GameData.uiTexts[stage.mapId - 1];
            out.writeUTF(mapName.substring(0, mapName.length() - 1));
            Calendar now = Calendar.getInstance();
            StringBuffer detail = new StringBuffer();
            detail.append(GameData.getInfoText(290)).append(hero.level).append("  ");
            appendTwo(detail, now.get(Calendar.MONTH) + 1).append('-');
            appendTwo(detail, now.get(Calendar.DAY_OF_MONTH)).append(' ');
            appendTwo(detail, now.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwo(detail, now.get(Calendar.MINUTE));
            out.writeUTF(detail.toString());

            // Map and place
            out.writeShort(stage.mapId);
            out.writeShort(hero.getX());
            out.writeShort(hero.getY());
            out.writeByte(hero.body.facing);

            // Hero
            out.writeShort(hero.level);
            out.writeInt(hero.exp);
            out.writeInt(hero.hp);
            out.writeInt(hero.mp);
            out.writeByte(hero.skills.size());
            for (int i = 0; i < hero.skills.size(); i++) {
                SkillState skill = (SkillState) hero.skills.elementAt(i);
                out.writeShort(skill.id);
                out.writeBoolean(skill.learned);
                out.writeInt(skill.cooldown);
            }
            for (int i = 0; i < GameData.buffValues.length; i++) {
                out.writeShort(GameData.buffValues[i]);
            }

            // Bag in its order, then the items of the two quick slots
            int itemCount = GameData.itemBag == null ? 0 : GameData.itemBag[0].size();
            out.writeShort(itemCount);
            for (int i = 0; i < itemCount; i++) {
                ActiveBuff item = (ActiveBuff) GameData.itemBag[0].elementAt(i);
                out.writeShort(item.id);
                out.writeInt(item.count);
            }
            for (int i = 0; i < 2; i++) {
                ActiveBuff item = GameData.activeBuffs[i];
                out.writeShort(item == null ? 0 : item.id);
                out.writeInt(item == null ? 0 : item.count);
            }

            // Quests, started and finished events, script-set hero animations
            out.writeShort(GameData.pendingList.size());
            for (int i = 0; i < GameData.pendingList.size(); i++) {
                ProductInfo quest = (ProductInfo) GameData.pendingList.elementAt(i);
                out.writeShort(quest.id);
                out.writeByte(quest.state);
            }
            for (int i = 0; i < 2; i++) {
                writeShorts(out, GameData.idSet[i]);
            }
            out.writeShort(GameData.playerAnimations.length);
            for (int i = 0; i < GameData.playerAnimations.length; i++) {
                writeShorts(out, GameData.playerAnimations[i]);
            }

            // Chapter progress and the counters of the chapter result
            out.writeInt(GameScreen.levelProgress);
            out.writeInt(GameScreen.elapsedTicks);
            out.writeInt(GameScreen.goldEarned);
            out.writeInt(ComboHud.maxCombo);
            // The stone message shows once
            out.writeBoolean(GameScreen.autoSave);

            // Monsters and pickups of the map still there, by id and spawn place
            int unitCount = 0;
            for (int i = 0; i < stage.entities.size(); i++) {
                if (isSpawn((Combatant) stage.entities.elementAt(i))) {
                    unitCount++;
                }
            }
            out.writeShort(unitCount);
            for (int i = 0; i < stage.entities.size(); i++) {
                Combatant unit = (Combatant) stage.entities.elementAt(i);
                if (isSpawn(unit)) {
                    out.writeInt(unit.id);
                    out.writeShort(unit.spawnX);
                    out.writeShort(unit.spawnY);
                }
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        FontSettings.writeRecord("save" + slot, bytes.toByteArray());
    }

    /**
     * A live monster (kind 3) or item pickup (kind 10) of the map, not a follower.
     */
    static boolean isSpawn(Combatant unit) {
        return (unit.kind == 3 || unit.kind == 10) && unit.deathState == 0 && unit.team != GameScreen.player.team;
    }

    private static StringBuffer appendTwo(StringBuffer buffer, int value) {
        if (value < 10) {
            buffer.append('0');
        }
        return buffer.append(value);
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }
}

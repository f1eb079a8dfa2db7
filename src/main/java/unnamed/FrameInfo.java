/*
 * A buff on a combatant (Combatant.activeBuffs): type and level, timers and source, with the buff
 * table columns per stat. The two static lookups read shared GameData tables: getBuffValue
 * uses 1-based group and row numbers, and getValue uses 0-based indices.
 */
package unnamed;

import java.util.Vector;

public final class FrameInfo {

    public short typeAndLevel = 0;
    public int remaining = 0;
    public Vector effects = null;
    public byte applied = 0;
    public short damageTimer = 0;
    public short tickDamage = 0;
    public short healTimer = 0;
    public Combatant source = null;
    /**
     * Starts at -1, which is below any valid index.
     */
    public int lastIndex = -1;

    // Buff table columns that change each stat (Combatant.recalcStats).
    public static final byte[] attackKeys = new byte[]{8, 9};
    public static final byte[] defenseKeys = new byte[]{12, 13};
    public static final byte[] critKeys = new byte[]{14, 15};
    public static final byte[] hpKeys = new byte[]{16, 17};
    public static final byte[] speedKeys = new byte[]{18, 19};
    public static final byte[] elementKeys = new byte[]{20, 21};
    public static final byte[] mpKeys = new byte[]{22, 23};
    public static final byte[] silenceKeys = new byte[]{26};
    public static final byte[] chanceKeys = new byte[]{27};

    public static short getBuffValue(int group, int row, int col) {
        // group and row are 1-based and col is 0-based; for example, group 1, row 1, col 0 reads
        // the first table's [0][0].
        short[][] g = (short[][])GameData.groupTable.elementAt(group - 1);
        return g[row - 1][col];
    }

    public static short getValue(int row, int col) {
        // Both indices are 0-based.
        return GameData.playerAnimations[row][col];
    }
}

/*
 * Holds mutable playback and combat fields for one animated entity, along with constant tables of
 * frame indices used by callers. The two static lookups read shared GameData tables: getTileValue
 * uses 1-based group and row numbers, and getGridValue uses 0-based indices.
 */
package unnamed;

import java.util.Vector;

public final class FrameInfo {

    public short offset = 0;
    public int timer = 0;
    public Vector frames = null;
    public byte flags = 0;
    public short speed = 0;
    public short damage = 0;
    public short health = 0;
    public Combatant target = null;
    /**
     * Starts at -1, which is below any valid index.
     */
    public int lastIndex = -1;

    // Static frame index tables.
    public static final byte[] walkFrames = new byte[]{8, 9};
    public static final byte[] hitFrames = new byte[]{12, 13};
    public static final byte[] idleFrames = new byte[]{14, 15};
    public static final byte[] jumpFrames = new byte[]{16, 17};
    public static final byte[] fallFrames = new byte[]{18, 19};
    public static final byte[] attackFrames = new byte[]{20, 21};
    public static final byte[] hurtFrames = new byte[]{22, 23};
    public static final byte[] deathFrames = new byte[]{26};
    public static final byte[] spawnFrames = new byte[]{27};

    static {
        (new byte[1])[0] = 24;
        (new byte[1])[0] = 25;
        (new byte[1])[0] = 10;
    }

    public static short getTileValue(int group, int row, int col) {
        // group and row are 1-based and col is 0-based; for example, group 1, row 1, col 0 reads
        // the first table's [0][0].
        short[][] g = (short[][])GameData.groupTable.elementAt(group - 1);
        return g[row - 1][col];
    }

    public static short getGridValue(int row, int col) {
        // Both indices are 0-based.
        return GameData.gTable[row][col];
    }
}

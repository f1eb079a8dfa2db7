package unnamed;

/**
 * A skill of a combatant. Its table row is GameData.skillTable[id].
 */
public class SkillState {
    public short id;
    /** Ticks left before the skill can be cast again, and the value a cast restarts it from. */
    public int cooldown;
    public int cooldownMax;
    /** Charge ticks before the cast applies (column 13). */
    public int chargeTicks;
    public boolean learned;

    /**
     * Column col of the skill's table row.
     */
    public static short getShort(int id, int col) {
        return GameData.skillTable[id][col];
    }

    /**
     * Column col of the skill's table row, for the byte-sized columns (flags, shapes, anchors).
     */
    public static byte getByte(int id, int col) {
        return (byte) GameData.skillTable[id][col];
    }
}

package unnamed;

/**
 * A rising aura over the player: the auraFrames row type - 1 drawn tick pixels up; finished is
 * set to 1 after 20 ticks and the aura is removed on the next frame.
 */
public class AuraEffect {
    public short type;
    public int tick;
    public int finished;
}

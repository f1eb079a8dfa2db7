package unnamed;

/**
 * Header of /cha.dat. Only its first byte, flagB, is used: GameData derives FontSettings.counter
 * from it.
 */
public class ResourceHeader {
    public int flagB;

    public void parse(byte[] data) {
        flagB = data.length > 0 ? data[0] & 255 : 0;
    }
}

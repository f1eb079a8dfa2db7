package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image slot of the GameData caches (ui sheets, part images, map tiles). A slot may hold no
 * image when loading failed.
 */
public class CachedImage {
    public Image image;
    public int refCount;
    /** Set after a failed load, so the next call does not report the failure again. */
    public boolean loadFailed;
}

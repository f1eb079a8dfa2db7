package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An item in the bag (GameData.itemBag[0]) or a quick slot (GameData.activeBuffs). The item's
 * table row is GameData.itemTable[id - 1].
 */
public class ActiveBuff {
    public int id;
    /** How many of the item the stack holds. */
    public int count;
    public short value;
    public short maxValue;
    public short period;
    public short duration;
    public short amount;
    public short baseAmount;
    /** Ticks left before the item can be used again, and the value it restarts from. */
    public int cooldown;
    public int cooldownMax;
    /** hp and mp the use costs, in percent of the maximum. */
    public int hpCost;
    public int mpCost;
    /** Ticks a use takes before it applies (Combatant.pendingUseTimer), and their total. */
    public long castTime;
    public long castTimeTotal;
    public short iconId;
    private static final int ICON_SIZE = 18;
    private static ObjectCache icons = new ObjectCache();

    /**
     * Column col of the item's table row.
     */
    public static short getAttr(int id, int col) {
        return GameData.itemTable[id - 1][col];
    }

    /**
     * The item's name: GameData.names holds the names by item id - 1.
     */
    public String getLabel() {
        return GameData.names[id - 1];
    }

    /**
     * The icon of link-table sprite iconId cut from its ui sheet, cached by id and size class
     * (the bag uses 3); null when the sheet is missing.
     */
    public static CachedImage getIcon(int iconId, int size) {
        int key = size * 10000 + iconId;
        CachedImage icon = (CachedImage) icons.get(key);
        if (icon == null) {
            CachedImage sheet = GameData.loadSprite((short) iconId);
            if (sheet == null || sheet.image == null) {
                return null;
            }
            short[] link = GameData.linkTable[iconId];
            icon = new CachedImage();
            icon.image = Image.createImage(sheet.image, link[0], link[1], link[2], link[3], Sprite.TRANS_NONE);
            icons.put(key, icon);
        }
        return icon;
    }

    /**
     * Darkens the lower part of the 18-px icon at x, y by the share of the cooldown still to run.
     */
    public void drawCooldown(Graphics g, int x, int y) {
        if (cooldownMax > 0) {
            int h = ICON_SIZE * cooldown / cooldownMax;
            Draw.fillRect(g, x, y + ICON_SIZE - h, ICON_SIZE, h, 0x404040);
        }
    }
}

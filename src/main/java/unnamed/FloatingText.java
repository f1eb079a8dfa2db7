package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile in GameScreen.floatingItems, shot by a combatant whose pendingSpecial row
 * describes it. Row columns used: [1] type (0 hits), [3] sprite, [4] hit effect (-1 none),
 * [5] speed in pixels per tick, [6] life in ticks, [7] width, [8] height, [9] y offset from the
 * shooter's top. GameScreen tests hits against the map-space box x, y, width, height.
 */
public class FloatingText {
    public Combatant owner;
    public int damage;
    public byte element;
    public short special;
    public boolean active;
    public int type;
    public int effectId;
    /** 1 flies left, 0 right. */
    public byte direction;
    public int x;
    public int y;
    public int width;
    public int height;
    public int life;
    private int speed;
    private int spriteId;

    /**
     * Starts the projectile at the front edge of a shooter at x, y that is w wide and faces
     * facing.
     */
    public void launch(int x, int y, int w, int facing, short[] row) {
        type = row[1];
        spriteId = row[3];
        effectId = row[4];
        speed = row[5];
        life = row[6];
        width = row[7];
        height = row[8];
        direction = (byte) facing;
        this.x = facing == 1 ? x - width : x + w;
        this.y = y + row[9];
        active = true;
    }

    /**
     * Moves one tick along its direction, ages it and draws it at its screen position.
     */
    public void draw(Graphics g) {
        x += direction == 1 ? -speed : speed;
        life--;
        if (active) {
            Draw.drawSprite(g, spriteId, x - MapRenderer.cameraX, y - MapRenderer.cameraY);
        }
    }
}

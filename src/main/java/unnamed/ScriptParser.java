package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.lanmera.BaseScene;
import com.lanmera.GameCanvas;

/**
 * A playing animation: a unit's body (Combatant.body), an effect of a unit or of a scene. It
 * plays the actions of a Palette, reports frame events and the end of non-looping actions to its
 * holder (Combatant.onFrameEvent, onSpriteEvent, onAnimEnd, onEffectEnd; BaseScene.onEnter,
 * onExit), and holds the static .wml parser.
 *
 * The .wml format (big-endian, as DataInputStream reads it; tools/Packer.java writes it from the
 * readable "wml" source):
 *   s16 boxWidth, s16 boxHeight          body box (getWidth, getHeight)
 *   u8  images;  images x s16 imageId    part images: imageCache ids, /mo/<id>.png (/uc/ for the
 *                                        animations 1000..1999), or 'p' entries of a c<N>.dat
 *   u16 frames;  u16 parts (all frames)
 *   frames x { u8 count; count x { u8 image index, s16 srcX, srcY, w, h, dx, dy, u8 transform } }
 *   u8  actions; actions x { u8 loop (1 repeats), u8 steps; steps x { u8 n; n x { u16 frame, u8 ticks } } }
 * A frame's number in the file is its global id, which the body reports to its unit (the hero's
 * stepTable rows and combo windows). dx, dy place a part from the top-left of the body box, or
 * from the point of an effect. Transform is 0 or 2 (mirrored). Art faces right; facing 1 mirrors
 * the frame within the box width. An action plays step 0; startAction picks another step (the
 * combo steps of action 13). An action without steps ends at once.
 */
public class ScriptParser {
    /** Current action: 0 idle, 1 and 2 walk, 3 death, 4 hurt, 5 knock-back, 7..12 skills, 13 combo. */
    public int state;
    /** 1 faces left, 0 right. */
    public byte facing;
    /** Ticks added to every frame's own ticks. */
    public int actionSpeed;
    /** Frame index inside the current step. */
    public int frame;
    /** Player of the current action's frames: this object itself. */
    public ScriptParser animator;
    /** The animation data played; id 51 freezes the unit's effects. */
    public Palette sequence;
    /** Last direction action given to a body (12, 13, 15, 17). */
    public byte inputKey;
    /** Map position of a body; position of an effect from its draw origin. */
    public short posX;
    public short posY;
    /** False once a scene effect played in mode -1 has ended; the scene then drops it. */
    public boolean alive = true;
    /** The mode given at creation: -1 plays once, other modes repeat. */
    public int playMode;
    public short effectId;
    /** Stage of the effect group chain that started this effect, and the group. */
    public int stage;
    public short groupId;
    /** The unit that caused the effect (the source handed on along the chain), or null. */
    public Object owner;
    /** Placement around the unit: 0 feet, 1 above, 2 below, 3 behind, 4 feet centre. */
    public byte anchor;
    /** 1 makes the effect's end start the next chain stage and GameScreen.focusActor. */
    public byte chainType;
    /** 0 keeps the effect where it started instead of following the unit. */
    public byte followOwner = 1;
    /** Skill (sourceType 0) or item row whose per-frame actions the effect runs, -1 none. */
    public byte skillIndex = -1;
    public byte sourceType;

    /** The unit of a body or unit effect, and the scene of a scene effect. */
    private Combatant unit;
    private BaseScene scene;
    private int step;
    /** The loop choice of startAction, kept for that action only (state may be set directly). */
    private boolean looping;
    private int loopAction;
    private int tick;
    /** Frame whose events were sent, -1 none since the action started. */
    private int shown = -1;
    /** A non-looping action has ended and holds its last frame. */
    private boolean done;
    /** Draw origin of an effect (setPosition). */
    private int originX;
    private int originY;

    /**
     * The body of a unit: plays source starting with action, for template templateId.
     */
    public ScriptParser(Palette source, int action, int templateId, Combatant owner) {
        this.sequence = source;
        this.unit = owner;
        this.animator = this;
        this.setAction(action, 0);
    }

    /**
     * An effect of a unit, started at stage of effect group group; mode -99 for effects a buff
     * keeps, which repeat until the buff ends.
     */
    public ScriptParser(int effectId, Combatant owner, int stage, int group, int mode) {
        this(GameData.getScript(effectId, false), 0, 0, owner);
        this.effectId = (short) effectId;
        this.stage = stage;
        this.groupId = (short) group;
        this.playMode = mode;
    }

    /**
     * An effect of a scene; mode -1 plays it once at a map position (GameScreen.spawnEffect), -99
     * for buff effects.
     */
    public ScriptParser(int effectId, BaseScene scene, int mode) {
        this(GameData.getScript(effectId, false), 0, 0, null);
        this.effectId = (short) effectId;
        this.scene = scene;
        this.playMode = mode;
    }

    /**
     * Parses the .wml data read from in (path: the resource it came from); null when it is broken.
     */
    public static Palette parse(String path, DataInputStream in, boolean flag) {
        try {
            Palette data = new Palette();
            data.width = in.readShort();
            data.height = in.readShort();
            data.images = new short[in.readUnsignedByte()];
            for (int i = 0; i < data.images.length; i++) {
                data.images[i] = in.readShort();
            }
            data.frameStart = new short[in.readUnsignedShort() + 1];
            int[] parts = new int[in.readUnsignedShort() * 8];
            int at = 0;
            for (int i = 1; i < data.frameStart.length; i++) {
                int count = in.readUnsignedByte();
                for (int j = 0; j < count; j++) {
                    parts[at++] = in.readUnsignedByte();
                    for (int k = 0; k < 6; k++) {
                        parts[at++] = in.readShort();
                    }
                    parts[at++] = in.readUnsignedByte();
                }
                data.frameStart[i] = (short) (data.frameStart[i - 1] + count);
            }
            if (parts.length > 0) {
                data.parts = parts;
            }
            data.actions = new short[in.readUnsignedByte()][][];
            data.loops = new boolean[data.actions.length];
            for (int i = 0; i < data.actions.length; i++) {
                data.loops[i] = in.readUnsignedByte() == 1;
                data.actions[i] = new short[in.readUnsignedByte()][];
                for (int j = 0; j < data.actions[i].length; j++) {
                    short[] steps = new short[in.readUnsignedByte() * 2];
                    for (int k = 0; k < steps.length; k += 2) {
                        steps[k] = (short) in.readUnsignedShort();
                        steps[k + 1] = (short) in.readUnsignedByte();
                    }
                    data.actions[i][j] = steps;
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the .wml resource at path; null when it is absent.
     */
    public static Palette parse(String path, boolean flag, boolean isMap) {
        InputStream in = ScriptParser.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return parse(path, new DataInputStream(in), flag);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts action from its first frame; speed is added to every frame's ticks.
     */
    public void setAction(int action, int speed) {
        this.actionSpeed = speed;
        this.startAction(action, 0, this.loops(action));
    }

    /** Whether the data lets action repeat. */
    private boolean loops(int action) {
        return this.sequence != null && action >= 0 && action < this.sequence.loops.length && this.sequence.loops[action];
    }

    /**
     * Starts step step of action (the combo steps of 13) from its first frame; loop repeats it.
     */
    public void startAction(int action, int step, boolean loop) {
        this.state = action;
        this.step = step;
        this.looping = loop;
        this.loopAction = action;
        this.reset();
    }

    /**
     * Switches a scene effect to its animation number, keeping the frame index.
     */
    public void setAnimation(int animation) {
        this.state = animation;
        this.step = 0;
        this.looping = this.loops(animation);
        this.loopAction = animation;
        this.done = false;
        this.shown = -1;
    }

    /**
     * Jumps to frame of the current step; its events are sent again.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        this.tick = 0;
        this.shown = -1;
        this.done = false;
    }

    /**
     * Restarts the current step from its first frame.
     */
    public void reset() {
        this.setFrame(0);
    }

    /** {frame id, ticks, ...} of the current step, or null for an empty action. */
    private short[] steps() {
        if (this.sequence == null || this.state < 0 || this.state >= this.sequence.actions.length || this.step >= this.sequence.actions[this.state].length) {
            return null;
        }
        return this.sequence.actions[this.state][this.step];
    }

    /**
     * Advances one tick and makes the frame and end callbacks.
     */
    public void update() {
        if (this.done) {
            return;
        }
        short[] steps = this.steps();
        // A frame moves on once it has been shown for its ticks plus actionSpeed. A state set
        // directly may leave the frame past the end of its step: that step has then played out.
        if (steps != null && this.frame * 2 < steps.length && this.shown == this.frame && ++this.tick >= steps[this.frame * 2 + 1] + this.actionSpeed) {
            this.tick = 0;
            ++this.frame;
        }
        if (steps == null || this.frame * 2 >= steps.length) {
            if (!this.endCycle(steps)) {
                return;
            }
            steps = this.steps();
            if (steps == null || this.frame * 2 >= steps.length) {
                return;
            }
        }
        if (this.shown != this.frame) {
            this.shown = this.frame;
            if (this.scene != null && this.frame == 0) {
                this.scene.onEnter(this);
            }
            // A body reports the global frame id to its unit.
            if (this.unit != null && this.unit.body == this) {
                this.unit.onFrameEvent(steps[this.frame * 2]);
                this.unit.onSpriteEvent(steps[this.frame * 2], this);
            }
        }
    }

    /**
     * The current step has played out: a looping step, a repeating effect and a scene effect in a
     * mode other than -1 start again (true); otherwise the last frame is held and the holder is told.
     */
    private boolean endCycle(short[] steps) {
        if (this.scene != null) {
            this.setFrame(0);
            this.scene.onExit(this);
            if (this.playMode == -1) {
                this.alive = false;
                this.done = true;
                return false;
            }
            return true;
        }
        if (this.unit != null && this.unit.body != this) {
            if (this.playMode == -99) {
                this.setFrame(0);
                return true;
            }
            this.done = true;
            this.unit.onEffectEnd(this);
            return false;
        }
        if (steps != null && (this.state == this.loopAction ? this.looping : this.loops(this.state))) {
            this.setFrame(0);
            return true;
        }
        this.done = true;
        this.frame = steps == null || steps.length == 0 ? 0 : steps.length / 2 - 1;
        if (this.unit != null) {
            this.unit.onAnimEnd(this);
        }
        return false;
    }

    /**
     * Draws a unit body at x, y, clipped to the view. frames (the unit's actionFrames) is not
     * read: the frames come from the animation data. flip mirrors once more.
     */
    public void paint(Graphics g, short[] frames, int x, int y, int viewX, int viewY, int viewW, int viewH, boolean flip, Object extra) {
        Draw.setClip(g, viewX, viewY, viewW, viewH);
        this.drawFrame(g, x, y, this.facing == 1 != flip);
    }

    /**
     * Draws an effect at its position plus the draw origin. A scene effect played once (mode -1)
     * is advanced here, as nothing else updates it; the others are advanced by their unit.
     */
    public void draw(Graphics g) {
        Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        this.drawFrame(g, this.originX + this.posX, this.originY + this.posY, this.facing == 1);
        if (this.scene != null && this.playMode == -1) {
            this.update();
        }
    }

    private void drawFrame(Graphics g, int x, int y, boolean mirror) {
        short[] steps = this.steps();
        if (steps == null || steps.length == 0) {
            return;
        }
        Palette data = this.sequence;
        int id = steps[this.frame * 2 < steps.length ? this.frame * 2 : steps.length - 2];
        for (int i = data.frameStart[id]; i < data.frameStart[id + 1]; i++) {
            int at = i * 8;
            int[] part = data.parts;
            int dx = part[at + 5];
            int transform = part[at + 7];
            if (mirror) {
                dx = data.width - dx - part[at + 3];
                transform ^= 2;
            }
            Draw.drawImageRegion(g, GameData.loadImage(data.images[part[at]], data.id, 0), x + dx, y + part[at + 6], part[at + 1], part[at + 2], part[at + 3], part[at + 4], (byte) transform);
        }
    }

    public int getX() {
        return this.posX;
    }

    public int getY() {
        return this.posY;
    }

    public void setX(int x) {
        this.posX = (short) x;
    }

    public void setY(int y) {
        this.posY = (short) y;
    }

    /**
     * The draw origin of an effect: the screen point its position counts from (the unit's anchor
     * point, or the negated camera for effects in map coordinates).
     */
    public void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public int getWidth() {
        return this.sequence == null ? 0 : this.sequence.width;
    }

    public int getHeight() {
        return this.sequence == null ? 0 : this.sequence.height;
    }
}

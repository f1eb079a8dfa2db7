package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import com.lanmera.BaseScene;

/**
 * A playing animation: a unit's body (Combatant.body), an effect of a unit or of a scene. It
 * plays the actions of a Palette, reports frame events and the end of non-looping actions to its
 * owner (Combatant.onFrameEvent, onSpriteEvent, onAnimEnd, onEffectEnd; BaseScene.onEnter,
 * onExit), and holds the static .wml parser.
 */
public class ScriptParser {
    /** Current action: 0 idle, 1 and 2 walk, 3 death, 4 hurt, 5 knock-back, 7..12 skills, 13 combo, 18 attack. */
    public int state;
    /** 1 faces left, 0 right. */
    public byte facing;
    public int actionSpeed;
    /** Frame index inside the current action. */
    public int frame;
    /** Player of the current action's frames: its frame is the frame inside the action. */
    public ScriptParser animator;
    /** Data of the running action; id 51 freezes the unit's effects. */
    public Palette sequence;
    /** Last direction action given to a body (12, 13, 15, 17). */
    public byte inputKey;
    public short posX;
    public short posY;
    /** False once a scene effect has ended; the scene then drops it. */
    public boolean alive;
    public int playMode;
    public short effectId;
    /** Stage of the effect group chain that started this effect, and the group. */
    public int stage;
    public short groupId;
    /** The combatant or scene the effect belongs to. */
    public Object owner;
    /** Placement around the owner: 0 feet, 1 above, 2 below, 3 behind, 4 feet centre. */
    public byte anchor;
    /** 1 makes the effect's end start the next chain stage and GameScreen.focusActor. */
    public byte chainType;
    /** 0 keeps the effect where it started instead of following the owner. */
    public byte followOwner;
    /** Skill (sourceType 0) or item row whose per-frame actions the effect runs, -1 none. */
    public byte skillIndex;
    public byte sourceType;

    /**
     * The body of a unit: plays source starting with action, for template templateId.
     */
    public ScriptParser(Palette source, int action, int templateId, Combatant owner) {
        // FILL: body player of owner over the animation data source, starting in action
    }

    /**
     * An effect of a unit, started at stage of effect group group; mode -99 for collected effects.
     */
    public ScriptParser(int effectId, Combatant owner, int stage, int group, int mode) {
        // FILL: effect animation effectId (GameData.getScript) owned by owner
    }

    /**
     * An effect of a scene; mode -1 plays it once at a map position (GameScreen.spawnEffect), -99
     * for buff effects.
     */
    public ScriptParser(int effectId, BaseScene scene, int mode) {
        // FILL: effect animation effectId played for scene, reporting onEnter/onExit to it
    }

    /**
     * Parses the .wml data read from in; path names it in messages.
     */
    public static Palette parse(String path, DataInputStream in, boolean flag) {
        // FILL: read the .wml animation format into a Palette (GameData.preloadFile)
        return null;
    }

    /**
     * Parses the .wml resource at path.
     */
    public static Palette parse(String path, boolean flag, boolean isMap) {
        // FILL: open the resource and parse it as above (GameData.getScript)
        return null;
    }

    /**
     * Starts action with the given speed.
     */
    public void setAction(int action, int speed) {
        // FILL: switch to action from its first frame
    }

    /**
     * Starts action at combo step step.
     */
    public void startAction(int action, int step, boolean loop) {
        // FILL: switch to action (13 combo) at the frames of step
    }

    public void setAnimation(int animation) {
        // FILL: switch a scene effect to its animation number
    }

    public void setFrame(int frame) {
        // FILL: jump to frame of the current action
    }

    public void reset() {
        // FILL: restart the current action
    }

    /**
     * Advances one tick and makes the frame and end callbacks.
     */
    public void update() {
        // FILL: advance the frame, report frame events and action ends to the owner
    }

    /**
     * Draws a unit body at x, y, clipped to the view; frames maps actions to frame lists.
     */
    public void paint(Graphics g, short[] frames, int x, int y, int viewX, int viewY, int viewW, int viewH, boolean flip, Object extra) {
        // FILL: draw the current frame's parts facing 'facing'
    }

    /**
     * Draws an effect at its position and advances it.
     */
    public void draw(Graphics g) {
        // FILL: draw the current frame at the position plus the offset, then advance
    }

    public int getX() {
        // FILL: map x of the body or effect
        return 0;
    }

    public int getY() {
        // FILL: map y of the body or effect
        return 0;
    }

    public void setX(int x) {
        // FILL: set the map x
    }

    public void setY(int y) {
        // FILL: set the map y
    }

    public void setPosition(int x, int y) {
        // FILL: set the map position
    }

    /**
     * A screen offset added when drawing (the camera for scene effects).
     */
    public void setOffset(int x, int y) {
        // FILL: keep the draw offset
    }

    public int getWidth() {
        // FILL: width of the body box
        return 0;
    }

    public int getHeight() {
        // FILL: height of the body box
        return 0;
    }
}

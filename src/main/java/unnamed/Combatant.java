/*
 * Holds one unit on the stage, such as the player, a monster, an ally, a talking unit or a dropped
 * pickup. Its body (a ScriptParser) gives it a position and an animation, and the class also keeps
 * its stats, attached effects, buffs and floating damage numbers. Input runs through
 * performAction, handleCommand, updateStep and queryAction before MapRenderer.nudgeBody moves the
 * body. Each frame, updateFrame advances the animation, the effects and the buff timers, and draw
 * paints effect layers, body, numbers, auras and the cast bar. Animation callbacks (onSpriteEvent,
 * onFrameEvent, onAnimEnd, onEffectEnd) land attack hits, chain combos, and handle death, loot and
 * effect chains. Damage goes calcDamage, takeDamage, grantExp, while addBuff and recalcStats
 * rebuild derived stats from the stats arrays plus every buff; the static pendingItem fields are
 * shared by all instances and hold a delayed item or skill cast.
 */
package unnamed;

import com.lanmera.BaseScene;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instances come from the stage entity list, from summonMinions (minions) and from onAnimEnd (kind
 * 10 pickups), and every instance shares lastTick and the pending-cast fields.
 */
public final class Combatant {

    /**
     * SkillState entries; takeDamage and grantExp walk the player's list, and grantExp skips the
     * first two entries when unlocking skills by level.
     */
    public Vector skills = null;
    /**
     * Capped at maxHp by adjustHpMp, applyBuffHeal, healByPercent and recalcStats, and forced to 0
     * on a killing blow in takeDamage.
     */
    public int hp = 0;
    public int mp = 0;
    /**
     * With maxDamage, this bounds the base roll in calcDamage, min + |random % (max - min)|, so
     * the result stays below maxDamage; recalcStats rebuilds it from stats[0].
     */
    public int minDamage = 10;
    public int maxDamage = 100;
    /**
     * Defence of this unit when it is the defender: calcDamage subtracts power * 100 /
     * Collision.maxDefense percent, and a power of 0 makes every hit on it deal exactly 1.
     */
    public int power;
    /**
     * Percent chance of a critical hit in calcDamage, raised by critCounter for each non-critical
     * hit since the last crit.
     */
    public short critRate = 30;
    public short moveStep = 6;
    /**
     * Attack code passes this value to takeDamage as its stunChance argument, so it acts as the
     * percent chance that a hit knocks the defender into action 4.
     */
    public byte element = 100;
    /**
     * Percent compared with a 0 to 99 roll when step code 52 or a buff column 27 hit tries to
     * knock a target into action 5.
     */
    public byte skillChance = 0;
    /**
     * Base values. recalcStats rebuilds minDamage, maxDamage and power from stats, critRate,
     * moveStep, stepRamp and maxStep from stats2, and element and skillChance from stats3.
     */
    public int[] stats = new int[3];
    public short[] stats2 = new short[4];
    public byte[] stats3 = new byte[2];
    /**
     * Ceiling for hp; recalcStats, the heal helpers and the low-hp warning (below 30 percent) all
     * read it.
     */
    public int maxHp = 0;
    public int maxMp = 0;
    /**
     * Cap on the value updateStep returns; recalcStats resets it to stats2[3] unless a speed buff
     * changed it.
     */
    public short maxStep = 8;
    /**
     * Pity counter for crits: each non-crit adds 1 and a crit resets it. With critRate 30 and five
     * misses in a row, the next hit crits when the roll is below 35.
     */
    private byte critCounter = 0;
    /**
     * Accumulates attackSpeeds[0] on every updateStep call; each full 100 adds one pixel to the
     * step. stand, handleInput and recalcStats set it back.
     */
    public short stepRamp = 0;
    /**
     * grantExp stops granting exp once the player reaches 30 and raises the level by one per
     * threshold crossed.
     */
    public short level = 1;
    /**
     * Running total of damage received; a killing blow subtracts the overkill and onAnimEnd clears
     * it when the death animation ends.
     */
    public int damageTrail = 0;
    public int id;
    public short unitId = 0;
    /**
     * Values the code tests: 10 for a dropped pickup that findTarget consumes, 11 and 2 for units
     * findTarget returns, 3 for fighting units (summoned minions get it), and 4 as another
     * attackable kind.
     */
    public byte kind = 0;
    /**
     * Selects the unit script used by createSprite; minions derive it as id % 6000, pickups from
     * item attribute 38.
     */
    public short templateId = 2;
    public short cooldown = 0;
    public byte category = 0;
    /**
     * Units on different teams fight each other; team 10 is skipped by buff knockdowns and by
     * skill area hits.
     */
    public byte team = 0;
    /**
     * [0] is added to stepRamp on every move step and is the step cap for kind 3 units with no
     * target; [1] is their cap once target is set.
     */
    public byte[] attackSpeeds = {10, 10, 10, 10, 10, 10};
    /**
     * Only [3] is read here, as both reach and depth of the area hit that a long blocked streak
     * triggers in handleCommand.
     */
    public short[] buffs = new short[4];
    /**
     * Reset to 0 whenever a melee attack or combo step starts and when a monster is staggered.
     */
    public long attackTimer = 0L;
    /**
     * Combo state: [0] is the current step, [1] the step requested next (-1 for none), and [2] the
     * limit a requested step must stay below.
     */
    public byte[] frameStates = createFrameStates();
    public int mapId = 0;
    /**
     * [0] is handed to setAction as its second argument for idle, walk and attack actions; the
     * whole array goes to body.paint.
     */
    private short[] actionFrames = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Null until createSprite finds a unit script; the position and size getters fall back to
     * defaults without it, but most other methods dereference it directly.
     */
    public ScriptParser body = null;
    /**
     * The long-blocked area hit in handleCommand only damages units whose phase is 1.
     */
    public byte phase = 0;
    /**
     * Seven slots of damage numbers, newest at index 0; takeDamage shifts older ones right and
     * drops the last. 1000000000 marks an empty slot, and draw discards the array once no slot
     * shows anything.
     */
    public int[] damageTexts = null;
    /**
     * 0 alive, 1 while the death animation (action 3) plays, 2 after it ends; most interactions
     * check for 0.
     */
    public byte deathState = 0;
    public int spawnTick = 0;
    /**
     * Whoever last hit this unit; a kind 3 unit picks its step cap from it in updateStep, and
     * projectiles aim their damage at it.
     */
    public Combatant target = null;
    /**
     * Effects attached to this unit; createEffect refuses a second effect with the same effectId
     * while one is in the list.
     */
    public Vector effects = null;
    /**
     * Detour direction chosen by updateFacing while straight movement is blocked; -1 when none,
     * and reset after an unblocked step.
     */
    private byte pendingDir = -1;
    private byte defaultDir = -1;
    /**
     * Base x for skill pushback (miscTable action 11) and the spawn position of minions.
     */
    public short spawnX = 0;
    public short spawnY = 0;
    public short homeX = 0;
    public short homeY = 0;
    public boolean active = true;
    /**
     * Two shorts per animation frame of action 5: [2f] is the x step used by updateFrame, [2f+1]
     * the y offset draw adds to the body.
     */
    public short[] damageOffsets = null;
    /**
     * imageCache index drawn under a unit in action 5; -1 for none.
     */
    public short effectIndex = 0;
    public short[][] skillData = new short[2][0];
    /**
     * Projectile row: [2] is the frame that launches a damage projectile, [12] the frame that
     * launches the charge projectile when [11] is non-zero. While set, onSpriteEvent skips melee
     * hit handling.
     */
    public short[] pendingSpecial = null;
    /**
     * Payload of the second projectile in onFrameEvent; that projectile is only sent when it is
     * non-zero, and sending it zeroes it.
     */
    public short specialCharge = 0;
    /**
     * Event shown once when the checking unit's feet touch this kind 3 unit; findTarget zeroes it
     * after queueing it.
     */
    public short contactEventId = 0;
    /**
     * While positive, draw skips every other frame so the unit blinks, the player ignores damage,
     * and buff and skill knockdowns are refused.
     */
    public short stunTime = 0;
    /**
     * 1-based row into the loot tables diaoOffsets and diaoTable; above 1 it also enables the
     * counter knockdown at the end of action 5.
     */
    public byte tier = 1;
    /**
     * Exp handed to the player by grantExp when this unit dies.
     */
    public int exp = 0;
    /**
     * Chooses the counter chance in onAnimEnd: 0 gives 20 percent, any other value 50 percent.
     */
    public byte aimMode = 0;
    public short bonusHp = 30;
    public short bonusMp = 0;
    public short bonusAtk = 0;
    public short bonusDef = 0;
    public short bonusSpeed = 0;
    /**
     * -1 until onAnimEnd rolls loot for this death; setting it makes any later end of the death
     * animation skip the drop.
     */
    public long lastLootTick = -1L;
    public byte aiState = 0;
    /**
     * When 1, a buff whose column 28 is 1 summons an ally for the player's team.
     */
    public byte hasSpecial = 0;
    /**
     * FrameInfo buffs, guarded by synchronized blocks; those whose column 7 is 1 sit at the front,
     * the rest behind them.
     */
    public Vector activeBuffs = null;
    /**
     * Frame number of the last command the player handled; it is static, so all instances share
     * it.
     */
    private static int lastTick = 0;
    private ScriptParser targetEffect = null;
    private short hpRecover = 0;
    public short idleCounter = 0;
    public short lockTime = 0;
    public short actionCount = 0;
    public long lastRegenTime = 0L;
    /**
     * Cleared by step code 51 during a player attack; while false, updateStep returns 0 for the
     * player.
     */
    private boolean canAct = true;
    /**
     * Set by recalcStats from the buffs' silence keys; while true, handleCommand accepts every
     * action without acting on it.
     */
    public boolean silenced = false;
    /**
     * Floating sprites added by addAura, which only ever fills the player's list; draw raises each
     * one pixel per frame and removes it after its tick passes 20.
     */
    private Vector auras = null;
    /**
     * Actions that passed resolveActions; this class only appends to it.
     */
    public Vector actionQueue = null;
    /**
     * Actions collected through queueAction and not yet filtered by resolveActions.
     */
    private Vector pendingActions = null;
    /**
     * Group or lifetime value passed to summonMinions for a minion; -1 when none was given.
     */
    public short lifeTicks = -1;
    public boolean showBubble = false;
    public TextBox speechBubble = new TextBox();
    /**
     * Frames left on the speech bubble; updateFrame hides the bubble at 0, and findTarget counts
     * it further below 0 as a pause before the next line.
     */
    public short bubbleTimer = 0;
    /**
     * Consecutive move attempts that queryAction answered with 2; handleCommand acts on it after
     * 50.
     */
    private short idleStreak = 0;
    public Combatant aiTarget = null;
    /**
     * Item or skill waiting for its cast time; static, so only one cast can be pending across all
     * instances.
     */
    public static Object pendingItem = null;
    /**
     * Frames left before pendingItem fires; draw counts it down and also uses it for the cast bar.
     */
    public static long pendingUseTimer = 0L;
    public static Combatant pendingUser = null;
    public short bonusStat = 0;
    public short pendingSkill = -1;
    /**
     * Set when the player lands a critical hit on this unit; draw then steps effectFrame through
     * GameData.layoutTable.
     */
    private boolean playingEffect = false;
    private int effectFrame = 0;
    public byte effectOffsetIndex = 0;
    /** Attack interval in tenths of a second (monster growth column 10 times 10). */
    public short moveDelay = 0;
    /** Percent chance that an attack in reach starts. */
    public byte hitRate = 0;
    /** portraitTable row; [0] is the headImages index shown in the target display. */
    public short[] portrait = null;
    /** Seconds after death before the unit comes back; 0 never. */
    public int reviveSeconds = 0;
    /** Frames an idle chase pause has lasted, -1 when none is running. */
    public int wanderCounter = -1;
    /** Info text said when the queued skill is cast, -1 none. */
    public short speechId = -1;

    /**
     * Creates actionQueue on first use; resolveActions is the only caller.
     */
    private void addResolved(int[] action) {
        if(this.actionQueue == null) {
            this.actionQueue = new Vector();
        }

        this.actionQueue.addElement(action);
    }

    /**
     * Only collects the action; nothing is filtered or applied until resolveActions runs.
     */
    public final void queueAction(int[] action) {
        if(this.pendingActions == null) {
            this.pendingActions = new Vector();
        }

        this.pendingActions.addElement(action);
    }

    /**
     * Moves every queued action into actionQueue. Actions whose first element is 1 are
     * alternatives: when any exist, one is kept and the other type-1 entries are dropped. All
     * other actions always pass. The queue is empty afterwards, and actionQueue is not cleared
     * here.
     */
    public final void resolveActions() {
        if(this.pendingActions != null && this.pendingActions.size() != 0) {
            // The walk below needs a type-1 entry whenever it runs, and hasOptional guarantees one
            // exists. When this draw gives 0, the walk is skipped, chosen stays null and every
            // entry is kept.
            int remaining = Collision.random(this.pendingActions.size(), false);
            boolean hasOptional = false;

            for(int i = 0; i < this.pendingActions.size(); ++i) {
                if(((int[])this.pendingActions.elementAt(i))[0] == 1) {
                    hasOptional = true;
                    break;
                }
            }

            // only one randomly chosen optional action (type 1) is kept
            int[] chosen = null;
            int index = 0;
            // The walk wraps around the list with index % size and counts only type-1 entries, so
            // remaining can exceed their number. With entries {A(type 1), B(type 0), C(type 1)}
            // and remaining 2, A counts 1, B is skipped and C counts 2, so C is chosen.
            while(remaining > 0 && hasOptional) {
                int[] action;
                if((action = (int[])this.pendingActions.elementAt(index % this.pendingActions.size()))[0] == 1 && --remaining <= 0) {
                    chosen = action;
                    break;
                }
                ++index;
            }

            for(int i = 0; i < this.pendingActions.size(); ++i) {
                int[] action = (int[])this.pendingActions.elementAt(i);
                // Type-0 and other non-1 entries always pass, and among type-1 entries only chosen
                // passes; with no choice made, everything passes.
                if(chosen == null || action[0] != 1 || chosen == action) {
                    this.addResolved(action);
                }
            }

            this.pendingActions.removeAllElements();
        }
    }

    /**
     * Third value is the exclusive limit on the requested combo step; platform 3 allows one more
     * step than other platforms.
     */
    public static byte[] createFrameStates() {
        return MyMIDlet.platform == 3?new byte[]{0, -1, 5}:new byte[]{0, -1, 4};
    }

    /**
     * Three layouts: the player with touch input (24 px spacing, 24 px above y, marker sprites 235
     * and 236, icons from buff column 5), the player without touch (13 px spacing, 22 px above y,
     * markers 172 and 173), and any other unit (13 px spacing at y, icons from column 29). Because
     * addBuff keeps column-7 buffs at the front, each group marker is drawn just before the first
     * icon of its group.
     */
    public final void drawBuffIcons(Graphics g, int x, int y) {
        // 0 = not seen yet, 1 = draw the group marker, 2 = marker drawn
        int buffState = 0;
        int debuffState = 0;
        if(this.activeBuffs != null) {
            if(this == GameScreen.player) {
                if(GameCanvas.touchEnabled) {
                    int iconX = x;
                    int iconY = y - 24;

                    for(int i = 0; i < this.activeBuffs.size(); ++i) {
                        FrameInfo buff;
                        // typeAndLevel packs the buff type in the high byte and its level in the
                        // low byte; column 7 equal to 1 sorts the buff into the first group.
                        if(FrameInfo.getBuffValue((buff = (FrameInfo)this.activeBuffs.elementAt(i)).typeAndLevel >> 8, buff.typeAndLevel & 255, 7) == 1) {
                            if(buffState == 0) {
                                buffState = 1;
                            }
                        } else if(debuffState == 0) {
                            debuffState = 1;
                        }

                        if(buffState == 1) {
                            Draw.drawSprite(g, 235, iconX, iconY);
                            iconX += 24;
                            buffState = 2;
                        }

                        if(debuffState == 1) {
                            Draw.drawSprite(g, 236, iconX, iconY);
                            iconX += 24;
                            debuffState = 2;
                        }

                        short icon;
                        // -1 in the icon column means the buff has no icon; then only the marker,
                        // if due, takes space.
                        if((icon = FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, 5)) != -1) {
                            Draw.drawSprite(g, icon, iconX, iconY);
                            iconX += 24;
                        }
                    }
                    return;
                }

                if(this == GameScreen.player) {
                    int iconX = x;
                    int iconY = y - 22;

                    for(int i = 0; i < this.activeBuffs.size(); ++i) {
                        FrameInfo buff;
                        if(FrameInfo.getBuffValue((buff = (FrameInfo)this.activeBuffs.elementAt(i)).typeAndLevel >> 8, buff.typeAndLevel & 255, 7) == 1) {
                            if(buffState == 0) {
                                buffState = 1;
                            }
                        } else if(debuffState == 0) {
                            debuffState = 1;
                        }

                        if(buffState == 1) {
                            Draw.drawSprite(g, 172, iconX, iconY);
                            iconX += 13;
                            buffState = 2;
                        }

                        if(debuffState == 1) {
                            Draw.drawSprite(g, 173, iconX, iconY);
                            iconX += 13;
                            debuffState = 2;
                        }

                        short icon;
                        if((icon = FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, 5)) != -1) {
                            Draw.drawSprite(g, icon, iconX, iconY);
                            iconX += 13;
                        }
                    }
                    return;
                }
            } else {
                for(int i = 0; i < this.activeBuffs.size(); ++i) {
                    FrameInfo buff;
                    if(FrameInfo.getBuffValue((buff = (FrameInfo)this.activeBuffs.elementAt(i)).typeAndLevel >> 8, buff.typeAndLevel & 255, 7) == 1) {
                        if(buffState == 0) {
                            buffState = 1;
                        }
                    } else if(debuffState == 0) {
                        debuffState = 1;
                    }

                    if(buffState == 1) {
                        Draw.drawSprite(g, 172, x, y);
                        x += 13;
                        buffState = 2;
                    }

                    if(debuffState == 1) {
                        Draw.drawSprite(g, 173, x, y);
                        x += 13;
                        debuffState = 2;
                    }

                    short icon;
                    if((icon = FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, 29)) != -1) {
                        Draw.drawSprite(g, icon, x, y);
                        x += 13;
                    }
                }
            }
        }
    }

    /**
     * The result is used as the movement step in handleCommand. stepRamp grows by attackSpeeds[0]
     * per call, so the step ramps up while moving. With moveStep 6 and attackSpeeds[0] 10 it is 6 for
     * ten calls, then 7, and never above maxStep. stand and handleInput restart the ramp.
     */
    public final int updateStep() {
        // When the player is locked by step code 51, the call returns 0 and stepRamp does not
        // advance, so the ramp resumes where it stopped.
        if(this == GameScreen.player) {
            if(!this.canAct) {
                return 0;
            }
        } else {
            // A non-player with both step and cap at 0 cannot move, and its ramp is left
            // unchanged.
            if(this.maxStep == 0 && this.moveStep == 0) {
                return 0;
            }

            // For kind 3 the cap is attackSpeeds[0] until target is set, then attackSpeeds[1]. It
            // is also written to stats2[3] so that recalcStats keeps it.
            if(this.kind == 3) {
                if(this.target == null) {
                    this.maxStep = (short)this.attackSpeeds[0];
                    this.setStat(13, this.maxStep);
                } else {
                    this.maxStep = (short)this.attackSpeeds[1];
                    this.setStat(13, this.maxStep);
                }
            }
        }

        short base = this.moveStep;
        short cap = this.maxStep;
        this.stepRamp += this.attackSpeeds[0];
        short value;
        // stepRamp / 100 turns the accumulated ramp into extra pixels; with ramp 250 and moveStep
        // 6 the step is 8, then the cap applies.
        if((value = (byte)(base + this.stepRamp / 100)) > cap) {
            value = cap;
        }

        return value;
    }

    public final int getX() {
        // Without a body the position reads as 0.
        return this.body != null?this.body.getX():0;
    }

    public final int getY() {
        return this.body != null?this.body.getY():0;
    }

    public final void setX(int x) {
        if(this.body != null) {
            this.body.setX(x);
        }

    }

    public final void setY(int y) {
        if(this.body != null) {
            this.body.setY(y);
        }

    }

    public final int getWidth() {
        // Without a body the size is 1 rather than 0, so the rectangle tests still have a
        // non-empty box.
        return this.body == null?1:this.body.getWidth();
    }

    public final int getHeight() {
        return this.body == null?1:this.body.getHeight();
    }

    /**
     * GameData.applyCharStats sets the unit's values for its current level and id; hp and mp are
     * then refilled to the new maxima. grantExp uses it on level up and summonMinions on every new
     * minion.
     */
    public final void resetStats() {
        GameData.applyCharStats(this);
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    /**
     * Builds the body from the unit script for templateId; when no script exists, body stays as it
     * was. Any exception is printed and swallowed, so callers must cope with a null body.
     */
    public final void createSprite() {
        try {
            Palette source;
            if((source = GameData.getUnitScript(this.templateId, 1)) != null) {
                this.body = new ScriptParser(source, this.actionFrames[0], this.templateId, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returning to action 0 also restarts the move ramp; a unit already in state 0 is left alone,
     * so its idle animation is not restarted.
     */
    public final void stand() {
        if(this.body != null) {
            if(this.body.state != 0) {
                this.stepRamp = 0;
                this.body.setAction((short)0, this.actionFrames[0]);
            }

        }
    }

    /**
     * Painting order is: the action-5 image, effects behind the body, the body, the ally marker,
     * effects in front, damage numbers, auras, the speech bubble, the crit overlay, and then the
     * shared pending-cast timer and its bar. An early return skips everything after it, including
     * the cast countdown.
     */
    public final void draw(Graphics g, int x, int y, int viewX, int viewY, int viewW, int viewH) {
        if(!this.active) {
            return;
        }

        // blink while invulnerable
        if(this.stunTime > 0 && GameCanvas.frameCount % 2 == 0) {
            return;
        }

        // During action 5 the effect image sits at the unit's feet. effectOffsetIndex is 1-based
        // into effectOffsets, and 0 means no offset.
        if(this.body.state == 5 && this.effectIndex != -1) {
            CachedImage image = GameData.imageCache[this.effectIndex];
            short offsetX = 0;
            short offsetY = 0;
            if(this.effectOffsetIndex > 0) {
                offsetX = GameData.effectOffsets[this.effectOffsetIndex - 1][0];
                offsetY = GameData.effectOffsets[this.effectOffsetIndex - 1][1];
            }

            if(image != null) {
                Draw.setClip(g, x + offsetX, y + offsetY + this.getHeight(), image.image.getWidth(), image.image.getHeight());
                Draw.drawImage(g, image, x + offsetX, y + offsetY + this.getHeight());
            }

            int frame = this.body.animator.frame;
            // In action 5 without damageOffsets the method ends here, so nothing further is drawn
            // for this unit in that frame.
            if(this.damageOffsets == null) {
                return;
            }

            if(frame * 2 < this.damageOffsets.length) {
                // The y offset of the current frame shifts everything drawn below it, including
                // the body, effects and numbers.
                y += this.damageOffsets[frame * 2 + 1];
            }
        }

        // With true, drawEffects paints effect ids 1000 to 1999 and 3000 and up, which therefore
        // appear behind the body painted next.
        this.drawLayer(g, true, x, y);
        this.body.paint(g, this.actionFrames, x, y, viewX, viewY, viewW, viewH, false, null);
        // While savedPlayer is set, allies are judged against it instead of player; the marker
        // (sprite 217) is centred 20 px above allied kind 3 units other than the controlled unit.
        if(GameScreen.savedPlayer != null) {
            if(GameScreen.savedPlayer.team == this.team && this.kind == 3 && this != GameScreen.savedPlayer) {
                Draw.drawSprite(g, 217, x + (this.getWidth() - GameData.linkTable[217][2]) / 2, y - 20);
            }
        } else if(GameScreen.player.team == this.team && this.kind == 3 && this != GameScreen.player) {
            Draw.drawSprite(g, 217, x + (this.getWidth() - GameData.linkTable[217][2]) / 2, y - 20);
        }

        // With false, drawEffects paints effect ids below 1000 and 2000 to 2999 over the body.
        this.drawLayer(g, false, x, y);
        // The player's own numbers are hidden while a savedPlayer exists.
        if((this != GameScreen.player || GameScreen.savedPlayer == null) && this.damageTexts != null) {
            int numberWidth = 110;
            int numberHeight = 14;
            int numberOffset = 11;
            // Locked on the array so that takeDamage, which shifts entries under the same lock,
            // cannot change it during the pass.
            synchronized(this.damageTexts) {
                if(this.damageTexts != null) {
                    boolean visible = false;

                    // 1000000000 marks an empty slot, values from 100000000 on are critical hits
                    for(int i = this.damageTexts.length - 1; i >= 0; --i) {
                        int value = this.damageTexts[i];
                        CachedImage background = null;
                        CachedImage digits = null;
                        if(value < 1000000000) {
                            int backgroundOffset;
                            if(value >= 100000000) {
                                value -= 100000000;
                                int style = 0;
                                backgroundOffset = 4;
                                numberWidth = 180;
                                numberHeight = 23;
                                numberOffset = 17;
                                // Critical numbers in slot 2 or older use the larger style 1 and a
                                // bigger digit box than the two newest ones.
                                if(i > 1) {
                                    style = 1;
                                    numberWidth = 250;
                                    numberHeight = 28;
                                    numberOffset = 21;
                                }

                                // Number images are only looked up and drawn when MyMIDlet.phase
                                // is 1; in other phases the slots still count as visible.
                                if(MyMIDlet.phase == 1) {
                                    background = GameData.critNumberImages[style][0];
                                    digits = GameData.critNumberImages[style][1];
                                }
                            } else {
                                // A normal number after a critical one in the same pass takes the small size again.
                                numberWidth = 110;
                                numberHeight = 14;
                                numberOffset = 11;
                                int style;
                                // A value of 0 or below uses style 3 with a smaller background
                                // offset, and Math.abs below prints it without a sign.
                                if(value > 0) {
                                    style = 0;
                                    backgroundOffset = 4;
                                } else {
                                    style = 3;
                                    backgroundOffset = 1;
                                }

                                if(MyMIDlet.phase == 1) {
                                    background = GameData.numberImages[style][0];
                                    digits = GameData.numberImages[style][1];
                                }
                            }

                            // offsetTable gives each slot age its own displacement, so older
                            // numbers drift away from the unit.
                            int textX = x - numberOffset + GameData.offsetTable[i][0];
                            int textY = y - numberHeight + GameData.offsetTable[i][1];
                            // The clip is opened to the full canvas because the action-5 image may
                            // have narrowed it.
                            Draw.setClip(g, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                            if(MyMIDlet.phase == 1) {
                                Draw.drawImage(g, background, textX, textY + backgroundOffset);
                                Draw.drawNumber(g, true, Math.abs(value), digits, textX + numberOffset, textY, numberWidth, numberHeight, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, true);
                            }

                            visible = true;
                        } else if(this.damageTexts[i] > 1000000000) {
                            visible = true;
                        }
                    }

                    // With every slot empty, the array is dropped and the next takeDamage creates
                    // a fresh one.
                    if(!visible) {
                        this.damageTexts = null;
                    }
                }
            }
        }

        if(this.auras != null) {
            for(int i = 0; i < this.auras.size(); ++i) {
                AuraEffect aura;
                // A finished aura is removed one pass after it is marked, and --i keeps the next
                // entry from being skipped.
                if((aura = (AuraEffect)this.auras.elementAt(i)).finished == 1) {
                    this.auras.removeElementAt(i);
                    --i;
                } else if(aura.tick > 20) {
                    aura.finished = 1;
                } else {
                    int auraY = y - 1 * aura.tick;

                    // auraFrames rows hold triples of sprite, dx and dy; aura types are 1-based.
                    for(int j = 0; j < GameData.auraFrames[aura.type - 1].length / 3; ++j) {
                        Draw.drawSprite(g, GameData.auraFrames[aura.type - 1][j * 3], x + GameData.auraFrames[aura.type - 1][j * 3 + 1], auraY + GameData.auraFrames[aura.type - 1][j * 3 + 2]);
                    }

                    ++aura.tick;
                }
            }
        }

        if(this.showBubble) {
            this.speechBubble.drawMode = 1;
            this.speechBubble.prepare();
            // The bubble is centred on the unit horizontally and placed 34 px above its top plus
            // the bubble height.
            this.speechBubble.paintAt(g, (short)(x - (this.speechBubble.bounds[2] - this.getWidth()) / 2), (short)(y - this.speechBubble.bounds[3] - 34));
        }

        if(this.playingEffect && MyMIDlet.phase != 0) {
            // Each layoutTable row gives screen positions for sprite 200 and, unless -1, for
            // sprite 201; the last row is never drawn because playback stops at length - 1.
            Draw.drawSprite(g, 200, GameData.layoutTable[this.effectFrame][0], GameData.layoutTable[this.effectFrame][1]);
            if(GameData.layoutTable[this.effectFrame][2] != -1 && GameData.layoutTable[this.effectFrame][3] != -1) {
                Draw.drawSprite(g, 201, GameData.layoutTable[this.effectFrame][2], GameData.layoutTable[this.effectFrame][3]);
            }

            ++this.effectFrame;
            if(this.effectFrame >= GameData.layoutTable.length - 1) {
                this.effectFrame = 0;
                this.playingEffect = false;
            }
        }

        // The countdown runs once in every draw call that reaches this point, on any instance,
        // because the fields are static.
        if(pendingItem != null) {
            // At 1 or less the cast fires: an item is consumed from the bag by the player, a skill
            // is cast by pendingUser, and both pending fields are cleared.
            if(pendingUseTimer <= 1L) {
                pendingUseTimer = 0L;
                if(pendingItem instanceof ActiveBuff) {
                    GameScreen.player.consumeItem((ActiveBuff)pendingItem, (byte)1);
                }

                if(pendingItem instanceof SkillState) {
                    GameScreen.castSkill(((SkillState)pendingItem).id, pendingUser, null);
                }

                pendingItem = null;
                pendingUser = null;
            } else {
                --pendingUseTimer;
            }
        }

        // The bar is 50 px wide; the fill is the remaining time times 50 over the total, so it
        // empties as the cast proceeds. With castTimeTotal 40 and 20 frames left, 25 px are
        // filled.
        if(pendingItem != null && pendingUseTimer != 0L) {
            if(pendingUseTimer > 1L) {
                if(pendingItem instanceof ActiveBuff) {
                    Draw.drawRect(g, GameCanvas.canvasWidth / 2 - 25, GameCanvas.canvasHeight - 50, 50, 3, 16711680);
                    Draw.fillRect(g, GameCanvas.canvasWidth / 2 - 25, GameCanvas.canvasHeight - 50, (int)(pendingUseTimer * 50L / ((ActiveBuff)pendingItem).castTimeTotal), 3, 16711935);
                    return;
                }

                if(pendingItem instanceof SkillState) {
                    Draw.drawRect(g, GameCanvas.canvasWidth / 2 - 25, GameCanvas.canvasHeight - 50, 50, 3, 16711680);
                    // For skills, the total cast time comes from skill column 13.
                    Draw.fillRect(g, GameCanvas.canvasWidth / 2 - 25, GameCanvas.canvasHeight - 50, (int)(pendingUseTimer * 50L / SkillState.getShort(((SkillState)pendingItem).id, (byte)13)), 3, 16711935);
                }
            }

        }
    }

    /**
     * Actions below 13 are not attacks, so the only work is to unlock the player.
     */
    public final void onFrameEvent(int frame) {
        if(this.body.state < 13) {
            this.canAct = true;
            return;
        }

        // Only projectile units act here. The frame in pendingSpecial[2] launches a damage
        // projectile aimed at target, and the frame in pendingSpecial[12] launches the stored
        // charge.
        if(this.pendingSpecial != null) {
            if(frame == this.pendingSpecial[2]) {
                if(GameScreen.floatingItems == null) {
                    GameScreen.floatingItems = new Vector();
                }

                // The damage is rolled at full strength (100 percent) against target when the
                // projectile is launched, not when it lands.
                FloatingText projectile;
                (projectile = new FloatingText()).damage = this.calcDamage(this.target, 100);
                projectile.element = this.element;
                projectile.owner = this;
                projectile.launch(this.getX(), this.getY(), this.getWidth(), this.body.facing, this.pendingSpecial);
                // floatingItems is shared with the scene, so additions take its lock.
                synchronized(GameScreen.floatingItems) {
                    GameScreen.floatingItems.addElement(projectile);
                }
            } else if(frame == this.pendingSpecial[12] && this.pendingSpecial[11] != 0 && this.specialCharge != 0) {
                if(GameScreen.floatingItems == null) {
                    GameScreen.floatingItems = new Vector();
                }

                FloatingText projectile;
                (projectile = new FloatingText()).special = this.specialCharge;
                this.specialCharge = 0;
                projectile.owner = this;
                projectile.launch(this.getX(), this.getY(), this.getWidth(), this.body.facing, this.pendingSpecial);
                synchronized(GameScreen.floatingItems) {
                    GameScreen.floatingItems.addElement(projectile);
                }
            }
        }

    }

    /**
     * Handles melee attack frames: for the player it applies the hit code in stepTable for the
     * current frame to every enemy in reach, and for any attacker it moves the combo to the
     * buffered next step inside that step's frame window. Any exception ends the handler silently.
     */
    public final void onSpriteEvent(int frame, ScriptParser sprite) {
        try {
            if(sprite != this.body) {
                return;
            }

            if(this.body.state < 13) {
                this.canAct = true;
                return;
            }

            if(this.pendingSpecial != null) {
                return;
            }

            short[] comboRanges;
            if((comboRanges = GameData.getComboRanges(this)) == null) {
                return;
            }

            // comboRanges holds two entries per combo step, the first and the end (exclusive)
            // frame of the window in which the next step can start.
            byte comboStep = this.frameStates[0];
            if(this == GameScreen.player && 13 <= this.body.state) {
                boolean mpGranted = false;
                if(GameData.stepTable[frame][0] != 0) {
                    // Codes that scan for targets: 1, 50, 52 and any above 10000. Other non-zero
                    // codes only affect canAct and the sounds below.
                    if(GameData.stepTable[frame][0] == 1 || GameData.stepTable[frame][0] == 50 || GameData.stepTable[frame][0] == 52 || GameData.stepTable[frame][0] > 10000) {
                        for(int i = 0; i < GameScreen.stage.entities.size(); ++i) {
                            Combatant other;
                            // A target must be active, of kind 3 or 4, on another team and alive,
                            // with its feet inside the player's box reaching 50 px forward, 30 px
                            // below the top and 30 px deep.
                            if((other = (Combatant)GameScreen.stage.entities.elementAt(i)).active && (other.kind == 3 || other.kind == 4) && other.team != this.team && other.deathState == 0 && this.isInRange(other, 30, 50, 30, true)) {
                                if(GameData.stepTable[frame][0] == 50) {
                                    // Code 50 moves the tip index to the end of World.tips and
                                    // spawns effect group 5 on the target.
                                    World.tipIndex = (byte)World.tips.length;
                                    other.spawnSummons((short)1, (byte)0, (short)5, null, null);
                                } else if(GameData.stepTable[frame][0] == 52) {
                                    // Code 52 tries to knock the target into action 5 with the
                                    // player's skillChance; a player with stunTime ends the whole
                                    // handler at once.
                                    int roll = Collision.random(100, false);
                                    if(GameScreen.player.stunTime > 0) {
                                        return;
                                    }

                                    if(roll < GameScreen.player.skillChance) {
                                        if(other.getX() > GameScreen.player.getX()) {
                                            other.body.facing = 1;
                                        } else {
                                            other.body.facing = 0;
                                        }

                                        other.body.setAction((short)5, 0);
                                    }
                                } else if(GameData.stepTable[frame][0] > 10000 && GameData.stepTable[frame][0] < 11000) {
                                    // Codes 10001 to 10999 apply skill code - 10000 once for each
                                    // target in range.
                                    GameScreen.applySkill(null, (short)(GameData.stepTable[frame][0] - 10000), this, null);
                                } else if(GameData.stepTable[frame][0] > 11000 && GameData.stepTable[frame][0] < 12000) {
                                    short[] candidates;
                                    // Codes 11001 to 11999 select extraTable row code - 11001,
                                    // which holds pairs of skill id and percent chance; column j's
                                    // chance is raised by buffValues[j] / 5.
                                    int[] picks = new int[(candidates = GameData.extraTable[GameData.stepTable[frame][0] - 11001]).length / 2];
                                    int pickCount = 0;

                                    for(int j = 0; j < candidates.length / 2; ++j) {
                                        if(Collision.random(100, false) < candidates[j * 2 + 1] + GameData.buffValues[j] / 5) {
                                            picks[pickCount] = candidates[j * 2];
                                            ++pickCount;
                                        }
                                    }

                                    int skill;
                                    if(pickCount > 0) {
                                        int remaining = Collision.random(pickCount, false) + 1;
                                        int index = 0;
                                        int picked = 0;
                                        // Counts down over filled picks from 1 to pickCount, so
                                        // each is equally likely. Example: picks {7, 9, 0}
                                        // with remaining 2 stops at index 1, which is skill 9.
                                        while(remaining > 0) {
                                            if(picks[index % picks.length] > 0) {
                                                --remaining;
                                                picked = index;
                                            }
                                            ++index;
                                        }

                                        System.out.println(new StringBuffer().append("触发技能提示   ").append(picks[picked]).toString());
                                        // The extra dialogs only play when no event is queued and
                                        // the pick is among the first four slots.
                                        if(GameScreen.eventQueue.size() == 0 && picked < 4) {
                                            if(picks[picked] == 54) {
                                                ((GameScreen)GameCanvas.getInstance().scene).queueEvents(GameData.getEventList(66));
                                            } else if(picks[picked] == 55) {
                                                ((GameScreen)GameCanvas.getInstance().scene).queueEvents(GameData.getEventList(69));
                                            } else if(picks[picked] == 56) {
                                                ((GameScreen)GameCanvas.getInstance().scene).queueEvents(GameData.getEventList(68));
                                            }
                                        }

                                        skill = picks[picked];
                                    } else {
                                        skill = -1;
                                    }

                                    if(skill != -1) {
                                        GameScreen.applySkill(null, skill, this, null);
                                    }
                                } else if(GameData.stepTable[frame][0] <= 13000 || GameData.stepTable[frame][0] >= 14000) {
                                    ++ComboHud.comboCount;
                                    GameScreen.onHit(other);
                                    if(other.target != this) {
                                        other.target = this;
                                    }

                                    int damage = this.calcDamage(other, 100 + GameData.stepTable[frame][5]);
                                    other.takeDamage(damage, GameScreen.player.element, GameScreen.player);
                                    ScreenStack.applySkillEffects(other, (byte)3, damage);
                                    // The player gains 3 mp at most once per frame event, however
                                    // many targets are hit.
                                    if(!mpGranted) {
                                        mpGranted = true;
                                        if(GameScreen.player.deathState == 0) {
                                            GameScreen.player.adjustHpMp(0, 3);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Code 51 locks the player: updateStep returns 0 and no movement happens until
                    // a later frame event sets canAct again.
                    if(GameData.stepTable[frame][0] == 51) {
                        this.canAct = false;
                    } else {
                        this.canAct = true;
                    }

                    // Attack sounds are tied to fixed frame numbers of the player's attack
                    // animation.
                    if(frame == 3) {
                        BaseScene.playSoundTimes(6, 1);
                    }

                    if(frame == 12) {
                        BaseScene.playSoundTimes(7, 2);
                    }

                    if(frame == 24) {
                        BaseScene.playSound(8, false);
                    }
                }
            }

            // The combo advances only when the frame is inside the current step's window, a
            // different next step has been requested by handleCommand, and that step is below the
            // limit in frameStates[2]. With step 0, window {4, 8} and a request for step 1, frame
            // 5 starts step 1.
            if(comboRanges[comboStep << 1] <= frame && frame < comboRanges[(comboStep << 1) + 1] && this.frameStates[0] != this.frameStates[1] && this.frameStates[1] < this.frameStates[2]) {
                this.frameStates[0] = this.frameStates[1];
                this.body.startAction((short)13, this.frameStates[1], false);
                this.attackTimer = 0L;
            }

            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Always passes a null collector to spawnEffects with mode 1 and no skill, so the new effects
     * go into this unit's effects list.
     */
    private void spawnSummons(short effectId, byte stage, short group, Combatant source, Vector collector) {
        this.spawnEffects(effectId, stage, group, 1, -1, -1, source, null);
    }

    /**
     * Applies damage from attacker, which may carry the 100000000 crit flag from calcDamage.
     * Targets with deathState != 0 are ignored. stunChance is a percentage that can push the target
     * into action 4. Reaching 0 hp sets deathState to 1, clears every buff and starts action 3.
     * Anyone but the player then hands out exp.
     */
    public final void takeDamage(int damage, int stunChance, Combatant attacker) {
        if(this.deathState != 0) {
            return;
        }

        // Only non-player units record the numbers and switch their target to the player on being
        // hit.
        if(this != GameScreen.player) {
            if(attacker == GameScreen.player) {
                this.target = GameScreen.player;
            }

            if(damage != 0) {
                if(this.damageTexts == null) {
                    // The first number starts a seven-slot array with the other six slots empty.
                    this.damageTexts = new int[]{damage, 1000000000, 1000000000, 1000000000, 1000000000, 1000000000, 1000000000};
                } else {
                    synchronized(this.damageTexts) {
                        int[] texts;
                        if((texts = this.damageTexts) != null) {
                            // Shifting right drops the oldest number and puts the newest at index
                            // 0.
                            System.arraycopy(texts, 0, texts, 1, texts.length - 1);
                            texts[0] = damage;
                            this.damageTexts = texts;
                        }
                    }
                }
            }

            // A unit already in action 5 is not staggered; a stagger also resets attackTimer.
            if(this.body.state != 5 && Collision.random(100, false) < stunChance) {
                this.body.setAction((short)4, this.body.actionSpeed);
                this.attackTimer = 0L;
            }
        } else {
            // While the player blinks after a hit, all further damage is ignored.
            if(this.stunTime > 0) {
                return;
            }

            // The player staggers only when not in states 7 to 12 and not in action 5.
            if(Collision.random(100, false) < stunChance && (this.body.state < 7 || this.body.state >= 13) && this.body.state != 5) {
                this.body.setAction((short)4, this.body.actionSpeed);
            }
        }

        // Hit effect group 4 plays only for positive damage.
        if(damage > 0) {
            this.spawnSummons((short)0, (byte)0, (short)4, null, null);
        }

        // A crit flag is removed with % 100000000 before hp is reduced; 100000150 costs 150 hp. A
        // crit by the player also starts the crit overlay on this unit.
        if(Math.abs(damage) >= 100000000) {
            if(this != GameScreen.player && attacker == GameScreen.player) {
                this.playingEffect = true;
            }

            this.hp -= damage % 100000000;
            this.damageTrail += damage % 100000000;
            ScreenStack.applySkillEffects(attacker, (byte)4, 0);
        } else {
            this.hp -= damage;
            this.damageTrail += damage;
        }

        if(this == GameScreen.player) {
            // Below 30 percent of maxHp, the player gets the warning text box from the scene
            // layout, which is reset to its full duration on every such hit.
            if(this.hp < this.maxHp * 30 / 100) {
                Layout layout;
                (layout = GameCanvas.getInstance().scene.layer.layout).textBox.layoutText(layout.messages[0], (byte)3, 2, GameCanvas.canvasHeight - 110, (FontSettings.charWidth << 2) + 4, -1);
                layout.textBox.setBounds(layout.textBox.bounds[0], layout.textBox.bounds[1], layout.textBox.bounds[2], layout.textBox.bounds[3], true);
                layout.textBox.drawMode = 7;
                layout.visible = true;
                layout.timer = layout.duration;
            }
        } else if(attacker == GameScreen.player && this.hp < this.maxHp * 90 / 100) {
            // A monster hit by the player below 90 percent hp queues the column 54 dialog of each
            // learned, ready skill; category 23 units never trigger it.
            for(int i = 0; i < GameScreen.player.skills.size(); ++i) {
                SkillState skill;
                short dialogId;
                if((skill = (SkillState)GameScreen.player.skills.elementAt(i)).cooldown == 0 && skill.learned && this.category != 23 && (dialogId = SkillState.getShort(skill.id, (byte)54)) > 0) {
                    ((GameScreen)GameCanvas.getInstance().scene).queueEvents(new short[]{0, dialogId});
                }
            }
        }

        if(this.hp <= 0) {
            // On a killing blow, damageTrail keeps only what the remaining hp absorbed. With hp 20
            // and a hit of 50, it first gains 50 and then gives back 30.
            this.damageTrail -= Math.abs(this.hp);
            this.hp = 0;
            if(this == GameScreen.player) {
                BaseScene.playSound(5, false);
                if(attacker != null) {
                    ScreenStack.applySkillEffects(attacker, (byte)6, 0);
                }
            }

            // clearSkillTarget runs before deathState changes, so the dying unit is released from
            // skill targeting first.
            GameScreen.clearSkillTarget(this);
            if(this == GameScreen.player) {
                ScreenStack.applySkillEffects(this, (byte)5, 12);
            } else {
                ScreenStack.applySkillEffects(this, (byte)5, 14);
            }

            // deathState stays 1 until the action 3 animation ends, where onAnimEnd sets it to 2.
            this.deathState = 1;
            // Inactive and category 23 units die without triggering the scene tip.
            if(this.active && this.category != 23) {
                ((GameScreen)GameCanvas.getInstance().scene).triggerTip();
            }

            if(this.activeBuffs != null) {
                synchronized(this.activeBuffs) {
                    this.activeBuffs.removeAllElements();
                }
            }

            // With the buff list emptied, recalcStats resets the derived stats to their base
            // values.
            this.recalcStats();
            // onAnimEnd sees action 3 finish and moves the unit to deathState 2.
            this.body.setAction((short)3, this.body.actionSpeed);
            if(this != GameScreen.player) {
                this.grantExp();
            }
        }
    }

    /**
     * Adds this unit's exp to the player and handles at most one level up per call; leftover exp
     * waits for the next call. With 80 of 100 needed and 50 gained, the player levels up and keeps
     * 30.
     */
    public final void grantExp() {
        if(GameScreen.player.level >= 30) {
            return;
        }

        if(this.exp > 0) {
            GameScreen.player.exp += this.exp;
            // getPackedStat(level + 1) is the exp needed for the next level; the amount is
            // subtracted, not reset to zero.
            int needed = GameData.getPackedStat(GameScreen.player.level + 1);
            if(GameScreen.player.exp >= needed) {
                GameScreen.player.exp -= needed;
                ++GameScreen.player.level;
                GameScreen.player.resetStats();
                BaseScene.playSound(4, false);
                GameScreen.player.spawnEffects((short)0, (byte)0, (short)8, 1, 52, 0, null, null);
                GameData.applyBuff(4, 0);

                // Skills from index 2 on unlock when the new level equals their column 6. Each
                // starts on its full cooldown, shows a message chosen by its column 3 type and
                // adds aura 14.
                for(int i = 2; i < GameScreen.player.skills.size(); ++i) {
                    SkillState skill = (SkillState)GameScreen.player.skills.elementAt(i);
                    if(GameScreen.player.level == SkillState.getShort(skill.id, (byte)6) && !skill.learned) {
                        skill.learned = true;
                        String message = null;
                        skill.cooldown = skill.cooldownMax;
                        switch(SkillState.getShort(skill.id, (byte)3)) {
                            case 1:
                                message = GameData.getInfoText(112);
                                break;
                            case 4:
                                message = GameData.getInfoText(110);
                                break;
                            case 5:
                                message = GameData.getInfoText(111);
                                break;
                            default:
                                break;
                        }

                        if(message != null) {
                            BaseScene.showDefaultMessage(message);
                        }

                        addAura((short)14);
                    }
                }
            }
        }
    }

    /**
     * Runs when an animation ends: it hands action 1 to action 2, resolves the counter at the end
     * of a knockdown, and handles the end of the death animation (loot for enemies, leaving the
     * party for allies, the death dialog for the player). Any other animation returns to idle.
     */
    public final void onAnimEnd(ScriptParser sprite) {
        if(this.body.state == 1) {
            this.body.setAction((short)2, this.actionFrames[0]);
            return;
        }

        // A kind 3 unit above tier 1 can counter when its knockdown ends: the player is knocked
        // down if their feet are within 60 px to either side, in the lower half of the unit's box.
        if(this.body.state == 5 && this.tier > 1 && this.kind == 3) {
            int areaX = this.getX() - 60;
            int areaY = this.getY() + this.getHeight() / 2 - 20;
            int areaW = 120 + this.getWidth();
            int areaH = 60 + this.getHeight() / 2;
            boolean counter = false;
            if(this.aimMode == 0) {
                if(Collision.random(100, false) < 20) {
                    counter = true;
                }
            } else if(Collision.random(10, false) < 5) {
                counter = true;
            }

            if(counter && FontSettings.intersects(areaX, areaY, areaW, areaH, GameScreen.player.getX(), GameScreen.player.getY() + GameScreen.player.getHeight() - 9, GameScreen.player.getWidth(), 9)) {
                GameScreen.player.body.setAction((short)5, 0);
            }
        }

        if(sprite.state == 3) {
            this.deathState = 2;
            this.damageTrail = 0;
            if(this != GameScreen.player && GameScreen.player.team != this.team) {
                // Loot is rolled once per death; lastLootTick marks that it happened.
                if(this.lastLootTick == -1L) {
                    this.lastLootTick = GameCanvas.lastFrameTime;
                    if(this.category != 23) {
                        ScreenStack.applySkillEffects(this, (byte)5, 13);
                        ((GameScreen)GameCanvas.getInstance().scene).spawnEffect(2028, this.getX() + this.getWidth() / 2, this.getY() + this.getHeight(), this.body.facing);
                    }

                    // The roll falls into one [start, end) pair of this tier's diaoOffsets row,
                    // which picks a slot; a zero item id in diaoTable means no drop.
                    int roll = Collision.random(101, false);
                    short[] ranges = GameData.diaoOffsets[this.tier - 1];
                    int slot = -1;

                    for(int i = 0; i < ranges.length / 2; ++i) {
                        if(roll >= ranges[i * 2] && roll < ranges[i * 2 + 1]) {
                            slot = i;
                            break;
                        }
                    }

                    if(slot != -1 && GameData.diaoTable[this.tier - 1][slot * 2] != 0) {
                        Combatant drop = new Combatant();
                        short itemId;
                        // Items without a pickup template (attribute 38 at 0 or below) go straight
                        // into the bag, and only when their id is below 500; attribute 37 is the
                        // amount.
                        if(ActiveBuff.getAttr(itemId = GameData.diaoTable[this.tier - 1][slot * 2], 38) <= 0) {
                            if(itemId < 500) {
                                short auraType;
                                if((auraType = ActiveBuff.getAttr(itemId, 36)) > 0) {
                                    addAura(auraType);
                                }

                                if(itemId == 11) {
                                    ++GameScreen.goldEarned;
                                }

                                GameData.addBagItem(itemId, ActiveBuff.getAttr(itemId, 37));

                                // Bag items 7 to 10 are checked after each bag drop: event list 64
                                // is queued when no event is pending, and the first one with 10 or
                                // more turns autoSave off with a message.
                                for(int i = 0; i < 4; ++i) {
                                    if(GameData.hasBagItem(i + 7)) {
                                        if(GameScreen.eventQueue.size() == 0) {
                                            ((GameScreen)GameCanvas.getInstance().scene).queueEvents(GameData.getEventList(64));
                                        }

                                        if(GameScreen.autoSave && GameData.findBagItem(i + 7).count >= 10) {
                                            GameScreen.autoSave = false;
                                            BaseScene.showMessage(GameData.getInfoText(131), true);
                                        }
                                    }
                                }
                            }

                            return;
                        }

                        // Other drops appear as a kind 10 pickup at the dead unit's x,
                        // bottom-aligned with its feet, for findTarget to collect.
                        drop.kind = 10;
                        drop.id = itemId;
                        drop.templateId = ActiveBuff.getAttr(itemId, 38);
                        drop.createSprite();
                        drop.setX(this.getX());
                        drop.setY(this.getY() + this.getHeight() - drop.getHeight());
                        GameScreen.stage.entities.addElement(drop);
                    }

                    return;
                }
            } else {
                // A dying ally of the player leaves the followers list.
                if(this != GameScreen.player && GameScreen.player.team == this.team) {
                    GameScreen.stage.followers.removeElement(this);
                    return;
                }

                ChoiceList dialog;
                // For the player, a choice dialog is pushed unless one with the same id is already
                // shown or GameScreen.phase is not 0. Without chapterInfo it uses dialog 6;
                // otherwise dialog 4, whose first value depends on the first byte of record "r".
                if(GameScreen.chapterInfo == null) {
                    if(GameCanvas.getInstance().scene.layer.findElement((short)6) != null || GameScreen.phase != 0) {
                        return;
                    }

                    (dialog = new ChoiceList((short)6)).layout();
                    dialog.setValues(new short[]{1108, 1011});
                    dialog.setLabelIds(new short[]{175, 218});
                } else {
                    if(GameCanvas.getInstance().scene.layer.findElement((short)4) != null || GameScreen.phase != 0) {
                        return;
                    }

                    (dialog = new ChoiceList((short)4)).layout();
                    dialog.setLabelIds(new short[]{174, 175});
                    byte[] record;
                    if((record = FontSettings.loadRecord("r")) == null) {
                        dialog.setValues(new short[]{1155, 1108});
                    } else if(record[0] == 0) {
                        dialog.setValues(new short[]{1155, 1108});
                    } else {
                        dialog.setValues(new short[]{1126, 1108});
                    }
                }

                GameCanvas.getInstance().scene.layer.push(dialog);
            }

            return;
        }

        // Any other finished animation returns the sprite to idle at frame 0 and clears the combo,
        // so a combo ends when a step runs out without a buffered follow-up.
        sprite.setAction((short)0, sprite.actionSpeed);
        sprite.animator.setFrame((short)0);
        sprite.animator.reset();
        this.frameStates[0] = 0;
        this.frameStates[1] = -1;
    }

    public final void onEffectEnd(ScriptParser sprite) {
        // chainType 1 effects belong to a chain: the finished effect is removed, released as
        // focusActor, and the next stage of its group is spawned with its effectId as the trigger.
        if(sprite.chainType == 1) {
            this.effects.removeElement(sprite);
            if(sprite == GameScreen.focusActor) {
                GameScreen.focusActor = null;
            }

            if(sprite.owner != null) {
                if(sprite.owner instanceof Combatant) {
                    this.spawnSummons(sprite.effectId, (byte)(sprite.stage + 1), sprite.groupId, (Combatant)sprite.owner, null);
                } else {
                    this.spawnSummons(sprite.effectId, (byte)(sprite.stage + 1), sprite.groupId, null, null);
                }
            } else {
                this.spawnSummons(sprite.effectId, (byte)(sprite.stage + 1), sprite.groupId, null, null);
            }
        } else {
            if(this.effects != null) {
                this.effects.removeElement(sprite);
            }

            if(sprite == null) {
                this.targetEffect = null;
            }
        }

    }

    /**
     * Dead units are left unchanged; only the upper bounds are enforced here.
     */
    public final void adjustHpMp(int hpDelta, int mpDelta) {
        if(this.deathState == 0) {
            this.hp += hpDelta;
            if(this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }

            this.mp += mpDelta;
            if(this.mp > this.maxMp) {
                this.mp = this.maxMp;
            }

        }
    }

    /**
     * If action is -1, keyCode is mapped once through KeyCodes.toAction and handled on the next
     * pass. -111 is accepted without effect, and any other action returns true. It returns false
     * only while the player is dying or when there is no body.
     */
    public final boolean handleInput(int keyCode, int action) {
        while(GameScreen.player.deathState != 1) {
            if(this.body == null) {
                return false;
            }

            if(action == -111) {
                return true;
            }

            if(action != -1) {
                // A direction action stops the unit to idle and restarts the ramp, except during
                // attack 13 and during states 7 to 12.
                if((action == 12 || action == 15 || action == 13 || action == 17) && this.body.state != 13 && (this.body.state < 7 || this.body.state >= 13)) {
                    if(this.body.state != 0) {
                        this.body.setAction((short)0, this.actionFrames[0]);
                    }

                    this.stepRamp = 0;
                }

                return true;
            }

            action = KeyCodes.toAction(keyCode);
            keyCode = -1;
        }

        return false;
    }

    /**
     * Directions 12 and 15 turn the unit to facing 1 and 0 (see setFacing); 13 and 17 are the
     * other pair. Attempt 0 chooses the first detour, but only while no detour is pending; attempt
     * 1 swaps to the other side. Example: 12 pressed and blocked gives 13, and if 13 is also
     * blocked, 17.
     */
    private void updateFacing(int direction, int attempt, boolean fromKey) {
        if(this.pendingDir == -1 && attempt == 0) {
            if(direction == 12) {
                if(fromKey) {
                    this.pendingDir = 13;
                    return;
                }

                this.pendingDir = this.defaultDir;
                return;
            }

            if(direction == 15) {
                if(fromKey) {
                    this.pendingDir = 17;
                    return;
                }

                this.pendingDir = this.defaultDir;
                return;
            }

            if(direction == 13) {
                // A blocked 13 or 17 detours along the current facing: facing 1 gives 12,
                // otherwise 15.
                this.pendingDir = this.body.facing == 1?(byte)12:(byte)15;
                return;
            }

            if(direction == 17) {
                this.pendingDir = this.body.facing == 1?(byte)12:(byte)15;
                return;
            }
        } else if(attempt == 1) {
            if(direction == 12 || direction == 15) {
                if(this.pendingDir == 13) {
                    this.pendingDir = 17;
                    return;
                }

                this.pendingDir = 13;
                return;
            }

            if(direction == 13 || direction == 17) {
                if(this.pendingDir == 12) {
                    this.pendingDir = 15;
                    return;
                }

                this.pendingDir = 12;
            }
        }
    }

    /**
     * Creates one effect sprite. With no collector it goes into this.effects, and a duplicate
     * effectId there returns null. With a collector it is built in mode -99, returned for the
     * caller to store and not deduplicated.
     */
    private ScriptParser createEffect(short effectId, byte stage, short group, int mode, int skillIndex, int sourceType, Combatant source, Vector collector) {
        if(collector == null && this.effects == null) {
            this.effects = new Vector();
        }

        ScriptParser effect = null;

        try {
            if(collector == null) {
                for(int i = 0; i < this.effects.size(); ++i) {
                    if(((ScriptParser)this.effects.elementAt(i)).effectId == effectId) {
                        return null;
                    }
                }
            }

            if(collector == null) {
                effect = new ScriptParser(effectId, this, stage, group, mode);
            } else {
                effect = new ScriptParser(effectId, this, stage, group, -99);
            }

            // effectInfo column 0 packs two digits: the last picks the facing rule (1 same as the
            // owner, 2 opposite) and the rest is the anchor. A value of 23 gives anchor 2 and the
            // opposite facing.
            if(GameData.effectInfo[effectId % 1000][0] % 10 == 1) {
                effect.facing = this.body.facing;
            } else if(GameData.effectInfo[effectId % 1000][0] % 10 == 2) {
                if(this.body.facing == 1) {
                    effect.facing = 0;
                } else {
                    effect.facing = 1;
                }
            }

            effect.anchor = (byte)(GameData.effectInfo[effectId % 1000][0] / 10);
            effect.owner = source;
            // The sprite starts far off at 1000, 1000 until it is placed below or positioned by
            // drawEffects.
            effect.setPosition(1000, 1000);
            // skillIndex -1 marks an effect with no skill or item behind it. Skill effects
            // (sourceType 0) read their chain type and follow mode from skillTable columns 48 and
            // 49.
            if(skillIndex != -1) {
                effect.skillIndex = (byte)skillIndex;
                effect.sourceType = (byte)sourceType;
                if(effect.sourceType == 0) {
                    effect.chainType = (byte)GameData.skillTable[skillIndex][48];
                    effect.followOwner = (byte)GameData.skillTable[skillIndex][49];
                }

                // An effect that does not follow its owner is pinned once at the owner's feet
                // centre.
                if(effect.followOwner == 0) {
                    effect.setX(this.getX() + this.getWidth() / 2);
                    effect.setY(this.getY() + this.getHeight());
                }

                if(effect.chainType == 1) {
                    GameScreen.focusActor = effect;
                }
            }

            if(collector == null) {
                this.effects.addElement(effect);
            }
        } catch (Exception e) {
        }

        return effect;
    }

    /**
     * shapeList entry group holds one row per stage. Stage 0 lists effect ids to spawn. Later
     * stages list pairs of trigger id and follow-up id, and only pairs whose trigger equals
     * effectId spawn. With row {5, 7, 6, 8} and effectId 6, effect 8 is created. A stage past the
     * last row spawns nothing.
     */
    public final void spawnEffects(short effectId, byte stage, short group, int mode, int skillIndex, int sourceType, Combatant source, Vector collector) {
        short[][] chain = (short[][])GameData.shapeList.elementAt(group);
        int i = 0;
        int step = 2;
        if(stage == 0) {
            step = 1;
        }

        if(stage < chain.length) {
            for(; i < chain[stage].length; i += step) {
                ScriptParser effect;
                if(stage != 0) {
                    if(chain[stage][i] == effectId && (effect = this.createEffect(chain[stage][i + 1], stage, group, mode, skillIndex, sourceType, source, collector)) != null && collector != null) {
                        collector.addElement(effect);
                    }
                } else if((effect = this.createEffect(chain[stage][i], stage, group, mode, skillIndex, sourceType, source, collector)) != null && collector != null) {
                    collector.addElement(effect);
                }
            }

        }
    }

    /**
     * Rolls damage from this unit's range, cuts it by the defender's defence percent, scales it by
     * percent and may flag a crit. Example: min 10, max 100, roll 50, power 50, maxDefense 200
     * gives a 25 percent cut, so 37; at percent 100 a crit makes it 66 + 100000000.
     */
    public final int calcDamage(Combatant defender, int percent) {
        if(defender == null) {
            return 0;
        } else if(defender.power == 0) {
            return 1;
        } else if(this.minDamage == 0 && this.maxDamage == 0) {
            return 0;
        } else {
            int reduction = defender.power * 100 / Collision.maxDefense;
            int min = this.minDamage;
            int max = this.maxDamage;
            int damage;
            // Results of 0 or less become 0, so a heavy defence never heals; a crit can still flag
            // a 0.
            if((damage = (min + Math.abs(FontSettings.random.nextInt() % (max - min))) * (100 - reduction) / 100 * percent / 100) <= 0) {
                damage = 0;
            }

            int roll = Collision.random(100, false);
            // a critical hit is flagged by adding 100000000
            if(this.critRate + this.critCounter > roll) {
                int critDamage = damage * 18 / 10;
                this.critCounter = 0;
                damage = critDamage + 100000000;
            } else {
                ++this.critCounter;
            }

            return damage;
        }
    }

    /**
     * Runs once per frame: applies the knockback step of action 5, advances the body and the
     * bubble timer, updates effects, and ticks buff timers.
     */
    public final void updateFrame() {
        if(this.body != null) {
            if(this.body.state == 5) {
                int frame = this.body.animator.frame;
                short[] offsets;
                if((offsets = this.damageOffsets) != null && frame * 2 < offsets.length) {
                    short step = offsets[frame * 2];
                    if(this.body.facing == 1) {
                        int newX;
                        // Facing 1 moves by +step up to the right map edge, facing 0 by -step down
                        // to 0. The move is skipped when the tile under the new feet centre has
                        // category 1.
                        if(this.body.getX() + step > GameScreen.stage.map.width - this.body.getWidth()) {
                            newX = GameScreen.stage.map.width - this.body.getWidth();
                        } else {
                            newX = this.body.getX() + step;
                        }

                        if(GameScreen.stage.getTileCategory(this.body.getY() + this.body.getHeight(), newX + this.body.getWidth() / 2) != 1) {
                            this.body.setX(newX);
                        }
                    } else if(this.body.facing == 0) {
                        int newX;
                        if(this.body.getX() - step < 0) {
                            newX = 0;
                        } else {
                            newX = this.body.getX() - step;
                        }

                        if(GameScreen.stage.getTileCategory(this.body.getY() + this.body.getHeight(), newX + this.body.getWidth() / 2) != 1) {
                            this.body.setX(newX);
                        }
                    }
                }
            }

            this.body.update();
            if(this.bubbleTimer > 0) {
                --this.bubbleTimer;
            } else {
                this.showBubble = false;
            }
        }

        // Effects freeze while the body plays sequence 51, except for templates 19 and 21.
        if(this.body.animator.sequence.id != 51 || this.templateId == 19 || this.templateId == 21) {
            if(this.effects != null) {
                this.updateEffects(this.effects, true);
            }

            if(this.activeBuffs != null) {
                for(int i = 0; i < this.activeBuffs.size(); ++i) {
                    FrameInfo buff;
                    if((buff = (FrameInfo)this.activeBuffs.elementAt(i)).effects != null) {
                        this.updateEffects(buff.effects, false);
                    }
                }
            }
        }

        try {
            if(this.activeBuffs != null) {
                boolean removed = false;

                // Walking backwards lets expired buffs be removed without skipping entries. A buff
                // expires when remaining goes below 0, so a buff lasts remaining + 1 frames.
                for(int i = this.activeBuffs.size() - 1; i >= 0; --i) {
                    synchronized(this.activeBuffs) {
                        FrameInfo buff;
                        if((buff = (FrameInfo)this.activeBuffs.elementAt(i)).remaining < 0) {
                            this.activeBuffs.removeElementAt(i);
                            removed = true;
                        } else {
                            short healInterval;
                            if((healInterval = FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, 25)) > 0) {
                                if(buff.healTimer == 0) {
                                    this.applyBuffHeal(buff);
                                    // Intervals are in seconds and become frames: 2 s at a
                                    // frameDelay of 50 ms gives 40 frames between heals.
                                    buff.healTimer = (short)(healInterval * 1000 / GameCanvas.frameDelay);
                                } else {
                                    --buff.healTimer;
                                }
                            }

                            short damageInterval;
                            if((damageInterval = FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, 24)) > 0) {
                                if(buff.damageTimer == 0) {
                                    this.applyBuffDamage(buff);
                                    buff.damageTimer = (short)(damageInterval * 1000 / GameCanvas.frameDelay);
                                } else {
                                    --buff.damageTimer;
                                }
                            }

                            --buff.remaining;
                        }
                    }

                    // Once a buff has been removed, recalcStats runs at the end of that iteration
                    // and of every later one in the same pass.
                    if(removed) {
                        this.recalcStats();
                    }
                }
            }

            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only 12 and 15 change facing; the other directions leave it unchanged.
     */
    private void setFacing(byte direction) {
        if(direction == 12) {
            this.body.facing = 1;
            return;
        }

        if(direction == 15) {
            this.body.facing = 0;
        }
    }

    /**
     * Same key mapping as handleInput: an action of -1 is resolved from keyCode on the next pass,
     * with fromKey set. It returns false only when a pending cast blocks input.
     */
    private boolean handleCommand(int keyCode, int action, boolean fromKey) {
        while(action != -111) {
            if(action != -1) {
                if(this.silenced) {
                    return true;
                }

                // A pending item with attribute 8 equal to 1, or a pending skill with column 12
                // equal to 2, blocks input until the cast fires.
                if(pendingItem != null) {
                    if(pendingItem instanceof ActiveBuff) {
                        if(ActiveBuff.getAttr((short)((ActiveBuff)pendingItem).id, 8) == 1) {
                            return false;
                        }
                    } else if(pendingItem instanceof SkillState && SkillState.getShort(((SkillState)pendingItem).id, (byte)12) == 2) {
                        return false;
                    }
                }

                if(action != 12 && action != 15 && action != 13 && action != 17) {
                    // Action 18 is the attack button. Outside attacks the combo is reset. A press
                    // during a step whose follow-up is not yet requested requests the next step,
                    // which onSpriteEvent starts inside the window. The first press starts action
                    // 13 at step 0.
                    if(action == 18) {
                        if(this.body.state < 13) {
                            this.frameStates[1] = -1;
                            this.frameStates[0] = 0;
                        }

                        if(this.frameStates[0] == this.frameStates[1] && this.frameStates[1] >= 0) {
                            ++this.frameStates[1];
                        } else if(this.frameStates[1] == -1) {
                            this.frameStates[1] = 0;
                            this.body.setAction((short)13, this.actionFrames[0]);
                            this.attackTimer = 0L;
                        }
                    }
                } else if(this.body != null) {
                    // From idle, a key press in a new horizontal direction that the unit does not
                    // face only turns it; the next press starts walking.
                    if(this.body.state == 0) {
                        if(this.body.inputKey != action) {
                            this.body.inputKey = (byte)action;
                            if(action == 12 && this.body.facing != 1 && fromKey) {
                                this.body.facing = 1;
                                return true;
                            }

                            if(action == 15 && this.body.facing != 0 && fromKey) {
                                this.body.facing = 0;
                                return true;
                            }
                        }

                        if(this.body.state == 0) {
                            this.body.setAction((short)2, this.actionFrames[0]);
                        }
                    }

                    this.body.inputKey = (byte)action;
                    if(this.body.state == 2 || this.body.state == 1) {
                        int speed = this.updateStep();
                        if(this.body.inputKey == action) {
                            int blocked;
                            // queryAction answers 0 when free; 1 is ignored for kind 3 units, and
                            // 2 is counted in idleStreak.
                            if((blocked = this.queryAction(action)) != 2) {
                                this.idleStreak = 0;
                                if(blocked == 1 && this.kind == 3) {
                                    blocked = 0;
                                }
                            } else {
                                ++this.idleStreak;
                                // After more than 50 consecutive answers of 2, a non-player unit
                                // starts action 13, and every living phase-1 unit within buffs[3]
                                // takes 10 damage from this unit.
                                if(this.idleStreak > 50) {
                                    if(this != GameScreen.player) {
                                        this.body.setAction((short)13, this.actionFrames[0]);
                                    }

                                    for(int i = 0; i < GameScreen.stage.entities.size(); ++i) {
                                        Combatant other;
                                        if((other = (Combatant)GameScreen.stage.entities.elementAt(i)).deathState == 0 && other.phase == 1 && this.isInRange(other, 0, this.buffs[3], this.buffs[3], true)) {
                                            other.takeDamage(10, 0, this);
                                        }
                                    }

                                    this.idleStreak = 0;
                                }
                            }

                            if(blocked > 0) {
                                // Only kind 0 units try detours; other kinds stop at a block.
                                if(this.kind > 0) {
                                    return true;
                                }

                                // blocked: try the two side directions before giving up
                                this.updateFacing(action, 0, fromKey);
                                if(this.queryAction(this.pendingDir) > 0) {
                                    this.updateFacing(action, 1, fromKey);
                                    if(this.queryAction(this.pendingDir) > 0) {
                                        return true;
                                    }

                                    this.setFacing(this.pendingDir);
                                    MapRenderer.nudgeBody(this, speed, this.pendingDir);
                                } else {
                                    this.setFacing(this.pendingDir);
                                    MapRenderer.nudgeBody(this, speed, this.pendingDir);
                                }

                                return true;
                            }

                            // An unblocked step clears any detour, so the next block starts a new
                            // choice in updateFacing.
                            this.pendingDir = -1;
                            this.setFacing((byte)action);
                            MapRenderer.nudgeBody(this, speed, action);
                        } else {
                            this.body.inputKey = (byte)action;
                            this.body.state = 1;
                            this.setFacing((byte)action);
                        }
                    }
                }

                return true;
            }

            byte mapped = KeyCodes.toAction(keyCode);
            fromKey = true;
            action = mapped;
            keyCode = -1;
        }

        return true;
    }

    /**
     * Checks stage.layer from last to first against this sprite's feet, its bottom 9 pixels. A
     * touched pickup (kind 10) is consumed and removed. Kind 11 and kind 2 units are returned.
     * Touching kind 3 with a contactEventId shows that dialog once and keeps looking.
     */
    public final Combatant findTarget() {
        for(int i = GameScreen.stage.entities.size() - 1; i >= 0; --i) {
            Combatant other;
            if((other = (Combatant)GameScreen.stage.entities.elementAt(i)).active) {
                if(other.kind == 10) {
                    // The test box is this unit's bottom 9 pixels, its feet, against the other
                    // unit's full box.
                    if(FontSettings.intersects(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, other.getX(), other.getY(), other.getWidth(), other.getHeight())) {
                        GameScreen.player.consumeItem(GameData.createItemState(other.id), (byte)0);
                        GameScreen.stage.entities.removeElement(other);
                        short effectGroup;
                        // Item attribute 39 above 10000 names an effect group, as the value minus
                        // 10000, played on pickup.
                        if((effectGroup = ActiveBuff.getAttr((short)other.id, 39)) > 10000) {
                            this.spawnEffects((short)0, (byte)0, (short)(effectGroup % 10000), 1, -1, -1, null, null);
                        }

                        return other;
                    }
                } else if(other.kind == 11) {
                    if(FontSettings.intersects(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, other.getX(), other.getY(), other.getWidth(), other.getHeight())) {
                        return other;
                    }
                } else if(other.kind == 2) {
                    if(FontSettings.intersects(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, other.getX(), other.getY(), other.getWidth(), other.getHeight())) {
                        String[] lines;
                        // A talking unit with lines speaks only after its timer has run down past
                        // -10, so there is a pause of about ten checks between lines. A line then
                        // stays for 20000 / frameDelay frames, 400 at 50 ms.
                        if((lines = GameData.getMenuItems(other.templateId)) != null && other.bubbleTimer <= 0) {
                            if(other.bubbleTimer < -10) {
                                String line;
                                if((line = lines[Math.abs(FontSettings.random.nextInt() % lines.length)]) != null) {
                                    other.bubbleTimer = (short)(20000 / GameCanvas.frameDelay);
                                    other.showBubble = true;
                                    other.speechBubble.layoutText(line, (byte)3, other.getX() + 30, other.getY() - 30, FontSettings.charWidth * 7, -1);
                                }
                            } else {
                                --other.bubbleTimer;
                            }
                        }

                        return other;
                    }
                } else if(other.kind == 3 && FontSettings.intersects(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, other.getX(), other.getY(), other.getWidth(), other.getHeight()) && other.contactEventId != 0) {
                    ((GameScreen)GameCanvas.getInstance().scene).queueEvents(new short[]{0, other.contactEventId});
                    other.contactEventId = 0;
                }
            }
        }

        return null;
    }

    /**
     * First checks own full box against the other unit's feet (bottom 9 px). In forward mode a box
     * depth tall, offsetY below the top, extends reach pixels to the left with facing 1 and to the
     * right otherwise. Otherwise a box reach wide on each side, depth tall and centred on the feet
     * line, is used. Example: x 100, width 20, reach 50, facing 0 covers x 100 to 170.
     */
    public final boolean isInRange(Combatant other, int offsetY, int reach, int depth, boolean forward) {
        int x = this.getX();
        int y = this.getY();
        int width = this.getWidth();
        int height = this.getHeight();
        if(FontSettings.intersects(x, y, width, height, other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
            return true;
        } else {
            if(forward) {
                if(this.body.facing == 1) {
                    if(FontSettings.intersects(x - reach, y + offsetY, reach + width, depth, other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
                        return true;
                    }
                } else if(FontSettings.intersects(x, y + offsetY, reach + width, depth, other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
                    return true;
                }
            } else if(FontSettings.intersects(x - reach, y + height - depth / 2, (reach << 1) + width, depth, other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Tests a 12 px tall strip, reach long, just beside the body on the facing side (left of x for
     * facing 1, right of the right edge otherwise), against the lower half of the other unit.
     */
    public final boolean isInMeleeRange(Combatant other, int offsetY, int reach, int unused) {
        int x = this.getX();
        int y = this.getY();
        int width = this.getWidth();
        if(this.body.facing == 1) {
            if(FontSettings.intersects(x - reach, y + offsetY, reach, 12, other.getX(), other.getY() + other.getHeight() / 2, other.getWidth(), other.getHeight() / 2)) {
                return true;
            }
        } else if(FontSettings.intersects(x + width, y + offsetY, reach, 12, other.getX(), other.getY() + other.getHeight() / 2, other.getWidth(), other.getHeight() / 2)) {
            return true;
        }

        return false;
    }

    /**
     * Other units pass straight to handleCommand.
     */
    public final boolean performAction(int keyCode, int action, boolean fromKey) {
        if(this == GameScreen.player) {
            if(GameScreen.player.deathState == 1) {
                return false;
            }

            // the player handles at most one command per frame
            if(lastTick == GameCanvas.frameCount) {
                return true;
            }

            lastTick = GameCanvas.frameCount;
        }

        return this.handleCommand(keyCode, action, fromKey);
    }

    /**
     * Adds buffType at buffLevel, packed into typeAndLevel as type << 8 plus level. A buff of the same
     * type and column 3 value is replaced by an equal or higher level, and a lower level is
     * refused. Otherwise one buff of another type with the same column 4 value is replaced. A
     * same-type buff that replaced nothing is refused.
     */
    public final void addBuff(int buffType, int buffLevel, Combatant target, Combatant caster) {
        // An existing buff list is checked for conflicts first; with no list, the buff is always
        // added.
        if(this.activeBuffs != null) {
            boolean replaced = false;
            boolean sameType = false;

            for(int i = this.activeBuffs.size() - 1; i >= 0; --i) {
                FrameInfo buff;
                int type = (buff = (FrameInfo)this.activeBuffs.elementAt(i)).typeAndLevel >> 8;
                int level = buff.typeAndLevel & 255;
                if(buffType == type) {
                    sameType = true;
                    if(FrameInfo.getBuffValue(type, level, 3) == FrameInfo.getBuffValue(buffType, buffLevel, 3)) {
                        if(level <= buffLevel) {
                            this.activeBuffs.removeElementAt(i);
                            replaced = true;
                        }
                        break;
                    }
                }
            }

            if(!replaced) {
                for(int i = this.activeBuffs.size() - 1; i >= 0; --i) {
                    FrameInfo buff;
                    int type = (buff = (FrameInfo)this.activeBuffs.elementAt(i)).typeAndLevel >> 8;
                    int level = buff.typeAndLevel & 255;
                    if(buffType != type && FrameInfo.getBuffValue(type, level, 4) == FrameInfo.getBuffValue(buffType, buffLevel, 4)) {
                        this.activeBuffs.removeElementAt(i);
                        replaced = true;
                        break;
                    }
                }
            }

            if(!replaced && sameType) {
                return;
            }
        }

        FrameInfo buff;
        (buff = new FrameInfo()).source = caster;
        buff.typeAndLevel = (short)((buffType << 8) + buffLevel);
        // Column 2 is the duration in seconds, stored as frames: 10 s at a frameDelay of 50 ms
        // gives 200.
        buff.remaining = FrameInfo.getBuffValue(buffType, buffLevel, 2);
        buff.remaining = buff.remaining * 1000 / GameCanvas.frameDelay;
        short healInterval;
        // A heal interval of 0 applies the heal once at once; otherwise the first heal waits one
        // interval.
        if((healInterval = FrameInfo.getBuffValue(buffType, buffLevel, 25)) == 0) {
            this.applyBuffHeal(buff);
        } else {
            buff.healTimer = (short)(healInterval * 1000 / GameCanvas.frameDelay);
        }

        short damageInterval = FrameInfo.getBuffValue(buffType, buffLevel, 24);
        short fixedDamage = FrameInfo.getBuffValue(buffType, buffLevel, 10);
        short damagePercent = FrameInfo.getBuffValue(buffType, buffLevel, 11);
        // Column 27 equal to 1 knocks the target into action 5, facing away from the caster,
        // unless it is a pickup, kind 11, category 23, inactive, on team 10 or blinking.
        if(FrameInfo.getBuffValue(buffType, buffLevel, 27) == 1) {
            if(target.kind != 10 && target.kind != 11 && target.category != 23 && target.active && target.team != 10 && target.stunTime <= 0) {
                if(target.getX() > caster.getX()) {
                    target.body.facing = 1;
                } else {
                    target.body.facing = 0;
                }

                target.body.setAction((short)5, 0);
            }
        }

        // The damage per tick is the fixed column 10 value when no percent is set; otherwise it is
        // a roll of the caster's damage range times column 11 percent. A caster with min equal to
        // max ends the method here, and the buff is not added.
        if(fixedDamage != 0 && damagePercent == 0) {
            buff.tickDamage = fixedDamage;
        } else {
            if(caster.maxDamage - caster.minDamage == 0) {
                return;
            }

            buff.tickDamage = (short)((caster.minDamage + Math.abs(FontSettings.random.nextInt() % (caster.maxDamage - caster.minDamage))) * damagePercent / 100);
        }

        // A damage interval of 0 deals a single tick now; otherwise ticks come from updateFrame.
        if(damageInterval == 0) {
            this.applyBuffDamage(buff);
        } else {
            buff.damageTimer = (short)(damageInterval * 1000 / GameCanvas.frameDelay);
        }

        if(FrameInfo.getBuffValue(buffType, buffLevel, 28) == 1 && this.hasSpecial == 1) {
            GameScreen.summonAlly(this, GameScreen.player.team);
            if(GameScreen.eventQueue.size() == 0) {
                ((GameScreen)GameCanvas.getInstance().scene).queueEvents(GameData.getEventList(67));
            }
        }

        short effectId = FrameInfo.getBuffValue(buffType, buffLevel, 6);
        // Column 6 adds visuals: a positive id creates one effect sprite in the scene, and a
        // negative id spawns effect group |id| into the buff's own effects list.
        if(effectId != 0) {
            if(effectId > 0) {
                ScriptParser sprite;
                (sprite = new ScriptParser(effectId, GameCanvas.getInstance().scene, -99)).anchor = (byte)(GameData.effectInfo[effectId % 1000][0] / 10);
                if(buff.effects == null) {
                    buff.effects = new Vector();
                }

                buff.effects.addElement(sprite);
            } else if(effectId < 0) {
                if(buff.effects == null) {
                    buff.effects = new Vector();
                }

                this.spawnEffects((short)0, (byte)0, (short)Math.abs(effectId), 1, effectId, 0, target, buff.effects);
            }
        }

        if(this.activeBuffs == null) {
            this.activeBuffs = new Vector();
        }

        // Insertion and the stat rebuild share the list lock, so a buff is never seen without its
        // stat change.
        synchronized(this.activeBuffs) {
            // Buffs with column 7 equal to 1 go to the front and the rest to the end. This keeps
            // both kinds grouped, which lets drawBuffIcons draw each group
            // marker once.
            if(this.activeBuffs.isEmpty()) {
                this.activeBuffs.addElement(buff);
            } else if(FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, 7) == 1) {
                this.activeBuffs.insertElementAt(buff, 0);
            } else {
                this.activeBuffs.addElement(buff);
            }

            this.recalcStats();
        }
    }

    /**
     * Indexes 0 to 9 go to stats, 10 to 19 to stats2, and 20 and up to stats3. Index 13 is
     * stats2[3], the maxStep base.
     */
    public final void setStat(int index, int value) {
        // Values are narrowed to the target array's type, short for stats2 and byte for stats3.
        if(index < 10) {
            this.stats[index] = value;
        } else if(index < 20) {
            this.stats2[index - 10] = (short)value;
        } else {
            this.stats3[index - 20] = (byte)value;
        }
    }

    /**
     * Folds one buff into value, key by key in the order of keys; keys with a zero buff value are
     * skipped. Flat keys add the value, percent keys multiply by (100 + value) / 100, 17 adds that
     * percent of maxHp, 22 adds value / 100, and 26 replaces. Example: 100 with key 9 at 20 gives
     * 120.
     */
    private int applyBuffModifiers(byte[] keys, int value, FrameInfo buff) {
        if(buff != null) {
            for(int i = 0; i < keys.length; ++i) {
                if(FrameInfo.getBuffValue(buff.typeAndLevel >> 8, (byte)buff.typeAndLevel, keys[i]) != 0) {
                    byte key = keys[i];
                    int result = value;
                    if(key == 8) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 9) {
                        result = result * (100 + FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key)) / 100;
                    } else if(key == 14) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 15) {
                        result = result * (100 + FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key)) / 100;
                    } else if(key == 12) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 13) {
                        result = result * (100 + FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key)) / 100;
                    } else if(key == 18) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 19) {
                        result = result * (100 + FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key)) / 100;
                    } else if(key == 16) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 17) {
                        result += this.maxHp * FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key) / 100;
                    } else if(key == 22) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key) / 100;
                    } else if(key == 23) {
                        result = result * (100 + FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key)) / 100;
                    } else if(key == 20) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 21) {
                        result = result * (100 + FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key)) / 100;
                    } else if(key == 27) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 25) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 24) {
                        result += FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    } else if(key == 26) {
                        result = FrameInfo.getBuffValue(buff.typeAndLevel >> 8, buff.typeAndLevel & 255, key);
                    }

                    value = result;
                }
            }
        }

        return value;
    }

    /**
     * Rebuilds the derived stats from the base arrays plus every buff. Nothing happens until the
     * first buff has created the list, so units that never had a buff keep the values set
     * elsewhere.
     */
    public final void recalcStats() {
        if(this.activeBuffs == null) {
            return;
        }

        int newHp = this.hp;
        int newMp = this.mp;
        // The player's base attack, defence and crit get a bonus of 5 percent per point of the
        // matching GameData.buffValues entry: stats[0] 40 with buffValues[0] 2 gives 44. Other
        // units use the raw values.
        int newMin = this.stats[0] + this.stats[0] * (GameData.buffValues[0] * 5) / 100;
        int newMax = this.stats[1] + this.stats[1] * (GameData.buffValues[0] * 5) / 100;
        int newPower = this.stats[2] + this.stats[2] * (GameData.buffValues[1] * 5) / 100;
        short newCrit = (short)(this.stats2[0] + this.stats2[0] * (GameData.buffValues[3] * 5) / 100);
        if(this != GameScreen.player) {
            newMin = this.stats[0];
            newMax = this.stats[1];
            newPower = this.stats[2];
            newCrit = this.stats2[0];
        }

        short newStep = this.stats2[1];
        short newRamp = this.stats2[2];
        short newMaxStep = this.stats2[3];
        byte newElement = this.stats3[0];
        byte newChance = this.stats3[1];
        boolean speedChanged = false;
        boolean newSilenced = false;
        if(this.activeBuffs != null) {
            int i = this.activeBuffs.size() - 1;
            while(i >= 0) {
                synchronized(this.activeBuffs) {
                    FrameInfo buff;
                    // mp modifiers are applied once per buff, marked by applied, so repeated
                    // rebuilds do not grant the mp again.
                    if((buff = (FrameInfo)this.activeBuffs.elementAt(i)).applied == 0) {
                        newMp = this.applyBuffModifiers(FrameInfo.mpKeys, newMp, buff);
                        buff.applied = 1;
                    }

                    newMin = this.applyBuffModifiers(FrameInfo.attackKeys, newMin, buff);
                    newMax = this.applyBuffModifiers(FrameInfo.attackKeys, newMax, buff);
                    newPower = this.applyBuffModifiers(FrameInfo.defenseKeys, newPower, buff);
                    newCrit = (short)this.applyBuffModifiers(FrameInfo.critKeys, newCrit, buff);
                    newStep = (short)this.applyBuffModifiers(FrameInfo.speedKeys, newStep, buff);
                    short rampValue;
                    // The ramp and the step cap are clamped at 0.
                    if((rampValue = (short)this.applyBuffModifiers(FrameInfo.speedKeys, newRamp, buff)) <= 0) {
                        rampValue = 0;
                    }

                    if(rampValue != newRamp) {
                        speedChanged = true;
                        newRamp = rampValue;
                    }

                    short capValue;
                    if((capValue = (short)this.applyBuffModifiers(FrameInfo.speedKeys, newMaxStep, buff)) <= 0) {
                        capValue = 0;
                    }

                    if(capValue != newMaxStep) {
                        speedChanged = true;
                        newMaxStep = capValue;
                    }

                    newElement = (byte)this.applyBuffModifiers(FrameInfo.elementKeys, newElement, buff);
                    newChance = (byte)this.applyBuffModifiers(FrameInfo.chanceKeys, newChance, buff);
                    // Silence keys are folded onto 0; any buff that yields exactly 1 silences the
                    // unit.
                    if(this.applyBuffModifiers(FrameInfo.silenceKeys, 0, buff) == 1) {
                        newSilenced = true;
                    }

                    --i;
                }
            }
        }

        this.silenced = newSilenced;
        // hp is never changed by buffs here, only capped, so a lowered maxHp takes effect at once.
        if(newHp > this.maxHp) {
            newHp = this.maxHp;
        }

        if(newMp > this.maxMp) {
            newMp = this.maxMp;
        }

        this.hp = newHp;
        this.mp = newMp;
        this.minDamage = newMin;
        this.maxDamage = newMax;
        this.power = newPower;
        this.critRate = newCrit;
        // With no buff changing them, moveStep, stepRamp and maxStep fall back to base values, which
        // also restarts the movement ramp.
        if(speedChanged) {
            this.moveStep = newStep;
            this.stepRamp = newRamp;
            this.maxStep = newMaxStep;
        } else {
            this.moveStep = this.stats2[1];
            this.stepRamp = this.stats2[2];
            this.maxStep = this.stats2[3];
        }

        this.element = newElement;
        this.skillChance = newChance;
    }

    /**
     * The hp keys of the buff are folded onto the current hp, and the result is capped at maxHp.
     */
    private void applyBuffHeal(FrameInfo buff) {
        int current = this.hp;
        int value;
        if((value = this.applyBuffModifiers(FrameInfo.hpKeys, current, buff)) > this.maxHp) {
            value = this.maxHp;
        }

        this.hp = value;
    }

    private void applyBuffDamage(FrameInfo buff) {
        // Stun chance -1 and the buff's caster as attacker; the tick counts as that caster's hit,
        // including kill handling.
        this.takeDamage(buff.tickDamage, -1, buff.source);
    }

    /**
     * For this unit's own skill and item effects, looks up the action of the current animation
     * frame in miscTable and applies it (area hits, self damage, summons, pushback); every effect
     * in the list is then advanced one frame.
     */
    private void updateEffects(Vector list, boolean own) {
        if(list != null) {
            for(int i = 0; i < list.size(); ++i) {
                ScriptParser effect = (ScriptParser)list.elementAt(i);
                apply: {
                    if(own && effect.skillIndex >= 0) {
                        int frame = effect.animator.frame;
                        int row = effect.skillIndex;
                        short action = 0;
                        if(effect.sourceType == 0) {
                            // A skill whose column 1 is 10000 has no frame actions. Other skills
                            // use miscTable row column 50 - 1, so a column value of 0 gives row -1
                            // and no actions; item effects use their own index as the row.
                            if(SkillState.getShort(effect.skillIndex, (byte)1) == 10000) {
                                break apply;
                            }

                            row = SkillState.getShort(effect.skillIndex, (byte)50) - 1;
                        }

                        if(row != -1) {
                            if(frame < GameData.miscTable[row].length) {
                                action = GameData.miscTable[row][frame];
                            }

                            if(action != 0) {
                                int areaX = 0;
                                int areaY = 0;
                                short areaW = 0;
                                short areaH = 0;
                                byte shape;
                                short width;
                                short height;
                                byte placement;
                                if(effect.sourceType == 0) {
                                    shape = SkillState.getByte(effect.skillIndex, (byte)20);
                                    width = SkillState.getShort(effect.skillIndex, (byte)22);
                                    height = SkillState.getShort(effect.skillIndex, (byte)21);
                                    placement = SkillState.getByte(effect.skillIndex, (byte)26);
                                } else {
                                    shape = (byte)ActiveBuff.getAttr(effect.skillIndex, 17);
                                    width = ActiveBuff.getAttr(effect.skillIndex, 18);
                                    height = ActiveBuff.getAttr(effect.skillIndex, 18);
                                    placement = (byte)ActiveBuff.getAttr(effect.skillIndex, 22);
                                }

                                // Placement 1 centres the area on the unit (shape 1) or puts it on
                                // the facing side (shape 2); placement 2 puts it 40 px out on the
                                // facing side. The area is anchored on the feet line with half its
                                // height above it.
                                if(placement == 1) {
                                    if(shape == 1) {
                                        areaX = this.getX() + this.getWidth() / 2 - width / 2;
                                        areaW = width;
                                        areaY = this.getY() + this.getHeight() - height / 2;
                                        areaH = height;
                                    } else if(shape == 2) {
                                        if(this.body.facing == 1) {
                                            areaX = this.getX() + this.getWidth() / 2 - width;
                                            areaW = width;
                                            areaY = this.getY() + this.getHeight() - height / 2;
                                            areaH = height;
                                        } else if(this.body.facing == 0) {
                                            areaX = this.getX() - this.getWidth() / 2;
                                            areaW = width;
                                            areaY = this.getY() + this.getHeight() - height / 2;
                                            areaH = height;
                                        }
                                    }
                                } else if(placement == 2) {
                                    if(this.body.facing == 1) {
                                        areaX = this.getX() - 40 - width / 2;
                                        areaW = width;
                                        areaY = this.getY() + this.getHeight() - height / 2;
                                        areaH = height;
                                    } else if(this.body.facing == 0) {
                                        areaX = this.getX() - this.getWidth() / 2 + 40;
                                        areaW = width;
                                        areaY = this.getY() + this.getHeight() - height / 2;
                                        areaH = height;
                                    }
                                }

                                short targetCount;
                                short targetMode;
                                if(effect.sourceType == 0) {
                                    targetCount = SkillState.getShort(effect.skillIndex, (byte)23);
                                    targetMode = SkillState.getShort(effect.skillIndex, (byte)25);
                                } else {
                                    targetCount = ActiveBuff.getAttr(effect.skillIndex, 19);
                                    targetMode = ActiveBuff.getAttr(effect.skillIndex, 21);
                                }

                                Combatant caster = (Combatant)effect.owner;
                                if(this == GameScreen.player) {
                                    if(action == 56) {
                                        BaseScene.playSound(9, false);
                                    } else if(action == 60) {
                                        BaseScene.playSound(10, false);
                                    } else if(action == 57) {
                                        BaseScene.playSound(11, false);
                                    } else if(action == 58) {
                                        BaseScene.playSound(12, false);
                                    } else if(action == 59) {
                                        BaseScene.playSound(13, false);
                                    }
                                }

                                // Actions 1, 50, 52 and 55 hit units inside the area. Action 2
                                // damages this unit at the caster's skillTable column 19 percent,
                                // 10 summons minions, and 11 pushes the unit.
                                if(action != 1 && action != 50 && action != 52 && action != 55) {
                                    if(action == 2) {
                                        this.takeDamage(caster.calcDamage(this, GameData.skillTable[effect.skillIndex][19]), this.element, caster);
                                    } else if(action == 10) {
                                        if(SkillState.getShort(effect.skillIndex, (byte)39) != 0 && SkillState.getByte(effect.skillIndex, (byte)40) != 0) {
                                            if(SkillState.getShort(effect.skillIndex, (byte)40) == -1) {
                                                // Skill columns 39 to 41 and 42 to 44 each give a
                                                // monster id, a lifetime in seconds (-1 kept as is,
                                                // others turned into frames) and a count.
                                                this.summonMinions(SkillState.getShort(effect.skillIndex, (byte)39), (short)-1, SkillState.getShort(effect.skillIndex, (byte)41));
                                            } else {
                                                this.summonMinions(SkillState.getShort(effect.skillIndex, (byte)39), (short)(SkillState.getShort(effect.skillIndex, (byte)40) * 1000 / GameCanvas.frameDelay), SkillState.getShort(effect.skillIndex, (byte)41));
                                            }
                                        }

                                        if(SkillState.getShort(effect.skillIndex, (byte)42) != 0 && SkillState.getByte(effect.skillIndex, (byte)43) != 0) {
                                            if(SkillState.getShort(effect.skillIndex, (byte)43) == -1) {
                                                this.summonMinions(SkillState.getShort(effect.skillIndex, (byte)42), (short)-1, SkillState.getShort(effect.skillIndex, (byte)44));
                                            } else {
                                                this.summonMinions(SkillState.getShort(effect.skillIndex, (byte)42), (short)(SkillState.getShort(effect.skillIndex, (byte)43) * 1000 / GameCanvas.frameDelay), SkillState.getShort(effect.skillIndex, (byte)44));
                                            }
                                        }
                                    } else if(action == 11 && SkillState.getShort(effect.skillIndex, (byte)37) != -1 && SkillState.getShort(effect.skillIndex, (byte)38) != -1) {
                                        // Pushback moves from spawnX rather than from the current
                                        // x and stores the result back, so repeated pushes
                                        // accumulate; it is clamped to 0 and the stage view width.
                                        short distance = SkillState.getShort(effect.skillIndex, (byte)37);
                                        short direction;
                                        if((direction = SkillState.getShort(effect.skillIndex, (byte)38)) == 1) {
                                            this.spawnX -= distance;
                                            if(this.spawnX <= 0) {
                                                this.spawnX = 0;
                                            }

                                            this.setX((int)this.spawnX);
                                        } else if(direction == 0) {
                                            this.spawnX += distance;
                                            if(this.spawnX >= GameScreen.stage.viewWidth) {
                                                this.spawnX = (short)GameScreen.stage.viewWidth;
                                            }

                                            this.setX((int)this.spawnX);
                                        }
                                    }
                                } else {
                                    for(int j = 0; j < GameScreen.stage.entities.size(); ++j) {
                                        Combatant other;
                                        // targetMode 4 hits only this unit, 3 any living unit, 2
                                        // living enemies, 5 living allies, 6 nobody, 7 only the
                                        // player; 1 and any other mode hit every unit, dead or
                                        // alive. Pickups, kind 11, team 10, category 23 and
                                        // inactive units are always skipped, and the test uses
                                        // each unit's feet.
                                        if((other = (Combatant)GameScreen.stage.entities.elementAt(j)).kind != 10 && other.team != 10
                                                && other.category != 23 && other.kind != 11 && other.active && (targetMode == 4 ? other == this
                                                : targetMode == 3 ? other.deathState == 0
                                                : targetMode == 2
                                                ? other.deathState == 0 && other.team != this.team && other.team != 10 && other.category != 23
                                                : targetMode == 5 ? other.deathState == 0 && other.team == this.team
                                                : targetMode != 6 && (targetMode == 1 || targetMode != 7 || other == GameScreen.player))
                                                && FontSettings.intersects(other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9, areaX, areaY, areaW, areaH)) {
                                            // targetCount caps the number of units hit per frame
                                            // action; 0 or less stops the scan.
                                            if(targetCount <= 0) {
                                                break;
                                            }

                                            --targetCount;
                                            if(action == 50) {
                                                if(GameData.skillTable[effect.skillIndex][17] != -1) {
                                                    other.spawnSummons((short)0, (byte)0, GameData.skillTable[effect.skillIndex][17], null, null);
                                                }
                                            } else if(action == 52) {
                                                // Knockdown chance for action 52 is column 18 of the
                                                // player's level data; a blinking target ends the
                                                // scan for this frame.
                                                short[] levelData = GameData.getFrameData(GameScreen.player.level, 0);
                                                int roll = Collision.random(100, false);
                                                if(other.stunTime > 0) {
                                                    break;
                                                }

                                                if(roll < levelData[18]) {
                                                    if(other.getX() > GameScreen.player.getX()) {
                                                        other.body.facing = 1;
                                                    } else {
                                                        other.body.facing = 0;
                                                    }

                                                    other.body.setAction((short)5, 0);
                                                }
                                            } else {
                                                if(GameData.skillTable[effect.skillIndex][19] != 0) {
                                                    if(this == GameScreen.player) {
                                                        ++ComboHud.comboCount;
                                                        GameScreen.onHit(other);
                                                    }

                                                    // Damage is rolled from this unit's range and stuns
                                                    // with the caster's element, but is credited to the
                                                    // caster.
                                                    other.takeDamage(this.calcDamage(other, GameData.skillTable[effect.skillIndex][19]), caster.element, caster);
                                                }

                                                // Skills aimed at enemies (column 25 equal to 2)
                                                // never heal; column 27 heals a flat amount, column
                                                // 28 a percent.
                                                if(SkillState.getShort(effect.skillIndex, (byte)27) != -1 && SkillState.getShort(effect.skillIndex, (byte)25) != 2) {
                                                    short heal = SkillState.getShort(effect.skillIndex, (byte)27);
                                                    other.hp += heal;
                                                    if(other.hp > other.maxHp) {
                                                        other.hp = other.maxHp;
                                                    }
                                                }

                                                if(SkillState.getShort(effect.skillIndex, (byte)28) != -1 && SkillState.getShort(effect.skillIndex, (byte)25) != 2) {
                                                    other.healByPercent(SkillState.getShort(effect.skillIndex, (byte)28));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if(effect != null) {
                    effect.update();
                }
            }

        }
    }

    /**
     * Ids 1000 to 1999 and 3000 and up are drawn in the front pass, ids below 1000 and 2000 to
     * 2999 in the other pass. Ids of 3000 and up, and of 2000 to 2999, are positioned here
     * relative to the owner's screen position, by anchor.
     */
    private void drawEffects(Graphics g, Vector list, boolean front, int x, int y, boolean own) {
        if(list != null) {
            for(int i = 0; i < list.size(); ++i) {
                ScriptParser effect;
                if((effect = (ScriptParser)list.elementAt(i)) != null) {
                    if(front) {
                        if(effect.effectId >= 1000 && effect.effectId < 2000 || effect.effectId >= 3000) {
                            if(effect.effectId >= 3000) {
                                int drawX = 0;
                                int drawY = 0;
                                // An effect that does not follow its owner gets only the camera
                                // offset, so it stays where it was placed in the world.
                                if(effect.followOwner == 0) {
                                    drawX = 0 - MapRenderer.cameraX;
                                    drawY = 0 - MapRenderer.cameraY;
                                } else if(effect.anchor == 0) {
                                    drawX = x + this.body.getWidth() / 2;
                                    drawY = y + this.body.getHeight();
                                } else if(effect.anchor == 1) {
                                    drawX = x + (this.body.getWidth() - effect.getWidth()) / 2;
                                    drawY = y - effect.getHeight();
                                } else if(effect.anchor == 2) {
                                    drawX = x + this.body.getWidth() / 2;
                                    drawY = y + effect.getHeight() + this.body.getHeight();
                                } else if(effect.anchor == 3) {
                                    drawX = x - this.body.getWidth();
                                    drawY = y + this.body.getHeight();
                                } else if(effect.anchor == 4) {
                                    drawX = x + this.body.getWidth() / 2;
                                    drawY = y + this.body.getHeight();
                                }

                                effect.setPosition(drawX, drawY);
                            }

                            effect.draw(g);
                        }
                    } else {
                        if(effect.effectId < 1000) {
                            effect.draw(g);
                        }

                        if(effect.effectId >= 2000 && effect.effectId < 3000) {
                            int drawX = 0;
                            int drawY = 0;
                            if(effect.followOwner == 0) {
                                drawX = 0 - MapRenderer.cameraX;
                                drawY = 0 - MapRenderer.cameraY;
                            } else if(effect.anchor == 0) {
                                drawX = x + this.body.getWidth() / 2;
                                drawY = y + this.body.getHeight();
                            } else if(effect.anchor == 1) {
                                drawX = x + (this.body.getWidth() - effect.getWidth()) / 2;
                                drawY = y - effect.getHeight();
                            } else if(effect.anchor == 2) {
                                drawX = x + this.body.getWidth() / 2;
                                drawY = y + effect.getHeight() + this.body.getHeight();
                            }

                            effect.setPosition(drawX, drawY);
                            effect.draw(g);
                        }
                    }
                }
            }

        }
    }

    private void drawLayer(Graphics g, boolean front, int x, int y) {
        if(this.effects != null && !this.effects.isEmpty()) {
            this.drawEffects(g, this.effects, front, x, y, true);
        }

        // Buff visuals are hidden as soon as the unit starts dying, while its own effects keep
        // drawing.
        if(this.activeBuffs != null && this.deathState == 0) {
            if(this.activeBuffs != null) {
                for(int i = 0; i < this.activeBuffs.size(); ++i) {
                    FrameInfo buff;
                    if((buff = (FrameInfo)this.activeBuffs.elementAt(i)).effects != null) {
                        this.drawEffects(g, buff.effects, front, x, y, false);
                    }
                }
            }
        }

    }

    /**
     * Uses moveStep as the step size. handleCommand counts any positive result as blocked, and 2 also
     * feeds idleStreak.
     */
    private int queryAction(int direction) {
        return GameScreen.stage.checkBlocked(this, this.moveStep, direction);
    }

    /**
     * A positive monsterId creates count minions around this unit; a negative one expands
     * summonGroups row |monsterId| - 1 into (id, amount, lifetime) triples and recurses. A
     * positive id with count 0 or less does nothing.
     */
    public final void summonMinions(short monsterId, short group, short count) {
        if(monsterId > 0 && count > 0) {
            int centerX = this.getX() + this.getWidth() / 2;
            int centerY = this.getY() + this.getHeight() / 2;
            short[][] positions = new short[count][2];

            // minions are placed on a ring of eight slots around the summoner
            for(int i = 0; i < positions.length; ++i) {
                short slot;
                // Slot i % 8 goes clockwise from the top left, 25 px from the centre. With centre
                // (100, 80): slots 0 to 2 are (75, 55), (100, 55), (125, 55), slots 3 and 4 (125,
                // 80), (125, 105), slot 5 (100, 105), and slots 6 and 7 (75, 80), (75, 105). A
                // ninth minion reuses slot 0.
                if((slot = (short)(i % 8)) != 0 && slot != 1 && slot != 2) {
                    if(slot != 3 && slot != 4) {
                        if(slot == 5) {
                            positions[i][0] = (short)centerX;
                            positions[i][1] = (short)(centerY + 25);
                        } else if(slot == 6 || slot == 7) {
                            positions[i][0] = (short)(centerX - 25);
                            positions[i][1] = (short)(centerY + (slot - 6) * 25);
                        }
                    } else {
                        positions[i][0] = (short)(centerX + 25);
                        positions[i][1] = (short)(centerY + (slot - 3) * 25);
                    }
                } else {
                    positions[i][1] = (short)(centerY - 25);
                    positions[i][0] = (short)(centerX + (slot - 1) * 25);
                }
            }

            for(int i = 0; i < count; ++i) {
                Combatant minion;
                (minion = new Combatant()).lifeTicks = group;
                minion.aimMode = 0;
                minion.mapId = GameScreen.stage.mapId;
                // nextInt() % 20 can be negative, so the starting counter ranges from -9 to 29.
                minion.idleCounter = (byte)(FontSettings.random.nextInt() % 20 + 10);
                minion.frameStates = createFrameStates();
                minion.id = monsterId;
                minion.unitId = monsterId;
                minion.templateId = (short)(minion.id % 6000);
                minion.kind = 3;
                minion.resetStats();
                minion.createSprite();
                // templateId and stats come from the raw id first. The offset added afterwards
                // gives each minion a distinct id.
                minion.id += (i + 1000) * 20000;
                minion.spawnX = positions[i][0];
                minion.spawnY = positions[i][1];
                minion.setX((int)minion.spawnX);
                // Minions are placed with their top-left at the slot point; the spawn effect 2029
                // plays at their feet.
                minion.setY(minion.spawnY);
                ((GameScreen)GameCanvas.getInstance().scene).spawnEffect(2029, minion.getX() + minion.getWidth() / 2, minion.getY() + minion.getHeight(), this.body.facing);
                GameScreen.stage.entities.addElement(minion);
            }

            return;
        }

        if(monsterId < 0) {
            int entries = GameData.summonGroups[Math.abs(monsterId) - 1].length / 3;

            for(int i = 0; i < entries; ++i) {
                short id = GameData.summonGroups[Math.abs(monsterId) - 1][i * 3];
                short amount = GameData.summonGroups[Math.abs(monsterId) - 1][1 + i * 3];
                this.summonMinions(id, GameData.summonGroups[Math.abs(monsterId) - 1][2 + i * 3], amount);
            }
        }
    }

    /**
     * 100 / percent is integer division, so the heal snaps to maxHp over a whole number: maxHp 300
     * with percent 30 gives 300 / 3 = 100.
     */
    private void healByPercent(int percent) {
        int amount = this.maxHp / (100 / percent);
        this.hp += amount;
        if(this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

    }

    /**
     * Only category 2 items (attribute 1) act. Type 1 checks cooldown, hp and mp costs (here hp
     * equal to the cost passes) and a material requirement, then queues the item as the pending
     * cast for draw to fire after castTime. Type 2 shows a prompt dialog for items 7 to 10 and a
     * message for the rest.
     */
    public static void useItem(ActiveBuff item) {
        if(ActiveBuff.getAttr((short)item.id, 1) == 2) {
            if(ActiveBuff.getAttr((short)item.id, 2) == 1) {
                if(item.cooldown > 0) {
                    return;
                }

                if(GameScreen.player.hp < item.hpCost * GameScreen.player.maxHp / 100) {
                    return;
                }

                if(GameScreen.player.mp < item.mpCost * GameScreen.player.maxMp / 100) {
                    return;
                }

                if(ActiveBuff.getAttr((short)item.id, 10) != -1) {
                    short requiredId = ActiveBuff.getAttr((short)item.id, 10);
                    boolean found = false;

                    for(int i = 0; i < GameData.itemBag[0].size(); ++i) {
                        if(((ActiveBuff)GameData.itemBag[0].elementAt(i)).id == requiredId) {
                            found = true;
                            break;
                        }
                    }

                    if(!found) {
                        return;
                    }

                    ActiveBuff material = GameData.findBagItem(requiredId);
                    // The material count must exceed attribute 11; that many are then taken from
                    // the stack.
                    if(material.count <= ActiveBuff.getAttr((short)item.id, 11)) {
                        return;
                    }

                    short requiredCount = ActiveBuff.getAttr((short)item.id, 11);

                    for(int i = 0; i < requiredCount; ++i) {
                        --material.count;
                    }
                }

                if(ActiveBuff.getAttr((short)item.id, 8) != -1) {
                    pendingItem = item;
                    pendingUseTimer = item.castTime;
                    pendingUser = GameScreen.player;
                    return;
                }
            } else if(ActiveBuff.getAttr((short)item.id, 2) == 2) {
                if(item.id == 7 || item.id == 8 || item.id == 9 || item.id == 10) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(TextBox.TAG_COLOR);
                    buffer.append('"');
                    buffer.append("该道具为强化石,可以对法宝进行强化,是否进入强化界面?");
                    GameCanvas.getInstance().scene.layer.clearElements();
                    GameCanvas.getInstance().scene.layer.pushDialog(new String[]{GameData.getInfoText(140), GameData.getInfoText(141)}, buffer.toString(), new short[]{1106, 0});
                    return;
                }

                BaseScene.showDefaultMessage(GameData.getInfoText(157));
            }
        }

    }

    /**
     * Pays hp and mp costs as percentages of max: hp must stay strictly above its cost, mp may
     * reach 0. maxHp 200 with hpCost 10 needs more than 20 and takes 20. With fromBag != 0, a
     * used-up item leaves the bag and the quick slots.
     */
    private void consumeItem(ActiveBuff item, byte fromBag) {
        short effectId = ActiveBuff.getAttr((short)item.id, 27);
        short effectValue = ActiveBuff.getAttr((short)item.id, 29);
        short effectTarget = ActiveBuff.getAttr((short)item.id, 28);
        if(GameScreen.player.hp > item.hpCost * GameScreen.player.maxHp / 100 && GameScreen.player.mp >= item.mpCost * GameScreen.player.maxMp / 100) {
            GameScreen.player.hp -= item.hpCost * GameScreen.player.maxHp / 100;
            if(GameScreen.player.mp >= item.mpCost * GameScreen.player.maxMp / 100) {
                GameScreen.player.mp -= item.mpCost * GameScreen.player.maxMp / 100;
                // Attributes 32 and 33 summon minions for the player with lifetime value 100.
                if(ActiveBuff.getAttr((short)item.id, 32) != -1 && ActiveBuff.getAttr((short)item.id, 33) != 0) {
                    short minionId = ActiveBuff.getAttr((short)item.id, 32);
                    short minionCount = ActiveBuff.getAttr((short)item.id, 33);
                    GameScreen.player.summonMinions(minionId, (short)100, minionCount);
                }

                if(ActiveBuff.getAttr((short)item.id, 21) != -1) {
                    // Only effect type 4 does anything: attribute 23 heals a percent of hp,
                    // attribute 24 restores mp with the same integer rule as healByPercent, and
                    // attributes 27 to 29 trigger an area effect around the player.
                    switch(ActiveBuff.getAttr((short)item.id, 21)) {
                        case 4:
                            if(ActiveBuff.getAttr((short)item.id, 23) != 0) {
                                GameScreen.player.healByPercent(ActiveBuff.getAttr((short)item.id, 23));
                            }

                            if(ActiveBuff.getAttr((short)item.id, 24) != 0) {
                                Combatant user = GameScreen.player;
                                short percent = ActiveBuff.getAttr((short)item.id, 24);
                                int amount = user.maxMp / (100 / percent);
                                user.mp += amount;
                                if(user.mp > user.maxMp) {
                                    user.mp = user.maxMp;
                                }
                            }

                            if(effectId != -1 && effectValue != -1 && effectTarget != -1) {
                                GameScreen.applyAreaEffect(GameScreen.player, GameScreen.player, effectId, effectTarget, effectValue);
                            }
                            break;
                        default:
                            break;
                    }
                }

                --item.count;
                item.cooldown = item.cooldownMax;
                short auraType;
                if((auraType = ActiveBuff.getAttr((short)item.id, 41)) > 0) {
                    addAura(auraType);
                }

                short dialogId;
                if((dialogId = ActiveBuff.getAttr((short)item.id, 42)) > 0) {
                    // Before the item's dialog (attribute 42) is queued, the player is stopped.
                    this.stand();
                    ((GameScreen)GameCanvas.getInstance().scene).queueEvents(new short[]{0, dialogId});
                }

                if(item.count <= 0 && fromBag != 0) {
                    // Both quick slots are cleared if they held the used-up item.
                    if(GameData.activeBuffs[0] != null && item.id == GameData.activeBuffs[0].id) {
                        GameData.activeBuffs[0] = null;
                    }

                    if(GameData.activeBuffs[1] != null && item.id == GameData.activeBuffs[1].id) {
                        GameData.activeBuffs[1] = null;
                    }

                    GameData.itemBag[0].removeElement(item);
                }

            }
        }
    }

    /**
     * Static, and always adds to the player's list whoever calls it; draw on the player shows and
     * expires the aura.
     */
    public static void addAura(short type) {
        if(GameScreen.player.auras == null) {
            GameScreen.player.auras = new Vector();
        }

        AuraEffect aura = new AuraEffect();
        aura.type = type;
        aura.finished = 0;
        GameScreen.player.auras.addElement(aura);
    }
}

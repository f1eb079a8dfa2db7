/*
 * Keeps a bottom-to-top stack of screens, plus a separate dialog slot, and decides which of them
 * paints, receives keys and feeds the command bar. push and insertElement add screens and paint
 * removes finished ones while drawing, with the topmost screen setting the layout's soft-key
 * commands. handleKey offers a key first to the focused widget, then as a soft-key command to
 * commandHandler, then to the topmost screen. The static methods apply skill effects by reading
 * the rows of a table chosen by a combatant's category, checking each row's trigger and chance,
 * and queueing actions on combatants.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.lanmera.BaseScene;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

public class ScreenStack {
    /**
     * Index 0 is the bottom screen and the last index is the top, which gets the keys and drives
     * the command bar; changes to it are made under a lock on the Vector.
     */
    public Vector elements;
    public Layout layout;
    public UiBase commandHandler;
    private LoadingScreen loadingScreen;
    public TabScreen overlay;
    public BaseScene scene;
    private Vector queue;
    private Vector pending;
    /**
     * Held outside elements, so it never counts toward isEmpty or key routing; paint draws it
     * above every stacked screen.
     */
    private DialogPanel dialog;
    private MessageScreen messageScreen;
    /**
     * Offered each key before anything else while it is visible.
     */
    public TimedPrompt focusedWidget;

    /**
     * gameMode picks the command handler. Layout is built last, after the command handler it may rely
     * on is in place.
     */
    public ScreenStack(LoadingScreen loadingScreen, boolean gameMode, BaseScene scene) {
        this.elements = null;
        this.layout = null;
        this.commandHandler = null;
        this.loadingScreen = null;
        this.overlay = null;
        this.scene = null;
        this.queue = null;
        this.pending = null;
        this.dialog = null;
        this.messageScreen = null;
        this.focusedWidget = null;
        this.elements = new Vector();
        this.scene = scene;
        if (gameMode) {
            this.commandHandler = new GameHandler(this);
        } else {
            this.commandHandler = new ShopCommandHandler(this);
        }

        this.layout = new Layout(this);
    }

    /**
     * Leaves every field null, including elements and layout, so they must be assigned before
     * paint, push or handleKey run.
     */
    public ScreenStack() {
    }

    /**
     * Returns false whenever the display shows something other than a Canvas; otherwise it is true
     * for an empty stack or one holding a single element while the focused widget is active and
     * visible.
     */
    public final boolean isInteractive() {
        if (!(Collision.display.getCurrent() instanceof Canvas)) {
            return false;
        } else if (this.elements.size() == 0) {
            return true;
        } else if (hasOnlyFocusedWidget()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasOnlyFocusedWidget() {
        // Checks only the count and the widget's flags, not that the lone element is the widget
        // itself.
        if (this.elements.size() == 1 && this.focusedWidget != null && this.focusedWidget.active && this.focusedWidget.visible) {
            return true;
        } else {
            return false;
        }
    }

    public final void pushDialog(String[] labels, String title, short[] data) {
        DialogPanel panel = new DialogPanel(title, labels, data);
        this.push(panel);
    }

    public final void paint(Graphics g, boolean showHint) {
        if (this.elements.size() > 0) {
            // In phase 1, with other screens stacked, a full-layout box is drawn first as a
            // backdrop beneath every screen.
            if (MyMIDlet.phase == 1 && !this.isInteractive()) {
                Draw.drawBox(g, (short) 18, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
            }

            int position = 0;

            for (BaseScreen current; position < this.elements.size(); ++position) {
                current = (BaseScreen) this.elements.elementAt(position);
                // Only the top nine screens are painted; deeper ones lie hidden beneath them.
                if (position > this.elements.size() - 10) {
                    // With 12 screens, only indices 3 to 11 pass the test above; indices 0 to 2
                    // are skipped but still checked for removal below.
                    if (current != null) {
                        current.paint(g);
                        // The topmost screen also drives the command bar
                        if (position == this.elements.size() - 1) {
                            this.layout.setCommands(current.transitionType, current.transitionFrames);
                            this.layout.paintBar(g);
                            this.layout.paintLabels(g);
                        }
                    }
                }

                // Removing shifts later screens down one place, so position is stepped back to
                // stop the next screen being skipped.
                if (current.finished) {
                    this.removeElement(current);
                    --position;
                }

                current.needsRepaint = false;
            }
        }

        // Once the stack empties, the command bar goes back to (1, 16), and only when it differs,
        // so it is not re-set every frame.
        if (this.elements.size() == 0 && (this.layout.commands[0] != 1 || this.layout.commands[1] != 16)) {
            this.layout.setCommands((byte) 1, (byte) 16);
        }

        if (this.dialog != null) {
            this.dialog.paint(g);
            this.dialog.needsRepaint = false;
            if (this.dialog.finished) {
                this.dialog = null;
            }
        }

        // The layout's hint box is painted last, on top of screens and dialog.
        if (showHint) {
            this.layout.paint(g);
        }

    }

    /**
     * Builds the panel from message with fixed arguments 7012 and 0; push then stores it in the
     * dialog slot or the stack depending on its screenId.
     */
    public final void pushNotice(short id, String message) {
        DialogPanel panel = new DialogPanel(message, (short) 7012, (byte) 0);
        this.push(panel);
    }

    /**
     * Null is ignored; the lock keeps this removal from overlapping insertions and pops done under
     * the same lock.
     */
    private void removeElement(BaseScreen element) {
        if (element != null) {
            synchronized (this.elements) {
                this.elements.removeElement(element);
            }
        }

    }

    /**
     * Each insert first drops the topmost screen of type 7011, even when the new screen is of that
     * type, so pushing a 7011 replaces the previous one.
     */
    public final void insertElement(BaseScreen element) {
        int insertAt = 0;
        BaseScreen existing;
        element.screens = this;
        if ((existing = this.findElement((short) 7011)) != null) {
            this.removeElement(existing);
        }

        synchronized (this.elements) {
            // Type 9037 goes below the topmost type 9034 screen
            if (!this.elements.isEmpty() && element.screenId == 9037 && (insertAt = this.findIndexOfType((short) 9034)) != -99) {
                this.elements.insertElementAt(element, insertAt);
            } else {
                this.elements.addElement(element);
            }

        }
    }

    // Always looks for type 9034, whatever type is passed
    private int findIndexOfType(short type) {
        // Scans from the top down, so the highest matching index is returned.
        synchronized (this.elements) {
            for (int i = this.elements.size() - 1; i >= 0; --i) {
                BaseScreen element;
                if ((element = (BaseScreen) this.elements.elementAt(i)) != null && element.screenId == (short) 9034) {
                    return i;
                }
            }

            return -99;
        }
    }

    /**
     * layout runs before the screen is stored. This method locks the stack object, while
     * insertElement separately locks elements.
     */
    public final synchronized void push(BaseScreen screen) {
        screen.layout();
        // A 7020 screen replaces whatever dialog is held and never enters elements.
        if (screen.screenId == 7020) {
            this.dialog = (DialogPanel) screen;
        } else {
            this.insertElement(screen);
        }

    }

    /**
     * Removes from the end under one lock; the dialog slot and overlay field are not touched.
     */
    public final void clearElements() {
        synchronized (this.elements) {
            for (int i = this.elements.size() - 1; i >= 0; --i) {
                this.elements.removeElementAt(i);
            }

        }
    }

    /**
     * Does nothing on an empty stack.
     */
    public final void popElement() {
        synchronized (this.elements) {
            if (this.elements.size() > 0) {
                this.elements.removeElementAt(this.elements.size() - 1);
            }

        }
    }

    /**
     * True when no screen is stacked (the separate dialog slot does not count).
     */
    public final boolean isEmpty() {
        return this.elements.isEmpty();
    }

    /**
     * Scans from the top down, returning the topmost match, or null for a null Vector or no match.
     */
    private static BaseScreen findElementOfType(short type, Vector elements) {
        if (elements == null) {
            return null;
        } else {
            if (elements.size() > 0) {
                for (int i = elements.size() - 1; i >= 0; --i) {
                    BaseScreen element;
                    if ((element = (BaseScreen) elements.elementAt(i)) != null && element.screenId == type) {
                        return element;
                    }
                }
            }

            return null;
        }
    }

    public final BaseScreen findElement(short type) {
        // The scan takes no lock on elements; any exception it throws is printed and reported as
        // no match.
        try {
            return findElementOfType(type, this.elements);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true when the key was consumed, except that a soft key on an empty stack is still
     * dispatched but returns false.
     */
    public final boolean handleKey(int keyCode) {
        if (this.focusedWidget != null && this.focusedWidget.visible && this.focusedWidget.handleKey(KeyCodes.toAction(keyCode), keyCode)) {
            return true;
        } else {
            byte key;
            if ((key = KeyCodes.toSoftKey(keyCode)) != -1) {
                // Falls back to a plain UiBase when no handler was set.
                if (this.commandHandler == null) {
                    this.commandHandler = new UiBase(this);
                }

                this.layout.selected = key;
                if (this.elements.isEmpty()) {
                    // The second argument is true only for soft key 0; the command comes from the
                    // layout slot matching the key.
                    this.commandHandler.dispatch(this.layout.commands[key], key == 0, null);
                    return false;
                } else {
                    this.commandHandler.dispatch(this.layout.commands[key], key == 0, (BaseScreen) this.elements.elementAt(this.elements.size() - 1));
                    return true;
                }
            } else {
                if (this.elements.size() > 0) {
                    BaseScreen element;
                    // If the top is the focused widget and something lies beneath, the key goes to
                    // the screen under it, because the widget already had its turn.
                    if ((element = (BaseScreen) this.elements.elementAt(this.elements.size() - 1)) == this.focusedWidget && this.elements.size() > 1) {
                        element = (BaseScreen) this.elements.elementAt(this.elements.size() - 2);
                    }

                    // Alone on the stack, the focused widget has already had the key above.
                    if (element == this.focusedWidget && element.visible) {
                        return false;
                    }

                    return element.handleKey(KeyCodes.toAction(keyCode), keyCode);
                }

                // Shortcuts are reached only with an empty stack, since any stacked screen returns
                // above.
                if ((key = KeyCodes.toShortcut(keyCode)) >= 0) {
                    this.layout.activate(key);
                }

                return false;
            }
        }
    }

    /**
     * Sends direction through the command handler as if soft key 0 were pressed, aimed at the top
     * screen or at null on an empty stack.
     */
    public final void startTransition(byte direction, boolean animate) {
        if (this.commandHandler == null) {
            this.commandHandler = new UiBase(this);
        }

        if (this.elements.isEmpty()) {
            this.commandHandler.dispatch(direction, true, null);
        } else {
            this.commandHandler.dispatch(direction, true, (BaseScreen) this.elements.elementAt(this.elements.size() - 1));
        }

    }

    /**
     * The TabScreen is built once and reused. The stack and layout are set only on first creation,
     * while tab state is reset on every call.
     */
    public final void showOverlay(int regionIndex) {
        if (this.overlay == null) {
            this.overlay = new TabScreen();
            this.overlay.screens = this;
            this.overlay.layout();
        }

        this.overlay.selectedTab = (byte) regionIndex;
        this.overlay.slideFrames = 5;
        // Tab index 2 is the only one whose scroll and selection are reset here.
        if (this.overlay.selectedTab == 2) {
            this.overlay.thirdTab.scrollOffset = 0;
            this.overlay.thirdTab.selectedIndex = 0;
        }

        this.overlay.layoutTabs();
        this.overlay.secondTab.reset();
        this.overlay.fourthTab.reset();
        this.overlay.fifthTab.reset();
        this.insertElement(this.overlay);
    }

    /**
     * Rows come from SceneRegistry.entries at category-1; category 0 or 23, or one above the table
     * size, does nothing. Each row's [0] is a trigger code, and triggerType picks which codes are
     * checked before resolveActions runs.
     */
    public static void applySkillEffects(Combatant target, byte triggerType, int hpValue) {
        if (target == null) {
            return;
        } else if (SceneRegistry.entries.size() < target.category) {
            return;
        } else if (target.category == 0) {
            return;
        } else if (target.category == 23) {
            return;
        } else {
            short[][] skillEffects;
            if ((skillEffects = (short[][]) SceneRegistry.entries.elementAt(target.category - 1)) == null) {
                return;
            } else {
                if (triggerType == 1) {
                    for (int i = 0; i < skillEffects.length; ++i) {
                        if (skillEffects[i][0] == 5) {
                            // maxHp 300 with [1] = 30 gives 90, so hp 89 fires the row.
                            if (target.hp < target.maxHp * skillEffects[i][1] / 100) {
                                applySkillEffect(target, i);
                            }
                        } else if (skillEffects[i][0] == 7) {
                            if (target.mp < target.maxMp * skillEffects[i][1] / 100) {
                                applySkillEffect(target, i);
                            }
                        } else if (skillEffects[i][0] == 8) {
                            int n = GameScreen.stage.entities.size();

                            // Every wounded, living, active combatant on the target's map applies
                            // the row to target once, so three wounded allies mean three
                            // applications.
                            for (int j = 0; j < n; ++j) {
                                Combatant member;
                                if ((member = (Combatant) GameScreen.stage.entities.elementAt(j)).active && member.hp < member.maxHp * skillEffects[i][1] / 100 && member.deathState == 0 && member.mapId == target.mapId) {
                                    applySkillEffect(target, i);
                                }
                            }
                        }
                    }
                } else if (triggerType == 2) {
                    for (int i = 0; i < skillEffects.length; ++i) {
                        if (skillEffects[i][0] == 1) {
                            applySkillEffect(target, i);
                        }
                    }
                } else if (triggerType == 3) {
                    for (int i = 0; i < skillEffects.length; ++i) {
                        if (skillEffects[i][0] == 10) {
                            // maxHp 200 with [1] = 10 gives 20.
                            if (hpValue > target.maxHp * skillEffects[i][1] / 100) {
                                applySkillEffect(target, i);
                            }
                        } else if (skillEffects[i][0] == 9) {
                            // Unlike code 10, this compares hpValue with [1] as an absolute
                            // amount, not a percentage.
                            if (hpValue > skillEffects[i][1]) {
                                applySkillEffect(target, i);
                            }
                        } else if (skillEffects[i][0] == 4) {
                            if (target.hp <= target.maxHp * skillEffects[i][1] / 100) {
                                boolean found = false;
                                // Threshold values already in skillData[0] mark this row as
                                // spent, so it fires once per value. The append below needs
                                // skillData to be non-null.
                                if (target.skillData != null) {
                                    for (int j = 0; j < target.skillData[0].length; ++j) {
                                        if (skillEffects[i][1] == target.skillData[0][j]) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                if (!found) {
                                    target.skillData[0] = FontSettings.append(target.skillData[0], skillEffects[i][1]);
                                    applySkillEffect(target, i);
                                }
                            }
                        } else if (skillEffects[i][0] == 6) {
                            // maxMp 80 with [1] = 50 gives 40.
                            if (target.mp < target.maxMp * skillEffects[i][1] / 100) {
                                boolean found = false;
                                // Same once-per-threshold rule as code 4, but kept in
                                // skillData[1].
                                if (target.skillData != null) {
                                    for (int j = 0; j < target.skillData[1].length; ++j) {
                                        if (skillEffects[i][1] == target.skillData[1][j]) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                if (!found) {
                                    target.skillData[1] = FontSettings.append(target.skillData[1], skillEffects[i][1]);
                                    applySkillEffect(target, i);
                                }
                            }
                        } else if (skillEffects[i][0] == 2) {
                            // Code 2 fires on every type-3 trigger with no condition.
                            applySkillEffect(target, i);
                        }
                    }
                } else if (triggerType == 4) {
                    for (int i = 0; i < skillEffects.length; ++i) {
                        if (skillEffects[i][0] == 3) {
                            applySkillEffect(target, i);
                        }
                    }
                } else if (triggerType == 5) {
                    for (int i = 0; i < skillEffects.length; ++i) {
                        // For type 5, hpValue acts as an event selector for codes 12 to 14, which
                        // fire only when it equals the code; code 12 also needs the player's
                        // deathState to be 1.
                        if (skillEffects[i][0] == 11) {
                            int n = GameScreen.stage.entities.size();

                            for (int j = 0; j < n; ++j) {
                                Combatant other;
                                // Applies to every other active combatant whose mapId differs
                                // from target's, not to target.
                                if ((other = (Combatant) GameScreen.stage.entities.elementAt(j)).active && target.mapId != other.mapId) {
                                    applySkillEffect(other, i);
                                }
                            }
                        } else if (skillEffects[i][0] == 12 && hpValue == 12) {
                            if (GameScreen.player.deathState == 1) {
                                applySkillEffect(target, i);
                            }
                        } else if (skillEffects[i][0] == 13 && hpValue == 13) {
                            applySkillEffect(target, i);
                        } else if (skillEffects[i][0] == 14 && hpValue == 14) {
                            applySkillEffect(target, i);
                        }
                    }
                } else if (triggerType == 6) {
                    for (int i = 0; i < skillEffects.length; ++i) {
                        if (skillEffects[i][0] == 15) {
                            applySkillEffect(target, i);
                        }
                    }
                }

                // Runs for every type, even when no row matched.
                target.resolveActions();
            }
        }
    }

    /**
     * Column [2] picks the gate and [4] is the chance that Collision.random(100) must beat. Cases
     * 3 to 6 also test hp or mp as a percentage of the maximum: for case 3, maxHp 200 and [3] = 25
     * need hp below 50. Any other [2] does nothing.
     */
    public static void applySkillEffect(Combatant target, int effectIndex) {
        short[][] skillEffects;
        switch ((skillEffects = (short[][]) SceneRegistry.entries.elementAt(target.category - 1))[effectIndex][2]) {
            case 1:
                if (Collision.random(100, false) < skillEffects[effectIndex][4]) {
                    applyEffectTargets(skillEffects, effectIndex, target);
                }

                return;
            // Gated the same way as case 1.
            case 2:
                int roll = Collision.random(100, false);
                if (roll < skillEffects[effectIndex][4]) {
                    applyEffectTargets(skillEffects, effectIndex, target);
                }

                return;
            case 3:
                if (target.hp < target.maxHp * skillEffects[effectIndex][3] / 100 && Collision.random(100, false) < skillEffects[effectIndex][4]) {
                    applyEffectTargets(skillEffects, effectIndex, target);
                }

                return;
            case 4:
                if (target.hp > target.maxHp * skillEffects[effectIndex][1] / 100 && Collision.random(100, false) < skillEffects[effectIndex][4]) {
                    applyEffectTargets(skillEffects, effectIndex, target);
                }

                return;
            case 5:
                // Here [5] is a percentage, yet applyEffectTargets also copies [5] and [6] into
                // most queued actions.
                if (target.mp < target.maxMp * skillEffects[effectIndex][5] / 100 && Collision.random(100, false) < skillEffects[effectIndex][4]) {
                    applyEffectTargets(skillEffects, effectIndex, target);
                }

                return;
            case 6:
                if (target.mp > target.maxMp * skillEffects[effectIndex][1] / 100 && Collision.random(100, false) < skillEffects[effectIndex][4]) {
                    applyEffectTargets(skillEffects, effectIndex, target);
                }

                return;
            default:
        }
    }

    // Entries from index 7 on are (kind, value) pairs
    public static void applyEffectTargets(short[][] skillEffects, int effectIndex, Combatant target) {
        int pairCount = 0;
        // A row of length 11 gives two pairs at 7-8 and 9-10; length 12 also gives two, so [11] is
        // ignored.
        pairCount = (skillEffects[effectIndex].length - 7) / 2;

        for (int i = 0; i < pairCount; ++i) {
            // A pair with -1 in either slot is skipped.
            if (skillEffects[effectIndex][7 + i * 2] != -1 && skillEffects[effectIndex][8 + i * 2] != -1) {
                if (skillEffects[effectIndex][7 + i * 2] == 1) {
                    // When the next pair is valid too, its value becomes the fifth element and i
                    // is stepped past it, so both pairs yield one action.
                    if (i + 1 < pairCount && skillEffects[effectIndex][7 + 2 * (i + 1)] != -1 && skillEffects[effectIndex][8 + 2 * (i + 1)] != -1) {
                        target.queueAction(new int[]{skillEffects[effectIndex][7 + i * 2], skillEffects[effectIndex][8 + i * 2], skillEffects[effectIndex][5], skillEffects[effectIndex][6], skillEffects[effectIndex][8 + 2 * (i + 1)]});
                        ++i;
                    } else {
                        target.queueAction(new int[]{skillEffects[effectIndex][7 + i * 2], skillEffects[effectIndex][8 + i * 2], skillEffects[effectIndex][5], skillEffects[effectIndex][6]});
                    }
                } else if (skillEffects[effectIndex][7 + i * 2] == 5) {
                    // Only a row of length 10 has three trailing entries, giving one pair whose
                    // queued action takes [9] as its third value.
                    if (skillEffects[effectIndex].length - 7 == 3) {
                        target.queueAction(new int[]{skillEffects[effectIndex][7 + i * 2], skillEffects[effectIndex][8 + i * 2], skillEffects[effectIndex][9 + i * 2]});
                    } else {
                        target.queueAction(new int[]{skillEffects[effectIndex][7 + i * 2], skillEffects[effectIndex][8 + i * 2]});
                    }
                } else {
                    target.queueAction(new int[]{skillEffects[effectIndex][7 + i * 2], skillEffects[effectIndex][8 + i * 2], skillEffects[effectIndex][5], skillEffects[effectIndex][6]});
                }
            }
        }

    }
}

/*
 * Plays ScriptParser animations tick by tick on bare units and checks frame timing, loops, the end
 * of one-shot actions, combo windows, effect lifetimes and left-facing painting. The emulator
 * starts and the resources load once before any test. unit builds a Combatant from a template,
 * whose body parser the tests drive through tick, which calls update n times. Each test then reads
 * the parser's frame, state or alive, or the unit's frameStates and effects, after a counted
 * number of ticks.
 */
package com.lanmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Combatant;
import unnamed.GameData;
import unnamed.Palette;
import unnamed.ScriptParser;

/** Rules of the .wml player: frame timing, loops, ends, combo steps, effects, mirroring. */
public class ScriptParserTest {
    /**
     * Templates and scripts come from the loaded resources, so createSprite and getScript need
     * this to have run first.
     */
    @BeforeClass
    public static void load() {
        Emu.start("com.lanmera.MyMIDlet");
        GameData.loadAllResources();
    }

    /**
     * The Combatant is never placed on a map; createSprite alone gives it the body parser the
     * tests tick.
     */
    static Combatant unit(int template) {
        Combatant c = new Combatant();
        c.templateId = (short) template;
        c.createSprite();
        return c;
    }

    static void tick(ScriptParser p, int n) {
        for (int i = 0; i < n; i++) {
            p.update();
        }
    }

    @Test
    public void framesHoldTheirTicksAndLoopingActionsRepeat() {
        ScriptParser body = unit(0).body;
        int[] seen = new int[9];
        for (int i = 0; i < seen.length; i++) {
            body.update();
            seen[i] = body.frame;
        }
        // idle: frame 36 for 4 ticks, 37 for 4, then again
        assertEquals("[0, 0, 0, 0, 1, 1, 1, 1, 0]", java.util.Arrays.toString(seen));
        // After setAction(0, 2), the frame stays 0 for six ticks and turns to 1 on the seventh.
        body.setAction(0, 2);
        tick(body, 6);
        assertEquals(0, body.frame);
        tick(body, 1);
        assertEquals(1, body.frame);
    }

    @Test
    public void endsOfOnceActionsGoThroughTheUnit() {
        Combatant slime = unit(1);
        // Action 4 on the slime holds state 4 for three ticks and returns to 0 on the fourth.
        slime.body.setAction(4, 0);
        tick(slime.body, 3);
        assertEquals(4, slime.body.state);
        tick(slime.body, 1);
        assertEquals(0, slime.body.state);
        // walk start (set directly while walking) hands over to walking; an action the file
        // lacks ends at once
        slime.body.setAction(2, 0);
        tick(slime.body, 5);
        slime.body.state = 1;
        tick(slime.body, 1);
        assertEquals(2, slime.body.state);
        slime.body.setAction(9, 0);
        tick(slime.body, 1);
        assertEquals(0, slime.body.state);
    }

    @Test
    public void attackAgainInTheWindowStartsTheNextComboStep() {
        Combatant hero = unit(0);
        hero.body.setAction(13, 0);
        tick(hero.body, 4);
        assertEquals(0, hero.frameStates[0]);
        // Setting frameStates[1] while the combo step runs moves frameStates[0] from 0 to 1 on the
        // next tick.
        hero.frameStates[1] = 1;
        tick(hero.body, 1);
        assertEquals(1, hero.frameStates[0]);
        tick(hero.body, 9);
        assertEquals(13, hero.body.state);
        tick(hero.body, 1);
        assertEquals(0, hero.body.state);
    }

    @Test
    public void effectsEndOrRepeatByMode() {
        final int[] exits = new int[1];
        BaseScene scene = new BaseScene() {
            public void onExit(ScriptParser p) {
                exits[0]++;
            }
        };
        // The same effect runs with mode -1, which is not alive after nine ticks, and with -99,
        // which is still alive after nine. Together the two report three exits to the scene.
        ScriptParser once = new ScriptParser(2010, scene, -1);
        ScriptParser kept = new ScriptParser(2010, scene, -99);
        tick(once, 4);
        assertTrue(once.alive);
        tick(once, 5);
        assertFalse(once.alive);
        tick(kept, 9);
        assertTrue(kept.alive);
        assertEquals(3, exits[0]);
        Combatant slime = unit(1);
        slime.spawnEffects((short) 0, (byte) 0, (short) 4, 1, -1, -1, null, null);
        tick((ScriptParser) slime.effects.elementAt(0), 5);
        assertTrue(slime.effects.isEmpty());
        assertNull(ScriptParser.parse("/mo/9999.wml", true, true));
    }

    @Test
    public void facingLeftMirrorsTheFrameInItsBox() {
        Palette hero = GameData.getScript(0, false);
        assertEquals(24, hero.width);
        assertEquals(4, hero.actions[13].length);
        ScriptParser body = unit(0).body;
        Image canvas = Image.createImage(60, 80);
        int[] px = new int[1];
        body.paint(canvas.getGraphics(), null, 10, 20, 0, 0, 60, 80, false, null);
        // the idle sword hangs at cell x 28..30: box x 10 - 8 + 28
        canvas.getRGB(px, 0, 1, 31, 40, 1, 1);
        assertEquals(0xD0D0E0, px[0] & 0xFFFFFF);
        body.facing = 1;
        canvas = Image.createImage(60, 80);
        body.paint(canvas.getGraphics(), null, 10, 20, 0, 0, 60, 80, false, null);
        // Facing left, the sword lands at 10 + 24 + 8 - 30 + 1 = 13, mirrored inside the
        // 24-pixel-wide box that starts at x 10.
        canvas.getRGB(px, 0, 1, 10 + 24 + 8 - 30 + 1, 40, 1, 1);
        assertEquals(0xD0D0E0, px[0] & 0xFFFFFF);
    }
}

package com.lanmera;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActiveBuff;
import unnamed.ChoiceList;
import unnamed.Combatant;
import unnamed.FontSettings;
import unnamed.GameData;
import unnamed.SceneRegistry;
import unnamed.ScreenStack;
import unnamed.SkillState;

/** Jobs 10-13 in map 1: attacks, skills, loot and potions, death; then the damage, drop and level rules. */
public class CombatTest {
    static Emu e;

    /** The real start: logos, prompt, loading, the title menu's new game. */
    @BeforeClass
    public static void start() {
        e = LevelPlay.newGame(Emu.SOFT_LEFT, null);
    }

    /** A fresh game on the map, built as the Dispatcher builds a new game. */
    static GameScreen enter(int map) {
        FontSettings.random = new Random(7);
        GameCanvas.getInstance().setScene(new Dispatcher());
        GameScreen gs = LevelPlay.buildMap(e, map);
        // The map's story events and the first stone's hint (dialogs, prompts) were seen.
        GameData.idSet[1] = new short[] {1, 4, 6, 8, 13};
        GameScreen.player.lockTime = 0; // no regeneration: exact hp and mp
        GameScreen.player.actionCount = 0;
        return gs;
    }

    /** Puts the hero just left of the unit, feet level, facing it. */
    static void standBy(Combatant c) {
        Combatant p = GameScreen.player;
        p.setX(c.getX() - p.getWidth());
        p.setY(c.getY() + c.getHeight() - p.getHeight());
        p.body.facing = 0;
    }

    static SkillState skill(int i) {
        return (SkillState) GameScreen.player.skills.elementAt(i);
    }

    /** Job 10: the attack key's combo kills a slime and a bandit, both hit back, and the exp levels the hero up. */
    @Test
    public void attacksKillBothKindsWhoHitBackAndTheHeroLevelsUp() {
        GameScreen gs = enter(1);
        Combatant p = GameScreen.player;
        gs.queueEvents(new short[] {0, 14}); // the intro's first event: skills 1-4 unlearned
        e.frames(3);
        assertFalse(skill(2).learned);
        int[] kinds = {1, 1, 2};
        int hurt = 0, steps = 0, numbers = 0;
        for (int k = 0; k < kinds.length; k++) {
            Combatant m = LevelPlay.unit(3, kinds[k]);
            standBy(m);
            int hp = p.hp;
            assertTrue("the " + m.templateId + " hits back", e.waitUntil(() -> p.hp < hp, 8000));
            hurt++;
            for (int i = 0; i < 60 && m.deathState == 0; i++) {
                standBy(m);
                e.tap(Emu.FIRE);
                steps = Math.max(steps, p.frameStates[0]);
                numbers += m.damageTexts != null ? 1 : 0;
            }
            assertTrue("killed by attacks", m.deathState != 0);
            assertTrue("death animation ends", e.waitUntil(() -> m.deathState == 2, 3000));
        }
        assertEquals(3, hurt);
        assertTrue("the combo went past its first step", steps > 0);
        assertTrue("damage numbers shown", numbers > 0);
        // 3 x 40 exp: level 2 needs 100, 20 carry over; level 2's row and its skill.
        assertEquals(2, p.level);
        assertEquals(20, p.exp);
        assertEquals(240, p.maxHp);
        assertEquals(p.maxHp, p.hp);
        assertTrue("Thunder Drop unlocks at level 2", skill(2).learned);
    }

    static void castUntilDead(Combatant m, char key, int slot) {
        for (int i = 0; i < 12 && m.deathState == 0; i++) {
            SkillState s = skill(slot);
            e.waitUntil(() -> s.cooldown == 0 && Combatant.pendingItem == null, 5000);
            GameScreen.player.mp = GameScreen.player.maxMp;
            standBy(m);
            e.tap(key);
            e.frames(6);
        }
        assertTrue(m.deathState != 0);
    }

    /** Job 11: skills on keys 7 and 9 (charged, with a bleeding debuff) kill a slime and a bandit. */
    @Test
    public void twoSkillsFromQuickKeysKillBothKinds() {
        enter(1);
        Combatant p = GameScreen.player;
        Combatant slime = LevelPlay.unit(3, 1);
        e.waitUntil(() -> skill(0).cooldown == 0, 5000);
        standBy(slime);
        e.tap('7');
        assertEquals("Wind Slash costs 10 MP", p.maxMp - 10, p.mp);
        assertTrue(skill(0).cooldown > skill(0).cooldownMax - 4);
        e.frames(6);
        assertTrue(slime.hp < slime.maxHp);
        int mp = p.mp;
        e.tap('7');
        assertEquals("on cooldown: refused", mp, p.mp);
        castUntilDead(slime, '7', 0);

        Combatant bandit = LevelPlay.unit(3, 2);
        e.waitUntil(() -> skill(1).cooldown == 0, 5000);
        standBy(bandit);
        e.tap('9');
        assertTrue("Spin Blade charges", Combatant.pendingItem == skill(1) || bandit.activeBuffs != null);
        assertTrue(e.waitUntil(() -> bandit.activeBuffs != null && bandit.activeBuffs.size() == 1, 3000));
        assertTrue(e.waitUntil(() -> bandit.activeBuffs.isEmpty(), 6000));
        castUntilDead(bandit, '9', 1);
    }

    /** Job 12: a slime drops the heal orb, which heals when walked over; the red potion drinks from key 1. */
    @Test
    public void dropPickupAndPotionFromQuickKey() {
        enter(1);
        Combatant p = GameScreen.player;
        Combatant slime = LevelPlay.unit(3, 1);
        LevelPlay.unit(3, 2).active = false;
        slime.hp = 1;
        standBy(slime);
        // The loot roll 5 falls in the heal orb's band [0, 20); set before the blow, as the roll may come within a tap.
        FontSettings.random = fixed(5);
        for (int i = 0; i < 20 && slime.deathState == 0; i++) {
            e.tap(Emu.FIRE);
        }
        assertTrue(e.waitUntil(() -> slime.deathState == 2, 3000));
        e.frames(1); // the roll follows deathState 2 on the frame thread
        FontSettings.random = new Random(7);
        Combatant orb = null;
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == 10 && c.getX() == slime.getX()) {
                orb = c;
            } else if (c.kind == 3) {
                c.active = false;
            }
        }
        assertNotNull("a heal orb at the slime's feet", orb);
        assertEquals(5, orb.id);
        p.hp = 40;
        p.setX(orb.getX());
        p.setY(orb.getY() + orb.getHeight() - p.getHeight());
        e.frames(3);
        assertEquals("picked up: 50 % of max hp", 140, p.hp);
        assertFalse(GameScreen.stage.entities.contains(orb));

        ActiveBuff potion = GameData.activeBuffs[0];
        int count = potion.count;
        p.hp = 40;
        e.tap('1');
        assertEquals("a third of max hp", 40 + 200 / 3, p.hp);
        assertEquals(count - 1, potion.count);
        p.mp = 0;
        e.tap('3');
        assertEquals(60 / 3, p.mp);
    }

    /** Job 12: a potion that needs two herbs takes them from a stack of five and is drunk. */
    @Test
    public void itemNeedingMaterialsTakesThemFromTheStack() {
        enter(1);
        Combatant p = GameScreen.player;
        short[] row = GameData.itemTable[2]; // the red potion
        short[] old = row.clone();
        row[10] = 1; // needs herbs,
        row[11] = 2; // two of them
        try {
            for (int i = 0; i < 5; i++) {
                GameData.addBagItem(1, 0);
            }
            int herbs = GameData.findBagItem(1).count;
            ActiveBuff potion = GameData.activeBuffs[0];
            int count = potion.count;
            p.hp = 40;
            e.tap('1');
            assertEquals(40 + 200 / 3, p.hp);
            assertEquals(count - 1, potion.count);
            assertEquals("two herbs used, the rest kept", herbs - 2, GameData.findBagItem(1).count);
        } finally {
            System.arraycopy(old, 0, row, 0, row.length);
        }
    }

    /** Job 11: each summon group of a skill keeps its own lifetime: a slime for good, then a bandit for 5 s. */
    @Test
    public void summonGroupsKeepTheirOwnLifetimes() {
        enter(1);
        short[] skill = GameData.skillTable[0], actions = GameData.miscTable[0];
        short[] oldSkill = skill.clone(), oldActions = actions.clone();
        actions[2] = 10; // Wind Slash's hit frame summons instead
        skill[39] = 6001;
        skill[40] = -1;
        skill[41] = 1;
        skill[42] = 6002;
        skill[43] = 5;
        skill[44] = 1;
        try {
            e.waitUntil(() -> skill(0).cooldown == 0, 5000);
            e.tap('7');
            assertTrue(e.waitUntil(() -> summoned(2) != null, 3000));
            Combatant bandit = summoned(2);
            assertTrue("the bandit leaves after 5 s", e.waitUntil(() -> !GameScreen.stage.entities.contains(bandit), 10000));
        } finally {
            System.arraycopy(oldSkill, 0, skill, 0, skill.length);
            System.arraycopy(oldActions, 0, actions, 0, actions.length);
        }
    }

    /** The first unit of the template that a skill summoned (their ids are offset past 20000000). */
    static Combatant summoned(int template) {
        for (int i = 0; i < GameScreen.stage.entities.size(); i++) {
            Combatant c = (Combatant) GameScreen.stage.entities.elementAt(i);
            if (c.kind == 3 && c.templateId == template && c.id > 20000000) {
                return c;
            }
        }
        return null;
    }

    /** Monster stats: a negative oc.dat scale takes tenths off (-3: x0.7); the bonus attack is the tables' own. */
    @Test
    public void negativeStatScaleReducesAndBonusAttackKeepsTheTables() throws Exception {
        java.lang.reflect.Field oc = GameData.class.getDeclaredField("ocTable");
        oc.setAccessible(true);
        short[] slimes = ((short[][]) oc.get(null))[0];
        slimes[6] = -3; // max hp
        Combatant slime;
        try {
            enter(1);
            slime = LevelPlay.unit(3, 1);
        } finally {
            slimes[6] = 0;
        }
        assertEquals(60 * 7 / 10, slime.maxHp);
        assertEquals(0, slime.bonusAtk);
    }

    /** Job 13: the hero's death in map 1 brings the menu {load list, title menu}. */
    @Test
    public void deathBringsTheMenu() {
        GameScreen gs = enter(1);
        Combatant p = GameScreen.player;
        Combatant slime = LevelPlay.unit(3, 1);
        standBy(slime);
        p.hp = 1;
        assertTrue(e.waitUntil(() -> gs.layer.findElement((short) 6) != null, 10000));
        assertEquals(2, p.deathState);
        ChoiceList menu = (ChoiceList) gs.layer.findElement((short) 6);
        assertEquals(1108, menu.getSelectedIndex());
        e.frames(60); // the menu's intro plays first
        e.tap(Emu.FIRE);
        assertNotNull("the load list", gs.layer.findElement((short) 9004));
        e.tap(Emu.SOFT_RIGHT);
        assertNull(gs.layer.findElement((short) 9004));
        e.tap(Emu.DOWN, Emu.FIRE);
        assertTrue("the title menu", e.waitUntil(() -> GameCanvas.getInstance().scene instanceof Dispatcher, 3000));
    }

    /** Job 13 in a chapter map: menu 4's trial revive (1155, confirmed 1156) brings the hero back at the chapter's first map. */
    @Test
    public void chapterDeathRevivesAtTheChapterStart() {
        GameScreen gs = enter(2);
        Combatant p = GameScreen.player;
        standBy(LevelPlay.unit(3, 1));
        p.hp = 1;
        assertTrue(e.waitUntil(() -> gs.layer.findElement((short) 4) != null, 10000));
        assertEquals("unpaid: the trial revive", 1155, ((ChoiceList) gs.layer.findElement((short) 4)).getSelectedIndex());
        e.frames(10);
        e.tap(Emu.FIRE);
        assertNotNull("asks first", gs.layer.findElement((short) 7099));
        e.tap(Emu.SOFT_LEFT);
        assertEquals(0, p.deathState);
        assertEquals(p.maxHp, p.hp);
        assertEquals(2, GameScreen.pendingTransition[2]);
        assertTrue(e.waitUntil(() -> GameScreen.pendingTransition == null, 10000));
        assertEquals(2, GameScreen.stage.mapId);
        assertTrue(GameScreen.stage.entities.contains(p));
    }

    static Random fixed(final int n) {
        return new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    /** Damage: defence removes power/2 %, crits add x1.8 and grow likelier after each plain hit, hp loses the real amount. */
    @Test
    public void damageRule() {
        enter(1);
        Combatant a = GameScreen.player, d = LevelPlay.unit(3, 1);
        d.power = 50; // 25 % off
        a.critRate = 0;
        FontSettings.random = fixed(3); // rolls min + 3, crit roll 3
        int plain = (12 + 3) * 75 / 100;
        assertEquals(plain, a.calcDamage(d, 100));
        assertEquals(plain * 150 / 100, a.calcDamage(d, 150));
        assertEquals(plain, a.calcDamage(d, 100));
        assertEquals(plain, a.calcDamage(d, 100)); // four plain hits: the counter is 4
        int crit = a.calcDamage(d, 100); // 0 + 4 > 3
        assertEquals(100000000 + plain * 18 / 10, crit);
        d.power = 0;
        assertEquals(1, a.calcDamage(d, 100));
        int hp = d.hp;
        d.takeDamage(crit, 0, a);
        assertEquals(hp - plain * 18 / 10, d.hp);
        boolean shown = false;
        for (int t : d.damageTexts) {
            shown |= t == crit;
        }
        assertTrue("the number keeps the crit flag", shown);
        // A normal number drawn after a large critical one in the same pass reads its own strip.
        d.damageTexts = new int[] {12, 1000000000, 100000030};
        d.draw(javax.microedition.lcdui.Image.createImage(640, 360).getGraphics(), 100, 100, 0, 0, 640, 360);
    }

    /** An AI row whose last pair casts a skill queues that cast when it fires. */
    @Test
    public void aiRowEndingInACastQueuesIt() {
        enter(1);
        Combatant slime = LevelPlay.unit(3, 1);
        Object rows = SceneRegistry.entries.elementAt(0);
        slime.active = false; // out of play: its AI takes nothing from the queue meanwhile
        SceneRegistry.entries.setElementAt(new short[][] {{1, 0, 1, 0, 100, 0, 0, 1, 2}}, 0);
        try {
            ScreenStack.applySkillEffects(slime, (byte) 2, 0); // the slime hit someone
            assertArrayEquals(new int[] {1, 2, 0, 0}, (int[]) slime.actionQueue.lastElement());
        } finally {
            SceneRegistry.entries.setElementAt(rows, 0);
            if (slime.actionQueue != null) {
                slime.actionQueue.removeAllElements();
            }
            slime.active = true;
        }
    }

    /** Drops: the roll picks the diao.dat band of the unit's tier; past the last band nothing drops; items without a pickup go to the bag. */
    @Test
    public void dropRule() {
        enter(1);
        short[] bands = GameData.diaoOffsets[0];
        assertArrayEquals(new short[] {0, 20, 20, 35, 35, 45, 45, 50, 50, 55, 55, 60, 60, 65, 65, 80}, bands);
        int[][] cases = {{25, 3}, {79, 11}, {80, 0}};
        for (int[] c : cases) {
            Combatant m = LevelPlay.unit(3, 1) != null ? LevelPlay.unit(3, 1) : LevelPlay.unit(3, 2);
            int potions = GameData.findBagItem(3).count;
            int gold = GameData.hasBagItem(11) ? GameData.findBagItem(11).count : 0;
            int units = GameScreen.stage.entities.size();
            FontSettings.random = fixed(c[0]);
            m.takeDamage(m.hp, 0, null);
            assertTrue(e.waitUntil(() -> m.deathState == 2, 3000));
            e.frames(1); // the roll follows deathState 2 on the frame thread
            FontSettings.random = new Random(7);
            assertEquals("no pickup", units, GameScreen.stage.entities.size());
            assertEquals(potions + (c[1] == 3 ? 1 : 0), GameData.findBagItem(3).count);
            assertEquals(gold + (c[1] == 11 ? 1 : 0), GameData.hasBagItem(11) ? GameData.findBagItem(11).count : 0);
        }
    }

    /** Level: one level per kill at getPackedStat(level + 1), the surplus carries over, new stats refill hp. */
    @Test
    public void levelRule() {
        enter(1);
        Combatant p = GameScreen.player;
        assertEquals(100, GameData.getPackedStat(2));
        assertEquals(250, GameData.getPackedStat(3));
        Combatant m = LevelPlay.unit(3, 1);
        m.exp = 400; // enough for two levels
        p.hp = 10;
        m.grantExp();
        assertEquals("one level per kill", 2, p.level);
        assertEquals(300, p.exp);
        assertEquals(240, p.hp);
        assertEquals(15, p.minDamage);
        m.exp = 0;
        m.grantExp();
        assertEquals(2, p.level);
        m.exp = 1;
        m.grantExp();
        assertEquals("the surplus counts", 3, p.level);
        assertEquals(51, p.exp);
    }
}

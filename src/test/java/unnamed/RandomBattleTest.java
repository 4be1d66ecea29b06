/*
 * Plays random encounters in battle scene 41 through a hero's turn: attack, skills, items, auto
 * battle, victory and escape. It then checks how a sprite file is mirrored and how a hero with no
 * skills behaves. JUnit runs the tests in name order and they share the static scene and battle:
 * test a meets the monsters, tests b to e fight that battle to its end, and tests f and h start
 * new encounters through meetMonsters. The game's own thread keeps running between key presses, so
 * phase, menuMode and damages are read after press or waitFor. screen() paints each menu state as
 * the phone would.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Battles.*;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A random encounter in the battle scene 41 and the commands of a hero's turn */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RandomBattleTest {

    /**
     * The fields are static because JUnit creates a new test instance for every method, and the
     * encounter must outlive a single test.
     */
    static GameScene scene;
    static BattleScene battle;

    @Test
    public void a_walkingInTheBattleSceneMeetsMonsters() {
        scene = toBattleScene();
        assertTrue("scene 41 has encounters on", SaveData.hasEncounters && SaveData.encountersOn);
        battle = meetMonsters();
        // A null battleData means the scene preset no monsters, so they were chosen at random.
        assertNull("no preset monsters: a random encounter", scene.battleData);
        assertFalse(battle.bossFight);
        int n = battle.monsters.length;
        assertTrue(n >= 1 && n <= SaveData.maxMonsters);
        // Picks the slot table for n monsters; each table holds x,y pairs, so monster i reads
        // entries 2i and 2i+1. For example, with n = 3 monsterSlots3 is used and monster 2 reads
        // entries 4 and 5.
        short[] slots = new short[][] {KeyCodes.monsterSlots1, KeyCodes.monsterSlots2, KeyCodes.monsterSlots3, KeyCodes.monsterSlots4}[n - 1];
        for (int i = 0; i < n; i++) {
            // Scene 41's random pool is expected to contain only monsters 21 and 22.
            assertTrue(battle.monsters[i].monsterId == 21 || battle.monsters[i].monsterId == 22);
            assertEquals("monster " + i + " on its slot", slots[i * 2], battle.monsters[i].animator.offsetX);
            assertEquals(slots[i * 2 + 1], battle.monsters[i].animator.offsetY);
        }
        // The single hero must stand on the first hero slot.
        assertEquals(KeyCodes.heroSlots1[0], battle.heroes[0].attackAnim.offsetX);
        assertEquals(KeyCodes.heroSlots1[1], battle.heroes[0].attackAnim.offsetY);
        screen();
        // FIRE opens the command menu (phase 1) and SOFT_RIGHT closes it again (phase 0).
        press(FIRE);
        assertEquals("the commands", 1, battle.phase);
        screen();
        press(SOFT_RIGHT);
        assertEquals(0, battle.phase);
    }

    @Test
    public void b_anAttackHitsByTheDefenceFormulaThenTheMonstersStrike() {
        PlayerActor hero = battle.heroes[0];
        Monster monster = battle.monsters[0];
        int hp = monster.stats[0];
        int heroHp = hero.attrs[3];
        // Command 0 is attack, which first asks for a target.
        command(battle, 0);
        assertEquals("pick a monster", 1, battle.menuMode);
        press(FIRE);
        // Damage and the critical and dodge flags are read right after FIRE; the HP check waits
        // until the monsters' turn, when the blow has landed.
        int damage = battle.damages[0];
        boolean critical = battle.critical, missed = battle.dodged;
        waitFor("the blow", () -> battle.hitFlash);
        screen();
        waitFor("the monsters' turn", () -> battle.phase == 3);
        assertEquals(hp - damage, monster.stats[0]);
        int def = monster.stats[3];
        if (critical) {
            // A critical hit doubles the formula at maximum attack; for example, with maximum
            // attack 30 and defence 25, 15000 / 550 is 27 in integer division, doubled to 54.
            assertEquals(2 * (500 * hero.getAttackMax() / (500 + 2 * def)), damage);
        } else if (missed) {
            assertEquals("MISS", 0, damage);
        } else {
            // A normal hit must equal the formula for some attack value from getAttackMin up to
            // but not including getAttackMax.
            boolean matches = false;
            for (int atk = hero.getAttackMin(); atk < hero.getAttackMax(); atk++) {
                matches |= damage == 500 * atk / (500 + 2 * def);
            }
            assertTrue(damage + " is 500 * atk / (500 + 2 * " + def + ")", matches);
        }
        waitFor("the next round", () -> battle.phase == 0);
        // The monsters may or may not hit, so the only check is that the hero's HP did not rise.
        assertTrue(hero.attrs[3] <= heroHp);
        screen();
    }

    @Test
    public void c_skillsHitOneOrAllHealAndNeedMagic() {
        PlayerActor hero = battle.heroes[0];
        int mp = hero.attrs[5];
        command(battle, 1);
        assertEquals("the skill list", 2, battle.menuMode);
        screen();
        // Two DOWN presses move the cursor to the skill that hits every enemy (range 2).
        press(DOWN);
        press(DOWN);
        Skill all = hero.skills[battle.skillIdx];
        assertEquals("all enemies", 2, all.range);
        int[] hp = new int[battle.monsters.length];
        for (int i = 0; i < hp.length; i++) {
            hp[i] = battle.monsters[i].stats[0];
        }
        // The first FIRE chooses the skill and the second confirms it; every monster must take
        // positive damage.
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < hp.length; i++) {
            assertTrue("monster " + i + " is hit", battle.damages[i] > 0);
            assertEquals(hp[i] - battle.damages[i], battle.monsters[i].stats[0]);
        }
        // The skill's mpCost comes off attrs[5].
        assertEquals(mp - all.mpCost, hero.attrs[5]);
        screen();
        waitFor("the next round", () -> battle.phase == 0);

        int heroHp = hero.attrs[3];
        command(battle, 1);
        // One DOWN reaches the healing skill, whose aim 2 targets an ally.
        press(DOWN);
        Skill heal = hero.skills[battle.skillIdx];
        assertEquals("an ally", 2, heal.aim);
        press(FIRE);
        press(FIRE);
        // The healed amount is stored in damages[0]: powerPercent of the magic power plus
        // extraValue, for example 150 percent of 20 plus 10 gives 40.
        assertEquals(heal.powerPercent * hero.getMagicPower() / 100 + heal.extraValue, battle.damages[0]);
        // Healing is capped at the hero's maximum HP.
        assertEquals(Math.min(hero.getMaxHp(), heroHp + battle.damages[0]), hero.attrs[3]);
        screen();
        waitFor("the next round", () -> battle.phase == 0);

        // A third try at the all-enemies skill is refused because MP is now below its cost;
        // noMagic is set and the skill list stays open.
        command(battle, 1);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(hero.attrs[5] < all.mpCost);
        assertTrue("魔法不足", battle.noMagic);
        assertEquals(2, battle.menuMode);
        screen();
        // SOFT_RIGHT steps back one level at a time: from the skill list to the commands, then
        // from the commands to phase 0.
        press(SOFT_RIGHT);
        assertEquals(0, battle.menuMode);
        press(SOFT_RIGHT);
        assertEquals(0, battle.phase);
    }

    @Test
    public void d_noItemsYetAndAutoBattleForTheRound() {
        // Command 2 opens the item list (menuMode 3), which is null while the party has no items.
        command(battle, 2);
        assertEquals(3, battle.menuMode);
        assertNull("没有物品", battle.itemsList);
        screen();
        press(SOFT_RIGHT);
        assertEquals(0, battle.menuMode);
        press(SOFT_RIGHT);
        // Sums the monsters' HP before the automatic round.
        int total = 0;
        for (int i = 0; i < battle.monsters.length; i++) {
            total += battle.monsters[i].stats[0];
        }
        command(battle, 3);
        assertTrue(battle.autoFight);
        // Phase 2 is the hero's own attack, and the damage is read at that point.
        waitFor("the hero's own attack", () -> battle.phase == 2);
        int damage = battle.damages[0];
        screen();
        waitFor("the next round", () -> battle.phase == 0);
        assertFalse("auto battle lasts the round", battle.autoFight);
        int after = 0;
        for (int i = 0; i < battle.monsters.length; i++) {
            after += battle.monsters[i].stats[0];
        }
        // Only the hero's blow comes off the monsters' total, and autoFight clears again when the
        // round ends.
        assertEquals(total - damage, after);
    }

    @Test
    public void e_theLastOneFallingShowsTheResultPagesThenTheMap() {
        int money = SaveData.money, n = battle.monsters.length;
        String[] pages = win(scene, battle);
        assertEquals("战斗胜利", pages[0]);
        // Each monster pays 10 money; for example, three monsters show 30 on the second page and
        // add 30 to SaveData.money.
        assertEquals("获得金钱" + 10 * n, pages[1]);
        assertEquals(money + 10 * n, SaveData.money);
        screen();
    }

    @Test
    public void f_fleeingFailsOrEndsTheBattle() {
        battle = meetMonsters();
        // Loops until escapeResult is 1; a result of 2 is a failed attempt, after which the
        // monsters take their turn and a new round begins before the next try.
        for (int i = 0; battle.escapeResult != 1; i++) {
            assertTrue("away within 30 tries", i < 30);
            command(battle, 4);
            assertEquals(10, battle.phase);
            assertTrue(battle.escapeResult == 1 || battle.escapeResult == 2);
            screen();
            if (battle.escapeResult == 2) {
                waitFor("the monsters' turn", () -> battle.phase == 3);
                waitFor("the next round", () -> battle.phase == 0);
            }
        }
        // A successful escape clears battleScene and returns the map to sub-state 1.
        waitFor("the map", () -> scene.battleScene == null && scene.subState == 1);
        screen();
    }

    @Test
    public void g_aMirroredSpriteMirrorsItsBoxesAndBounds() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 1, 0});
        out.writeUTF("skill1.png");
        // one module; one animation of one frame with a box, bounds and one part
        out.write(new byte[] {1, 0, 0, 32, 32, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, -10, -20, 8, 6, 1, -12, -32, 20, 32, 1, 0, 0, -16, -32, 0, -1, -1});
        // Writes the file into the root of the test classes, so the resource path /mirrored.bin
        // resolves to it.
        java.nio.file.Files.write(new java.io.File(getClass().getResource("/").toURI()).toPath().resolve("mirrored.bin"), bytes.toByteArray());
        // Frame 1 of the loaded sprite is checked as the mirror of frame 0.
        SpriteData sprite = new SpriteData(2, "/mirrored.bin", "/skill/", (byte) 3);
        assertArrayEquals(new byte[] {-10, -20, 8, 6}, sprite.frameBoxes[0][0]);
        // Mirroring flips a box about x = 0: a box at x -10 with width 8 moves to 10 - 8 = 2.
        assertArrayEquals(new byte[] {2, -20, 8, 6}, sprite.frameBoxes[1][0]);
        assertArrayEquals(new byte[] {-12, -32, 20, 32}, sprite.frameRects[0]);
        // The bounds flip the same way: x -12 with width 20 becomes 12 - 20 = -8, while y and the
        // sizes are kept.
        assertArrayEquals(new byte[] {-8, -32, 20, 32}, sprite.frameRects[1]);
    }

    @Test
    public void h_aHeroWithoutSkillsHasNoSkillListAndLearnsHerFirstByLevel() {
        PlayerActor girl = SaveData.createHero(17); // 小蛮 learns her first skill, 火焰, at level 2
        SaveData.addHero(girl);
        girl.attrs[1] = girl.getTotalExp() + girl.attrs[2]; // her next exp earns level 2
        battle = meetMonsters();
        waitFor("a turn", () -> battle.phase == 0);
        // DOWN moves the turn to the second party member, activeHero 1.
        press(DOWN);
        assertEquals("her turn", 1, battle.activeHero);
        command(battle, 1);
        // With no skills, command 1 opens nothing and menuMode stays 0.
        assertEquals("no skill list opens", 0, battle.menuMode);
        screen();
        press(LEFT);
        press(SOFT_RIGHT);
        String[] pages = win(scene, battle);
        // The result pages must include her skill-learned line, and she ends with exactly one
        // skill.
        assertTrue(java.util.Arrays.asList(pages).contains("\u5c0f\u86ee\u4e60\u5f97\u706b\u7130"));
        assertEquals(1, girl.skills.length);
    }

    /** walks down and up until monsters meet him, and waits for the loaded battle */
    static BattleScene meetMonsters() {
        // Alternates DOWN and UP walks, each held for up to 40 frames, and stops as soon as a
        // battle starts or is loaded; no more than 20 walks are allowed.
        for (int i = 0; !scene.battleActive && scene.battleScene == null; i++) {
            assertTrue("an encounter within 20 walks", i < 20);
            int key = i % 2 == 0 ? DOWN : UP;
            onEventThread(() -> GameScreen.instance.keyPressed(key));
            for (int f = 0; f < 40 && !scene.battleActive && scene.battleScene == null; f++) {
                frames(1);
            }
            // The key is released before the next walk, so the two directions are never held
            // together.
            onEventThread(() -> GameScreen.instance.keyReleased(key));
        }
        return loadedBattle(scene);
    }
}

/*
 * Drives three scripted fights of scene 41 in one shared game, each started by FIRE at an event
 * next to the hero. The static scene is set only by the first test, and NAME_ASCENDING runs a, b
 * and c in that order, so the later tests rely on it and on what the first left behind: the gold,
 * the new level and two healing pills, one of which the second test spends. The first wins and
 * checks the result pages and the script's reply. The second loses a fight the story survives, and
 * the third loses a boss fight and ends at the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Battles.*;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scripted fights of scene 41 that FIRE starts: a victory, a defeat the story survives, a lost boss fight */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedBattleTest {

    /**
     * Assigned in the first test only, so running b or c alone leaves it null.
     */
    static GameScene scene;

    @Test
    public void a_victoryPaysGoldExpAndDropsThenTheScriptGoesOn() {
        scene = toBattleScene();
        PlayerActor hero = SaveData.heroes[0];
        // Added before the fight so that killing both monsters moves its progress to 2 and marks
        // it done, as checked after the result pages.
        Errand quest = new Errand((byte) 1); // a kill quest as errand.bin would give it: two of monster 23
        quest.type = 1;
        quest.target = 23;
        quest.targetCount = 2;
        SaveData.addErrand(quest);
        hero.skills[0].useCount = 12; // Fire cast twelve times: the next cast earns its level 2
        waitFor("the event in front", () -> scene.nearEvent == scene.events[0]);
        press(FIRE); // the event below the hero: opcode 10 with two monsters 23
        waitFor("the flashes", () -> scene.battleActive);
        BattleScene battle = loadedBattle(scene);
        assertTrue(battle.bossFight);
        assertArrayEquals(new byte[] {23, 23}, battle.presetMonsters);
        // The first monster must stand at the first x of the two-monster slot table.
        assertEquals(KeyCodes.monsterSlots2[0], battle.monsters[0].animator.offsetX);

        command(battle, 0);
        press(FIRE);
        // Phase 0 starts a round, so the first attack's outcome is settled by then.
        waitFor("the next round", () -> battle.phase == 0);
        assertEquals("the first falls", 0, battle.monsterAlive[0]);
        assertEquals("the second fights on", 1, battle.monsterAlive[1]);

        command(battle, 1);
        assertEquals("火焰", hero.skills[battle.skillIdx].name);
        press(FIRE);
        // Monster 0 died in the first round, so the target lands on monster 1 without the cursor
        // being moved.
        assertEquals("aimed at the one alive", 1, battle.targetMonster);
        press(FIRE);
        waitFor("the result pages: the last one fell", () -> battle.phase == 4);
        assertArrayEquals(new String[] {"战斗胜利", "获得金钱50", "共工获得240经验", "共工升到2级", "共工的火焰升到2级",
                "共工习得灭神咒", "获得回春丹", "获得回春丹"}, battle.resultLines);
        // The win's 50 gold adds to the 598 the hero holds beforehand.
        assertEquals(598 + 50, SaveData.money);
        assertEquals(2, hero.attrs[0]);
        assertEquals(2, quest.progress);
        assertEquals(1, quest.done);
        assertEquals(1, SaveData.items.length);
        assertEquals("回春丹", SaveData.items[0].name);
        assertEquals(13, SaveData.items[0].kind);
        assertEquals("two of them", 2, SaveData.items[0].count);
        screen();
        // One FIRE per result page, eight here, before the battle hands back to the map.
        for (int i = 0; i < battle.resultLines.length; i++) {
            press(FIRE);
        }
        // battleResult is 2 after this win, while test b sees 1 after its survivable defeat.
        waitFor("the map", () -> scene.battleScene == null && scene.battleResult == 2);
        waitFor("the script's answer to a win", () -> scene.subState == 5);
        assertEquals("击退了小妖", scene.messageBox.text);
        waitFor("the end of the event", () -> scene.subState == 1 && !scene.inScript);
    }

    @Test
    public void b_aConsumableHealsAndAnOpcode17DefeatLetsTheStoryGoOn() {
        PlayerActor hero = SaveData.heroes[0];
        BattleScene battle = fightAt(LEFT, 2, 1); // the event on the left: opcode 17 with monster 24
        // The flag is set on the scene before the fight and cleared once the defeat is handled, as
        // checked after it.
        assertTrue(scene.survivableFight);
        command(battle, 2);
        assertEquals(3, battle.menuMode);
        assertEquals(1, battle.itemsList.length);
        // Attribute 12 of the pill is 50, the same amount the hero is healed by.
        assertEquals(50, battle.itemsList[0].attributes[12]);
        screen();
        press(FIRE);
        assertEquals("on whom", 31, battle.menuMode);
        press(FIRE);
        assertTrue(battle.itemMode);
        assertEquals(50, battle.damages[0]);
        // The first test's win gave two pills, and one is used here.
        assertEquals("one left", 1, SaveData.items[0].count);
        screen();
        attackUntil(battle, 5, "the hero's fall", 20);
        assertEquals(0, hero.attrs[3]);
        screen();
        press(FIRE);
        waitFor("the map", () -> scene.battleScene == null && scene.battleResult == 1);
        assertFalse(scene.survivableFight);
        // The survivable defeat leaves the hero with 15% of max HP by integer division: a max of
        // 240 gives 36.
        assertEquals(hero.getMaxHp() * 15 / 100, hero.attrs[3]);
        waitFor("the story going on", () -> scene.subState == 5);
        assertEquals("败了，故事继续", scene.messageBox.text);
        waitFor("the end of the event", () -> scene.subState == 1 && !scene.inScript);
    }

    @Test
    public void c_aBossFightRefusesFleeingAndADefeatEndsAtTheMenu() {
        BattleScene battle = fightAt(RIGHT, 3, 2); // the event on the right: opcode 10 with monster 24
        assertTrue(battle.bossFight);
        // Each round the hero tries to flee, and escapeResult 3 is the boss fight's refusal; the
        // loop fails the test if the hero still stands after 20 rounds.
        for (int i = 0; battle.phase != 5; i++) {
            assertTrue("the hero falls within 20 rounds", i < 20);
            command(battle, 4);
            assertEquals("BOSS战不能逃跑！！", 3, battle.escapeResult);
            screen();
            waitFor("a turn or the fall", () -> battle.phase == 0 || battle.phase == 5);
        }
        screen();
        press(FIRE);
        // One FIRE past the fall reaches phase 7, the defeat page, and one more returns to the
        // main menu, state 2.
        assertEquals("英雄饮恨", 7, battle.phase);
        screen();
        press(FIRE);
        assertEquals("the main menu", 2, GameScreen.instance.state);
        assertNotNull(GameScreen.instance.menuScreen);
    }

    /** turns the hero toward one of scene 41's fight events and starts it with FIRE */
    private static BattleScene fightAt(int key, int direction, int event) {
        PlayerActor hero = SaveData.heroes[0];
        holdUntil(key, "the hero facing the event", () -> hero.direction == direction);
        waitFor("the event in front", () -> scene.nearEvent == scene.events[event]);
        press(FIRE);
        return loadedBattle(scene);
    }
}

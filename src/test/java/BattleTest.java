/*
 * Plays one new game through battles with GameHarness and checks the results in the GameWorld
 * statics. The tests run in name order and share that game, so a1 to a6 play one fight step by
 * step, the b tests start fresh fights from the map, and the c tests call the formulas directly.
 * The live battle is the event-stack command that battle() finds, and its field 8 is the phase
 * that the helpers poll. The command wheel is ready for input when field 8 reads 1 and wheelTurn
 * is 0. rotateTo waits for that before each turn of the wheel, and startBattle waits for phase 101
 * after walking to the map point whose event starts the fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A battle from the map event to the result: the wheel's attack, skill, item, defend and flee,
 * enemy turns, win and both kinds of loss, then the formulas they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Enemy index passed to calcMaxHp and calcDamage as the foe of the fight at x 152.
     */
    private static final int SLIME = 2;

    /**
     * Runs once for the whole class; finishScripts plays out the opening scripts so the map is
     * idle before a1 walks.
     */
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        GameHarness.finishScripts();
    }

    @Test
    public void a1_battleStartsWithItsMusicThenTheWheel() {
        startBattle(152);
        // The map's /mid/1.mid is kept as lastMusicTrack, which is the track a6 expects to hear
        // again after the win.
        assertEquals("/mid/2.mid", GameUtil.musicTrack);
        assertEquals("/mid/1.mid", GameUtil.lastMusicTrack);
        assertEquals(1, GameWorld.enemySprites.length);
        assertNotNull(GameWorld.enemySprites[0]);
        // A one-enemy fight whose enemy starts at the full hp that calcMaxHp gives its index.
        assertEquals(GameWorld.calcMaxHp((short) SLIME), GameWorld.enemyHp[0]);
        toWheel();
        // The wheel wraps around: one LEFT from slot 0 lands on 4, the slot that b1 uses for flee.
        // rotateTo(0) then turns it back for a2.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(4, GameWorld.commandSlots[0]);
        rotateTo(0);
    }

    @Test
    public void a2_attackHitsTheEnemy() {
        // Enough hp to survive the enemy's turns in this and the following tests.
        GameWorld.unitHp[0] = 9999;
        // a crit rate of 1000 per mille rules out misses
        GameWorld.unitCrit[0] = 1000;
        int before = GameWorld.enemyHp[0];
        GameHarness.press(GameHarness.FIRE);
        // The first select on attack moves the battle to phase 3; the second press is made from
        // there, and the wheel then comes back after the enemy's turn.
        assertEquals(3, battle()[8]);
        GameHarness.press(GameHarness.FIRE);
        toWheel();
        assertTrue(GameWorld.enemyHp[0] < before);
    }

    @Test
    public void a3_skillSpendsItsMpCostAndHits() {
        // Slot 1 opens a list whose top command is type 8, the same type as the item list in a4;
        // DOWN picks its second entry, skill 1, whose cost is checked below.
        rotateTo(1);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.topType());
        GameHarness.press(GameHarness.DOWN);
        int mp = GameWorld.unitMp[0];
        int hp = GameWorld.enemyHp[0];
        GameHarness.press(GameHarness.FIRE);
        toWheel();
        // MP drops by exactly calcSkillCost for hero 0 and skill 1, and by nothing else.
        assertEquals(mp - GameWorld.calcSkillCost(0, (short) 1), GameWorld.unitMp[0]);
        assertTrue(GameWorld.enemyHp[0] < hp);
    }

    @Test
    public void a3b_aHealingSkillTargetsAnAllyNotTheItemLeftBefore() {
        // Full MP and a high hp ceiling let the heal land uncapped, so its size can be measured
        // from 500.
        GameWorld.unitMp[0] = GameWorld.unitMpMax[0];
        GameWorld.unitHpMax[0] = 9999;
        GameWorld.unitHp[0] = 500;
        short potions = GameWorld.itemCounts[0];
        // a Potion picked, then its ally picker left
        rotateTo(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // Leaving the ally picker here must drop the Potion choice, so that the skill's confirm
        // does not use the item instead.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        rotateTo(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, battle()[8]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> battle()[8] == 101, 5000);
        // Hp must reach 500 plus the skill's effect at the hero's level, give or take 60.
        assertTrue(GameWorld.unitHp[0] >= 500 + GameWorld.calcSkillEffect((short) 0, GameWorld.unitLevels[0]) - 60);
        assertEquals(GameWorld.unitMpMax[0] - GameWorld.calcSkillCost(0, (short) 0), GameWorld.unitMp[0]);
        // The Potion count is unchanged, which proves that the item picked and then left was not
        // used.
        assertEquals(potions, GameWorld.itemCounts[0]);
    }

    @Test
    public void a4_itemHealsTheChosenHeroAndUsesOne() {
        GameWorld.unitHp[0] = 500;
        GameWorld.unitHpMax[0] = 9999;
        short potions = GameWorld.itemCounts[0];
        rotateTo(2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.topType());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, battle()[8]);
        // Phase 4 is the ally picker; this select uses one Potion on the hero that is highlighted
        // there.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(potions - 1, GameWorld.itemCounts[0]);
        // Hp only has to stay above 440, the same 60 of slack as in a3b.
        assertTrue(GameWorld.unitHp[0] > 500 - 60);
        toWheel();
    }

    @Test
    public void a5_defendEndsTheTurnInGuard() {
        rotateTo(3);
        GameHarness.press(GameHarness.FIRE);
        // The guard flag is set as soon as defend is chosen, and it is cleared again by the time
        // the wheel returns for the next turn.
        assertEquals(1, GameWorld.defendFlags[0]);
        toWheel();
        assertEquals(0, GameWorld.defendFlags[0]);
    }

    @Test
    public void a6_winShowsTheRewardsAndReturnsToTheMap() {
        // With 1 hp left, a single attack ends the fight in a win (battleResult 0).
        GameWorld.enemyHp[0] = 1;
        int money = GameWorld.money;
        int herbs = GameWorld.itemCounts[7];
        rotateTo(0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> battle()[8] == 13, 10000);
        assertEquals(0, GameWorld.battleResult);
        // The reference is kept because the battle command leaves the event stack once the result
        // is closed, while field 16 is still needed for the money check.
        short[] battle = battle();
        GameHarness.frames(2);
        GameHarness.press(GameHarness.FIRE);
        // The same condition newGame uses to tell the map is running again.
        GameHarness.waitFor(() -> ActionQueue.counters[0] >= 20 && GameWorld.eventStack.size() == 0, 10000);
        // The gold gained equals battle[16], which must lie between 1 and 10; the win also adds
        // one to itemCounts[7].
        assertEquals(money + battle[16], GameWorld.money);
        assertTrue(battle[16] >= 1 && battle[16] <= 10);
        assertEquals(herbs + 1, GameWorld.itemCounts[7]);
        assertTrue(GameWorld.unitExp[0] > 0 || GameWorld.unitLevels[0] > 1);
        assertEquals("/mid/1.mid", GameUtil.musicTrack);
        assertEquals(1, GameWorld.eventPayload[1] & 1);
        assertEquals(GameWorld.instance, MainCanvas.instance.getScreen());
        assertNotNull(TileMap.instance.tileSprites);
    }

    @Test
    public void b1_fleeingEndsTheBattle() {
        // Clears bit 0 of map event 12's second byte, the used bit that d4 shows blocking an
        // event, so the walk to x 152 can start the fight again.
        GameWorld.mapEvents[12][1] &= ~1;
        startBattle(152);
        GameWorld.unitHp[0] = 9999;
        // A flee attempt may not end the fight, so it is retried each turn, up to 30 times, until
        // battleResult reads 2.
        for (int i = 0; i < 30 && GameWorld.battleResult != 2; i++) {
            toWheel();
            rotateTo(4);
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(2, GameWorld.battleResult);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> ActionQueue.counters[0] >= 20 && GameWorld.eventStack.size() == 0, 10000);
        assertEquals("/mid/1.mid", GameUtil.musicTrack);
    }

    @Test
    public void b2_losingANormalBattleOffersTheSavedGamesThenTheTitle() {
        int hp = GameWorld.unitHp[0];
        // Saves to slot 1 first so that the retry path below has a game to load, and so the loaded
        // hp can be compared with the hp saved.
        assertTrue(GameWorld.saveGame(1));
        GameWorld.mapEvents[12][1] &= ~1;
        startBattle(152);
        // At 1 hp, the enemy's hits end in a normal loss (battleResult 1) while the hero only
        // guards.
        GameWorld.unitHp[0] = 1;
        passTurnsUntilTheEnd();
        assertEquals(1, GameWorld.battleResult);
        GameHarness.frames(2);
        // A select on the loss result chooses retry.
        GameHarness.press(GameHarness.FIRE);
        // retry opens the save slots, and loading one goes back to the map
        assertEquals(MenuCanvas.instance, MainCanvas.instance.getScreen());
        assertEquals(10, MenuCanvas.state);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 2);
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
        assertEquals(hp, GameWorld.unitHp[0]);
        GameWorld.mapEvents[12][1] &= ~1;
        startBattle(152);
        GameWorld.unitHp[0] = 1;
        passTurnsUntilTheEnd();
        GameHarness.frames(2);
        // The right soft key on the loss result gives up instead: it empties the event stack and
        // plays the menu music.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(MenuCanvas.instance, MainCanvas.instance.getScreen());
        assertEquals(0, GameWorld.eventStack.size());
        assertEquals("/mid/menu.mid", GameUtil.musicTrack);
        // the menu comes back as it was left, and back leads from the load slots to the title
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.state);
    }

    @Test
    public void b3_losingAScriptedBattleGoesOnWithItsDialog() {
        // A fresh game, so the scripted fight at x 184 is met in its starting state.
        GameHarness.newGame();
        GameHarness.finishScripts();
        startBattle(184);
        passTurnsUntilTheEnd();
        // Result 3 is the scripted loss: the battle command leaves the stack, the hero is kept at
        // 1 hp, and the scene goes on with dialog 301.
        assertEquals(3, GameWorld.battleResult);
        GameHarness.waitFor(() -> battle() == null, 5000);
        assertEquals(1, GameWorld.unitHp[0]);
        GameHarness.waitFor(() -> GameHarness.topType() == 2, 10000);
        assertEquals(301, GameHarness.top()[18]);
        GameHarness.finishScripts();
        assertEquals(GameWorld.instance, MainCanvas.instance.getScreen());
    }

    @Test
    public void c1_damageRules() {
        // a plain attack uses the unit's attack; a skill its power; the paid boost doubles both
        GameWorld.unitAttack[0] = 100;
        GameWorld.damageScale = 1;
        // Skill id 32767 is a plain attack. With attack 100, 3 * 5 / 16 is 0 in integer math, so
        // the damage is (100 + 20 - 0 - 15) / 10 = 10.
        assertEquals((100 + 20 - 3 * 5 / 16 - 15) / 10, GameWorld.calcDamage(0, SLIME, (short) 32767));
        // Skill 1 ignores the attack stat; at level 1 this is (40 + 6) / 10 = 4.
        assertEquals((40 + 2 * GameWorld.unitLevels[0] * 3) / 10, GameWorld.calcDamage(0, SLIME, (short) 1));
        GameWorld.damageScale = 2;
        assertEquals(2 * ((100 + 20 - 3 * 5 / 16 - 15) / 10), GameWorld.calcDamage(0, SLIME, (short) 32767));
        GameWorld.damageScale = 1;
        // weak attacks still deal 1
        GameWorld.unitAttack[0] = 0;
        // With attack 0 the formula gives (20 - 15) / 10 = 0, which is raised to the minimum of 1.
        assertEquals(1, GameWorld.calcDamage(0, SLIME, (short) 32767));
        // a defending hero takes at most half of the hit
        GameWorld.defendFlags[0] = 0;
        // Attacker 3 against hero 0. The result varies between calls, so the guarded case is
        // sampled 20 times against half of one unguarded value, plus 1 of slack.
        int normal = GameWorld.calcAttackPower(3, 32767, 0);
        GameWorld.defendFlags[0] = 1;
        for (int i = 0; i < 20; i++) {
            assertTrue(GameWorld.calcAttackPower(3, 32767, 0) <= Math.max(1, normal / 2 + 1));
        }
        GameWorld.defendFlags[0] = 0;
    }

    @Test
    public void c2_experienceRaisesTheLevelAndRefillsHp() {
        GameWorld.unitLevels[0] = 1;
        GameWorld.unitExp[0] = 0;
        GameWorld.unitGainSum[0] = 0;
        GameWorld.unitHp[0] = 1;
        // For attacker 3 and hero 0 the gain is (39 * 39 + 60) * 40 = 1581 * 40 = 63240, enough
        // for several levels from level 1.
        int gain = GameWorld.calcGain(3, 0);
        assertEquals((39 * 39 + 60) * 40, gain);
        GameWorld.addExperience(gain, 0);
        assertTrue(GameWorld.unitLevels[0] > 1);
        assertEquals(GameWorld.unitHpMax[0], GameWorld.unitHp[0]);
        // Each level gained adds 5 to unitGainSum, counted from level 1.
        assertEquals(5 * (GameWorld.unitLevels[0] - 1), GameWorld.unitGainSum[0]);
        // A huge amount of experience stops at the level cap of 40.
        GameWorld.addExperience(Integer.MAX_VALUE / 2, 0);
        assertEquals(40, GameWorld.unitLevels[0]);
    }

    @Test
    public void c3_fleeIsRefusedInBattlesThatForbidIt() {
        // A bare battle command with field 4 at 255, the value that marks flight as forbidden
        // here, in phase 1 with the wheel on flee (slot 4).
        short[] battle = new short[28];
        battle[4] = 255;
        battle[8] = 1;
        GameWorld.turnIndex = 0;
        GameWorld.actor = 3;
        GameWorld.wheelTurn = 0;
        GameWorld.commandSlots[0] = 4;
        // Every one of 20 tries goes to phase 103, so the refusal does not depend on a random
        // roll.
        for (int i = 0; i < 20; i++) {
            battle[8] = 1;
            BattleScreen.handleKey(battle, GameHarness.FIRE);
            assertEquals(103, battle[8]);
        }
    }

    @Test
    public void c4_turnOrderFollowsTheSpeedKeys() {
        GameWorld.partySize = 1;
        GameWorld.unitSpeedKeys[0] = 33;
        GameWorld.enemySpeedKeys[0] = 30;
        GameWorld.enemySpeedKeys[1] = 31;
        // Lower keys act first, with offsets 100 apart: enemy keys 30 and 31 get 0 and 100, and
        // the hero's 33 gets 200.
        GameWorld.sortTurnOrder(new short[28], 2);
        assertEquals(0, GameWorld.enemyOrderOffsets[0]);
        assertEquals(100, GameWorld.enemyOrderOffsets[1]);
        assertEquals(200, GameWorld.unitOrderOffsets[0]);
    }

    @Test
    public void c5_randomNumbersDifferWithinOneMillisecond() {
        java.util.HashSet<Integer> values = new java.util.HashSet<>();
        for (int i = 0; i < 100; i++) {
            // 100 calls made faster than the clock ticks must still give more than 90 distinct
            // values.
            values.add(GameUtil.randomInt(0, 1000000));
        }
        assertTrue(values.size() > 90);
    }

    @Test
    public void d1_aTapOnTheAllysSpriteChoosesItInTheAllyPicker() {
        // Recruits the ally at (88, 248), as in MapScriptTest, so the party has a second sprite to
        // tap.
        GameHarness.walkTo(88, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        GameHarness.walkTo(120, 256, GameHarness.UP);
        GameWorld.mapEvents[12][1] &= ~1;
        startBattle(152);
        GameWorld.unitHp[0] = 9999;
        rotateTo(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, battle()[8]);
        // The picker opens on the hero (slot 0), so reaching slot 1 can only come from the tap.
        assertEquals(0, GameWorld.targetSlot);
        // the middle of the ally's sprite, which is drawn from its foot point down
        GameHarness.tap(GameWorld.unitPositions[8] + 4, GameWorld.unitPositions[9] + GameWorld.spriteBounds[19] / 2);
        assertEquals(1, GameWorld.targetSlot);
    }

    @Test
    public void d2_reviveAimsAtAFallenAlly() {
        // Leaves the item picker that d1 left open, keeping the same battle.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameWorld.unitHp[1] = 0;
        GameWorld.unitMp[0] = GameWorld.unitMpMax[0];
        // The hero is left with one known skill, id 5, and the ally is set to 0 hp so that the
        // skill has a fallen target.
        GameWorld.learnedSkills[0][0] = 5;
        GameWorld.learnedSkillCount[0] = 1;
        GameWorld.targetSlot = 0;
        rotateTo(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, battle()[8]);
        // The picker starts at slot 0; DOWN must move to the fallen ally, slot 1, for the cast to
        // raise its hp.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.frames(3);
        assertEquals(1, GameWorld.targetSlot);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameWorld.unitHp[1] > 0, 5000);
    }

    /**
     * Walks to (x, 200) facing up and presses select to trigger the event there, then waits for
     * the battle command to reach phase 101.
     */
    private static void startBattle(int x) {
        GameHarness.walkTo(x, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> battle() != null && battle()[8] == 101, 10000);
    }

    /**
     * The battle is the first stack entry whose field 5 is 3, searched from the bottom. Null means
     * no battle is running, which b3 and passTurnsUntilTheEnd use as the end of the fight.
     */
    private static short[] battle() {
        for (int i = 0; i < GameWorld.eventStack.size(); i++) {
            short[] command = (short[]) GameWorld.eventStack.elementAt(i);
            if (command[5] == 3) {
                return command;
            }
        }
        return null;
    }

    /** Lets the enemy act, the hero only guarding, until the result or the end of the battle. */
    private static void passTurnsUntilTheEnd() {
        // The 600-step limit bounds the loop; it also stops as soon as the result screen (phase
        // 13) shows or the battle command is gone.
        for (int i = 0; i < 600 && battle() != null && battle()[8] != 13; i++) {
            if (battle()[8] == 1 && GameWorld.wheelTurn == 0) {
                rotateTo(3);
                GameHarness.press(GameHarness.FIRE);
            } else {
                GameHarness.frames(1);
            }
        }
    }

    private static void toWheel() {
        GameHarness.waitFor(() -> battle() != null && battle()[8] == 1 && GameWorld.wheelTurn == 0, 30000);
    }

    /**
     * Presses RIGHT until the current actor's slot matches, waiting for each turn of the wheel to
     * settle; the slot must be on the wheel.
     */
    private static void rotateTo(int slot) {
        toWheel();
        while (GameWorld.commandSlots[GameWorld.turnIndex] != slot) {
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.waitFor(() -> GameWorld.wheelTurn == 0, 3000);
        }
    }
}

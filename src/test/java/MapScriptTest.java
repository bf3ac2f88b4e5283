/*
 * Plays the stage 0 camp from one new game through GameHarness. The tests run in name order, so
 * each starts where the last left the player and the flags it set. Later tests call ScriptRunner
 * and GameWorld directly on hand-built commands. Script commands are short[28] arrays on
 * GameWorld.eventStack: field 5 is the type that topType reads (finishScripts answers type 2),
 * field 18 holds a text id or a count, and bit 8 of field 6 marks a command as used. Walking goes
 * in 8-pixel half-tile steps on 16-pixel tiles, so the positions given are feet points in pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Walking the camp of stage 0, talking, its events and the script commands they run, then the
 * stage change and the credits; last the rules the scripts rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapScriptTest {
    /**
     * Runs once; the opening scripts are played out so the player starts on an idle map.
     */
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        GameHarness.finishScripts();
    }

    @Test
    public void a1_walkingMovesHalfATileAndTheCameraFollows() {
        int x = GameWorld.player.getWorldX();
        int cameraY = GameWorld.cameraY;
        GameHarness.press(GameHarness.LEFT);
        // One press moves 8 pixels, half of a 16-pixel tile.
        assertEquals(x - 8, GameWorld.player.getWorldX());
        GameHarness.press(GameHarness.LEFT);
        // Twelve steps up carry the player far enough for the camera to scroll up with it.
        GameHarness.press(GameHarness.UP, 12);
        assertTrue(GameWorld.cameraY < cameraY);
    }

    @Test
    public void a2_wallsAndNpcsBlock() {
        GameHarness.walkTo(120, 200, GameHarness.LEFT);
        // From x 120, 14 half-tile steps would reach x 8; the wall stops the player at 32.
        GameHarness.press(GameHarness.LEFT, 14);
        assertEquals(32, GameWorld.player.getWorldX());
        // the talking NPC stands on tile 7,8; walking up column 7 stops below it
        GameHarness.walkTo(120, 168, GameHarness.UP);
        // A blocked step sets the player's parent to the unit in the way, so the loop stops at the
        // first NPC it meets.
        for (int i = 0; i < 6 && GameWorld.player.getParent() == null; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals(GameWorld.getUnitById(10), GameWorld.player.getParent());
        assertTrue(GameWorld.player.getWorldY() > 8 * 16);
    }

    @Test
    public void a3_selectFacingTheNpcTalks() {
        // After a2 the player faces NPC 10, so select pushes a dialog (type 2) with text 202.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, GameHarness.topType());
        assertEquals(202, GameHarness.top()[18]);
        GameHarness.finishScripts();
    }

    @Test
    public void a3b_aDialogThatFillsItsLastPageClosesOnOneSelect() {
        String talk = GameWorld.textTable[202];
        // Exactly one full page of text: the characters that fit in a row of the screen width less
        // 85, times dialogRows.
        char[] page = new char[(GameUtil.screenWidth() - 85) / GameUtil.fontSmallCharWidth * GameWorld.dialogRows];
        java.util.Arrays.fill(page, 'a');
        GameWorld.textTable[202] = new String(page);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(5);
        // Five frames later the dialog is still up, so it is waiting for a press rather than
        // closing by itself.
        assertEquals(202, GameHarness.top()[18]);
        GameHarness.press(GameHarness.FIRE);
        // The text is restored before the assert, so a failure cannot leave the filler in place
        // for later tests.
        GameWorld.textTable[202] = talk;
        assertTrue(GameHarness.topType() != 2);
    }

    @Test
    public void a4_theNpcOnRowFivePatrols() {
        Sprite guard = GameWorld.getUnitById(12);
        // Over 30 frames, about three seconds, unit 12 changes x while staying at y 80, row 5.
        int x = guard.getWorldX();
        GameHarness.frames(30);
        assertNotEquals(x, guard.getWorldX());
        assertEquals(5 * 16, guard.getWorldY());
    }

    @Test
    public void a5_meetingThePatrolFiresItsContactEvent() {
        GameHarness.walkTo(104, 88, GameHarness.DOWN);
        // The player waits in the patrol's path; contact may take a while, hence the 40 second
        // wait for dialog 211.
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor(() -> GameHarness.topType() == 2, 40000);
        assertEquals(211, GameHarness.top()[18]);
        GameHarness.finishScripts();
        // Returns to row 13 for the chests and the other events along y 248.
        GameHarness.walkTo(104, 216, GameHarness.DOWN);
    }

    @Test
    public void b1_chestGivesItemsAndGoldOnce() {
        GameHarness.walkTo(32, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // The chest at (32, 248) brings money to 4050 and Potions to 13, and composes its message
        // into textTable[8].
        assertEquals(4050, GameWorld.money);
        assertEquals(13, GameWorld.itemCounts[0]);
        assertEquals("Received 3 x Potion; 4000 gold", GameWorld.textTable[8]);
        GameHarness.finishScripts();
        // Stepping away and back, then selecting again, must not pay out a second time.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4050, GameWorld.money);
    }

    @Test
    public void b2_innHealsTheParty() {
        // The inn at (56, 248) must refill both values from these low starting points.
        GameWorld.unitHp[0] = 1;
        GameWorld.unitMp[0] = 0;
        GameHarness.walkTo(56, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        assertEquals(GameWorld.unitHpMax[0], GameWorld.unitHp[0]);
        assertEquals(GameWorld.unitMpMax[0], GameWorld.unitMp[0]);
    }

    @Test
    public void b3_theAllyJoinsAndTrailsThePlayer() {
        GameHarness.walkTo(88, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        // The recruit at (88, 248) becomes party slot 1 with full hp.
        assertEquals(2, GameWorld.partySize);
        assertEquals(1, GameWorld.partyOrderIds[1]);
        assertEquals(GameWorld.unitHpMax[1], GameWorld.unitHp[1]);
        int x = GameWorld.partner.getWorldX();
        GameHarness.press(GameHarness.DOWN);
        // Eight steps right, then five frames of catch-up, must carry the partner to the right of
        // where it started.
        GameHarness.press(GameHarness.RIGHT, 8);
        GameHarness.frames(5);
        assertTrue(GameWorld.partner.getWorldX() > x);
    }

    @Test
    public void b4_rainStartsAndStops() {
        GameHarness.walkTo(152, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(3);
        // The event at (152, 248) starts rain (type 1) for 300; the one at (184, 248) clears
        // effect slot 0 to -1.
        assertEquals(1, GameWorld.effectTypes[0]);
        assertEquals(300, GameWorld.effectDurations[0]);
        GameHarness.walkTo(184, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertEquals(-1, GameWorld.effectTypes[0]);
    }

    @Test
    public void b5_theTimedEventFiresItsEventAtZero() {
        GameHarness.walkTo(208, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        // The event at (208, 248) starts a countdown of more than 900 frames for event 20. Cutting
        // it to 3 lets event 20 push dialog 204 within the 3 second wait.
        assertTrue(GameWorld.pendingFxFrames > 900);
        assertEquals(20, GameWorld.pendingFxId);
        GameWorld.pendingFxFrames = 3;
        GameHarness.waitFor(() -> GameHarness.topType() == 2, 3000);
        assertEquals(204, GameHarness.top()[18]);
        GameHarness.finishScripts();
        // an id that no map event has ends the countdown firing nothing
        MainCanvas.instance.pause();
        GameHarness.frames(2);
        GameWorld.pendingFxId = 99;
        GameWorld.pendingFxFrames = 1;
        try {
            GameWorld.instance.paintMap(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        } finally {
            MainCanvas.instance.resume();
        }
        assertEquals(-1, GameWorld.pendingFxFrames);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void c1_theCutSceneStagesItsStepsOnce() {
        GameHarness.walkTo(32, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // The event at (32, 200) runs a type 34 scene. The loop samples each effect on every pass,
        // because the letterbox, the pan and the emote appear only during the scene.
        assertEquals(34, GameHarness.topType());
        boolean letterbox = false;
        boolean panned = false;
        boolean emote = false;
        for (int i = 0; i < 200 && GameWorld.eventStack.size() > 0; i++) {
            letterbox |= GameWorld.letterboxHeight >= GameUtil.screenHeight() / 6;
            // the pan stays inside the map: its 15 columns fill the screen
            panned |= GameWorld.cameraY == 16 && GameWorld.cameraX == 0;
            emote |= GameWorld.getUnitById(10).effectId == 1;
            if (GameHarness.topType() == 2) {
                GameHarness.press(GameHarness.FIRE);
            } else {
                GameHarness.frames(1);
            }
        }
        assertTrue(letterbox);
        assertTrue(panned);
        assertTrue(emote);
        // The scene leaves no emote and no letterbox behind, enables unit 11, puts the player on
        // row 13, and sets inventorySlots[1] to 1 and flagBytes[0] to 4.
        assertEquals(0, GameWorld.getUnitById(10).effectId);
        assertEquals(0, GameWorld.letterboxHeight);
        assertTrue(GameWorld.getUnitById(11).isEnabled());
        assertEquals(13, GameWorld.player.getWorldY() / 16);
        assertEquals(1, GameWorld.inventorySlots[1]);
        assertEquals(4, GameWorld.flagBytes[0]);
        // the switch enabled the NPC's news
        assertEquals(0, ScriptRunner.findCommandById((short) 39)[6] & 8);
        // the one-shot steps are remembered as used
        GameHarness.press(GameHarness.DOWN);
        // Returning and selecting again queues nothing, because the scene's steps are marked used.
        GameHarness.walkTo(32, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void c2_oneShotScriptsStayUsedAfterSaveAndLoad() {
        assertTrue(GameWorld.saveGame(2));
        // Wiping the used list in memory means the marks checked below can only come back from the
        // saved slot.
        GameWorld.usedCommandCount = 0;
        assertTrue(GameWorld.loadGame(2));
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
        // Commands 6 and 13 come back marked used, while 4 stays clear.
        assertEquals(8, ScriptRunner.findCommandById((short) 6)[6] & 8);
        assertEquals(8, ScriptRunner.findCommandById((short) 13)[6] & 8);
        assertEquals(0, ScriptRunner.findCommandById((short) 4)[6] & 8);
    }

    @Test
    public void d1_shopsBuyAndSell() {
        int money = GameWorld.money;
        GameHarness.walkTo(32, 160, GameHarness.UP);
        // The shop opens as soon as the player walks onto (32, 160), with no select press.
        assertEquals(101, GameHarness.topType());
        GameHarness.press(GameHarness.DOWN);
        // DOWN, then two RIGHT presses, put the cursor on an entry priced 40, as field 15 shows.
        GameHarness.press(GameHarness.RIGHT, 2);
        assertEquals(40, GameHarness.top()[15]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertEquals(money - 40, GameWorld.money);
        // A buy takes 40 gold, raises itemCounts[1] to 2, and closes the shop.
        assertEquals(2, GameWorld.itemCounts[1]);
        assertEquals(0, GameWorld.eventStack.size());
        // the sell shop lists the stock and pays half the price
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.walkTo(56, 160, GameHarness.UP);
        assertEquals(101, GameHarness.topType());
        assertEquals(0, GameHarness.top()[14]);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        // The sell shop at (56, 160) opens with field 14 at 0; one RIGHT and a select sell for 5.
        assertEquals(money - 40 + 5, GameWorld.money);
        // a stock of forty kinds is listed whole
        short[] counts = GameWorld.itemCounts.clone();
        // One of each of the first 40 items, so the sell list must hold 40 entries (field 18).
        java.util.Arrays.fill(GameWorld.itemCounts, 0, 40, (short) 1);
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.walkTo(56, 160, GameHarness.UP);
        assertEquals(101, GameHarness.topType());
        assertEquals(40, GameHarness.top()[18]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The real counts are put back before the assert, so later tests see the inventory as it
        // was.
        System.arraycopy(counts, 0, GameWorld.itemCounts, 0, counts.length);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void d5_anAnimatedTileReportsItsType() {
        TileMap map = GameWorld.tileMap;
        // Tile (13, 20) on layer 0; getTileType takes pixel coordinates, 13 * 16 and 20 * 16, that
        // is (208, 320).
        map.setTile(0, 13, 20, TileMap.TILE_ANIMATED, 0);
        assertEquals(TileMap.TILE_ANIMATED, map.getTileType(0, 13 * 16, 20 * 16));
        map.setTile(0, 13, 20, 0, 0);
        assertEquals(0, map.getTileType(0, 13 * 16, 20 * 16));
    }

    @Test
    public void d2_conditionsAndVariablesGateScripts() {
        short[] command = new short[28];
        // A type 12 condition command. queueCommand returns false and queues nothing when the test
        // fails, and true when it passes.
        command[5] = 12;
        command[6] = (short) 0x80;
        command[10] = (short) (2 << 8 | 1);
        command[11] = 3;
        // The stack is emptied before and after each case, so each result depends only on that
        // case.
        GameWorld.eventStack.removeAllElements();
        GameWorld.inventorySlots[2] = 3;
        assertFalse(ScriptRunner.queueCommand(command));
        // With inventorySlots[2] raised from 3 to 4, the same command now passes.
        GameWorld.inventorySlots[2] = 4;
        assertTrue(ScriptRunner.queueCommand(command));
        GameWorld.eventStack.removeAllElements();
        // item count tests: 5 is "count of item [11] greater than the operand"
        command[10] = (short) (2 << 8 | 5);
        command[11] = 7;
        GameWorld.itemCounts[7] = 2;
        assertFalse(ScriptRunner.queueCommand(command));
        // With itemCounts[7] raised from 2 to 3, the count is greater than 2 and the command is
        // queued.
        GameWorld.itemCounts[7] = 3;
        assertTrue(ScriptRunner.queueCommand(command));
        GameWorld.eventStack.removeAllElements();
        // type 22: +1, -2, clear
        short[] variable = new short[28];
        variable[5] = 22;
        // Field 12's low nibble 5 matches the slot that changes, and its high nibble picks the
        // change: 4 adds 1, 1 takes 2 (from 1 down to -1), and 3 clears. Field 6 is set to 16
        // again before each run.
        variable[6] = 16;
        variable[12] = 0x45;
        GameWorld.inventorySlots[5] = 0;
        ScriptRunner.runCommand(null, variable);
        assertEquals(1, GameWorld.inventorySlots[5]);
        variable[6] = 16;
        variable[12] = 0x15;
        ScriptRunner.runCommand(null, variable);
        assertEquals(-1, GameWorld.inventorySlots[5]);
        variable[6] = 16;
        variable[12] = 0x35;
        ScriptRunner.runCommand(null, variable);
        assertEquals(0, GameWorld.inventorySlots[5]);
    }

    @Test
    public void d3_disablingRemembersAScriptOnceAndEnablingForgetsIt() {
        GameWorld.usedCommandCount = 0;
        short[] command = new short[28];
        command[2] = 9;
        command[3] = 1;
        // Disabling twice records one key, field 2 plus 256 times field 3: 9 + 256 = 265.
        ScriptRunner.disableCommand(command);
        ScriptRunner.disableCommand(command);
        assertEquals(1, GameWorld.usedCommandCount);
        assertEquals(9 + 256, GameWorld.usedCommandKeys[0]);
        assertEquals(8, command[6] & 8);
        // Enabling removes the key from the list and clears bit 8 again.
        ScriptRunner.enableCommand(command);
        assertEquals(0, GameWorld.usedCommandCount);
        assertEquals(0, command[6] & 8);
    }

    @Test
    public void d4_anEventFiresOnlyForItsTriggerAndUntilUsed() {
        // an event over the whole map, trigger 4, running the inn's heal (script 8)
        byte[] event = {0, 4 | 1, 0, 0, 0, 20, 30, 99, 1, 8};
        // Bit 0 of byte 1 marks the event as used, so it fails even for its own trigger 4; once
        // the bit is cleared, only trigger 4 passes, not 2.
        assertFalse(GameWorld.instance.checkEventArea(event, 4));
        event[1] &= ~1;
        assertFalse(GameWorld.instance.checkEventArea(event, 2));
        assertTrue(GameWorld.instance.checkEventArea(event, 4));
        // The passing check queued script 8, so the stack is emptied for the tests that follow.
        GameWorld.eventStack.removeAllElements();
        // every 32 steps the used map events are re-armed
        GameWorld.mapEvents[4][1] |= 1;
        // clearUsedFlags must clear bit 0 on the stored map events, which re-arms event 4 here.
        GameWorld.instance.clearUsedFlags();
        assertEquals(0, GameWorld.mapEvents[4][1] & 1);
    }

    @Test
    public void e1_stageChangeLoadsStageOneAndItsCreditsEndAtTheTitle() {
        GameHarness.press(GameHarness.DOWN, 2);
        // Two steps down first, then the event at (208, 216) pushes a type 4 command.
        GameHarness.walkTo(208, 216, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, GameHarness.topType());
        // Stage 1 loads with previousStage 0 and runs a type 20 command, then returns to the title
        // (menu state 3) with an empty stack, menu music and menuItems[3] set to 8.
        GameHarness.waitFor(() -> GameWorld.currentStage == 1 && GameHarness.topType() == 20, 20000);
        assertEquals(0, GameWorld.previousStage);
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == MenuCanvas.instance, 30000);
        assertEquals(3, MenuCanvas.state);
        assertEquals(8, MenuCanvas.menuItems[3]);
        assertEquals("/mid/menu.mid", GameUtil.musicTrack);
        assertEquals(0, GameWorld.eventStack.size());
    }
}

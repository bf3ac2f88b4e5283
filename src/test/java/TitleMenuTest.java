/*
 * Drives the MIDlet from start to exit through keys and taps, with one MIDlet shared by tests that
 * run in name order. Each test starts from what the previous one left. Where a test needs the
 * title menu again, it calls resetToTitle and setState(3) itself. MenuCanvas.state tells which
 * screen is shown: 12 is the sound question, 3 the title menu, 6 settings, 4 help and 10 continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start, sound question, title menu, new game, continue, settings, help, pause, resume and exit,
 * played through the keys as the MIDlet runs in the emulator. The methods run in name order,
 * since they share one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    @BeforeClass
    public static void startMidlet() {
        GameHarness.start();
    }

    @Test
    public void a1_startLoadsTextsAndAsksForSound() {
        assertEquals(12, MenuCanvas.state);
        // These texts come from the label and text tables that the start loads.
        assertEquals("Enable sound?", GameWorld.labelTable[27]);
        assertEquals("Music,On,Off,", GameWorld.textTable[3]);
        // the splash loaded the constants from the texts, the last field included
        assertEquals("Lost ", GameUtil.lossLabel);
    }

    @Test
    public void a2_selectTurnsMusicOnAndTheTitleSlidesIn() {
        // FIRE answers yes, which sets volume 100 and setting 5, and starts the menu track.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(100, MusicPlayer.musicVolume);
        assertEquals(5, MenuCanvas.settings[0]);
        assertEquals("/mid/menu.mid", GameUtil.musicTrack);
        // The title slides in over several frames, so the test waits up to 10 s for state 3.
        GameHarness.waitFor(() -> MenuCanvas.state == 3, 10000);
    }

    @Test
    public void a3_backAtTheSoundQuestionTurnsMusicOff() {
        // Returns to the sound question so that RIGHT_SOFT can answer no.
        MenuCanvas.instance.setState((byte) 12);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, MusicPlayer.musicVolume);
        assertEquals(0, MenuCanvas.settings[0]);
        GameHarness.waitFor(() -> MenuCanvas.state == 3, 10000);
    }

    @Test
    public void b1_leftAndRightCycleTheTitleEntries() {
        MenuCanvas.selection = 0;
        // Selection wraps: LEFT from entry 0 goes to the last entry, and RIGHT from there comes
        // back to 0.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(MenuCanvas.menuItems.length - 1, MenuCanvas.selection);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, MenuCanvas.selection);
        GameHarness.press(GameHarness.RIGHT, 2);
        assertEquals(2, MenuCanvas.menuItems[MenuCanvas.selection]);
    }

    @Test
    public void b2_settingsSetTheMusicVolume() {
        GameHarness.selectMenuEntry(2);
        assertEquals(6, MenuCanvas.state);
        MenuCanvas.settings[0] = 0;
        // The music setting stays within 0 to 5, with 20 volume per step. Seven RIGHT presses from
        // 0 stop at 5 (100), two LEFT presses give 3 (60), and four more stop at 0.
        GameHarness.press(GameHarness.RIGHT, 7);
        assertEquals(5, MenuCanvas.settings[0]);
        assertEquals(100, MusicPlayer.musicVolume);
        GameHarness.press(GameHarness.LEFT, 2);
        assertEquals(60, MusicPlayer.musicVolume);
        GameHarness.press(GameHarness.LEFT, 4);
        assertEquals(0, MenuCanvas.settings[0]);
        assertEquals(0, MusicPlayer.musicVolume);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.state);
    }

    @Test
    public void b3_helpWrapsAndScrollsTheHelpText() {
        GameHarness.selectMenuEntry(4);
        assertEquals(4, MenuCanvas.state);
        // Frames let the help text wrap and draw before it scrolls down five lines.
        GameHarness.frames(2);
        GameHarness.press(GameHarness.DOWN, 5);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.state);
    }

    @Test
    public void b4_tapsActLikeTheirKeys() {
        // the right arrow turns to the next entry and the label between the arrows selects it
        MenuCanvas.selection = 2;
        // From selection 2, a tap on the right arrow turns to the entry holding 4 (help). A tap on
        // the label then opens it, state 4.
        GameHarness.tap(118, 147);
        assertEquals(4, MenuCanvas.menuItems[MenuCanvas.selection]);
        GameHarness.tap(70, 147);
        assertEquals(4, MenuCanvas.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void c1_continueRefusesAnEmptySlot() {
        GameHarness.selectMenuEntry(1);
        assertEquals(10, MenuCanvas.state);
        // Slot 0 is empty, so the two FIREs change nothing: the state stays 10 and the menu stays
        // on screen.
        assertFalse(MainCanvas.saveExists[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(10, MenuCanvas.state);
        assertEquals(MenuCanvas.instance, MainCanvas.instance.getScreen());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.state);
    }

    @Test
    public void c2_newGameLoadsStageZeroWithItsOpeningScene() {
        // A non-zero play time shows that starting a new game resets it to 0.
        MainCanvas.playTimeBase = 99000L;
        GameHarness.selectMenuEntry(0);
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
        assertEquals(0, GameWorld.currentStage);
        assertEquals(0L, MainCanvas.playTimeBase);
        assertEquals("/mid/1.mid", GameUtil.musicTrack);
        assertEquals(120, GameWorld.player.getWorldX());
        assertEquals(264, GameWorld.player.getWorldY());
        // the opening scene: dialog on top of the quest banner and the caption
        assertEquals(2, GameHarness.topType());
        // The opening scene stacks three events, with the dialog (type 2) on top. finishScripts
        // then sets flag 0.
        assertEquals(3, GameWorld.eventStack.size());
        assertEquals(50, GameWorld.money);
        GameHarness.finishScripts();
        assertEquals(1, GameWorld.flagBytes[0]);
    }

    @Test
    public void c3_continueLoadsTheSavedGame() {
        GameWorld.money = 777;
        // Two UP presses move the player from 264 to 248, the height checked after the load.
        GameHarness.press(GameHarness.UP, 2);
        GameWorld.saveGame(0);
        assertTrue(MainCanvas.saveExists[0]);
        // Gold is changed after the save, so the final 777 has to come from the load.
        GameWorld.money = 5;
        MainCanvas.instance.resetToTitle((short) 0);
        MenuCanvas.instance.setState((byte) 3);
        GameHarness.selectMenuEntry(1);
        // the slot summary written with the save: gold and the leader's level
        assertEquals(777, MainCanvas.saveMoney[0]);
        assertEquals(1, MainCanvas.saveLevel[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
        assertEquals(777, GameWorld.money);
        assertEquals("/mid/1.mid", GameUtil.musicTrack);
        assertEquals(248, GameWorld.player.getWorldY());
        assertNotNull(GameWorld.tileMap);
    }

    @Test
    public void d1_pauseStopsTheMusicAndTheFramesAndResumeGoesOn() {
        int x = GameWorld.player.getWorldX();
        MusicPlayer.musicVolume = 100;
        GameHarness.frames(2);
        WarFire.instance.pauseApp();
        GameHarness.frames(1);
        int frame = GameWorld.frameCounter;
        GameHarness.frames(3);
        // While paused, no frames advance.
        assertEquals(frame, GameWorld.frameCounter);
        // released: no player is left to ask for its state
        try {
            // Pausing releases the music player, so asking for its state throws
            // NullPointerException. The test counts on that.
            MainCanvas.getSound().getState();
            fail();
        } catch (NullPointerException released) {
        }
        WarFire.instance.startApp();
        MusicPlayer.musicVolume = 0;
        // Resume reopens the current track and lets frames run again on the same screen, with the
        // player where it was.
        assertEquals(GameUtil.musicTrack, MainCanvas.getSound().currentResource);
        GameHarness.frames(3);
        assertTrue(GameWorld.frameCounter > frame);
        assertEquals(GameWorld.instance, MainCanvas.instance.getScreen());
        assertEquals(x, GameWorld.player.getWorldX());
    }

    @Test
    public void z_exitEndsTheMidlet() {
        MainCanvas.instance.resetToTitle((short) 0);
        MenuCanvas.instance.setState((byte) 3);
        // Entry 5 on the title menu exits. After two frames, the emulator holds no context for the
        // MIDlet.
        GameHarness.selectMenuEntry(5);
        GameHarness.frames(2);
        assertNull(MIDletBridge.getMIDletContext(WarFire.instance));
    }
}

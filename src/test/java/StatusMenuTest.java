/*
 * Plays the status menu, the in-game menu, saving and loading through GameHarness key presses and
 * taps, all on one game started once in newGame. Because the methods run in name order, each test
 * picks up the state the one before it left. b1 leaves the in-game menu open for b2 and b3, and b4
 * returns to the map. Most status tests end with close, so the event stack is empty again before
 * the next test. Assertions read GameWorld, MenuCanvas and MainCanvas statics directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The status menu (left soft key on the map) with its five tabs, the in-game menu behind its
 * system tab, saving, going back to the game and the quest log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusMenuTest {
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        // Runs the opening scene's scripts to the end, so the first test's keys reach the map and
        // not a dialog.
        GameHarness.finishScripts();
    }

    @Test
    public void a1_leftSoftKeyOpensTheStatusMenuAndBackClosesIt() {
        openTab(0);
        // With the menu on tab 0, RIGHT moves to tab 1 and LEFT moves back. A single RIGHT_SOFT
        // then closes the menu from the tab row.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameWorld.statusTab);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, GameWorld.statusTab);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // An empty event stack is how these tests tell that the status menu is closed.
        assertEquals(0, GameWorld.eventStack.size());
        int y = GameWorld.player.getWorldY();
        GameHarness.press(GameHarness.UP);
        // A single UP moves the player 8 pixels, which shows that the map takes keys again once
        // the menu is gone.
        assertEquals(y - 8, GameWorld.player.getWorldY());
    }

    @Test
    public void a1b_tapsOnTheCornersAndTabsActLikeTheirKeys() {
        // the map's corner lies over the player's full-screen area, so the corner takes the tap
        GameHarness.tap(15, 305);
        // The bottom-left tap opens the status menu just as LEFT_SOFT does (type 11).
        assertEquals(11, GameHarness.topType());
        // A tap at (60, 5) on the tab row selects tab 1.
        GameHarness.tap(60, 5);
        assertEquals(1, GameWorld.statusTab);
        // The bottom-right tap acts as RIGHT_SOFT and closes the menu.
        GameHarness.tap(225, 305);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void a2_aStatPointRaisesTheChosenStat() {
        openTab(0);
        GameHarness.press(GameHarness.FIRE);
        // FIRE on tab 0 switches the menu to its stat page, 6, with the cursor on strength.
        assertEquals(6, GameWorld.statusTab);
        // Two points give exactly two raises. FIRE raises strength (2 to 1 points), then DOWN and
        // FIRE raise agility (1 to 0 points).
        GameWorld.unitGainSum[0] = 2;
        int strength = GameWorld.unitStrength[0];
        int agility = GameWorld.unitAgility[0];
        GameHarness.press(GameHarness.FIRE);
        assertEquals(strength + 1, GameWorld.unitStrength[0]);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(agility + 1, GameWorld.unitAgility[0]);
        assertEquals(0, GameWorld.unitGainSum[0]);
        // no points left: nothing changes
        GameHarness.press(GameHarness.FIRE);
        assertEquals(agility + 1, GameWorld.unitAgility[0]);
        close();
    }

    @Test
    public void a3_anItemHealsTheChosenMemberAndItsCountDrops() {
        // HP starts low enough that the asserted 10 + 50 is not cut off by the maximum HP.
        GameWorld.unitHp[0] = 10;
        short potions = GameWorld.itemCounts[0];
        openTab(1);
        assertEquals(8, GameHarness.topType());
        // The first FIRE picks the first item, item 0, and opens the choice of member (type 100).
        // The second FIRE uses the item on member 0.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(100, GameHarness.topType());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(10 + 50, GameWorld.unitHp[0]);
        assertEquals(potions - 1, GameWorld.itemCounts[0]);
        close();
        // a supply that raises strength and defense keeps its boost
        short[] effects = GameWorld.itemEffects[9];
        // Item 9's effects are swapped only for this call and are put back before the asserts, so
        // a failing assert cannot leave the table changed for later tests.
        GameWorld.itemEffects[9] = new short[] {0, 0, 5, 7, 0, 4};
        int strength = GameWorld.unitStrength[0];
        int defense = GameWorld.unitDefense[0];
        GameWorld.useItem(9, 0, 3);
        GameWorld.itemEffects[9] = effects;
        assertEquals(strength + 5, GameWorld.unitStrength[0]);
        assertEquals(defense + 4, GameWorld.unitDefense[0]);
    }

    @Test
    public void a4_boughtEquipmentIsListedInItsSlotAndEquippingRaisesAttack() {
        // one of the buy shop's fourth entry, the Sword
        GameWorld.money = 1000;
        GameHarness.walkTo(32, 160, GameHarness.UP);
        // Three DOWN presses reach the fourth entry (index 3), the item whose count is checked
        // below.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(100, GameHarness.top()[15]);
        GameHarness.press(GameHarness.FIRE);
        // Two frames pass before the count is read.
        GameHarness.frames(2);
        assertEquals(1, GameWorld.itemCounts[3]);
        int attack = GameWorld.unitAttack[0];
        openTab(2);
        GameHarness.press(GameHarness.FIRE);
        // FIRE on tab 2 opens the equipment page, 8.
        assertEquals(8, GameWorld.statusTab);
        // the paper doll's first slot (equipmentParts[0], weapons)
        GameHarness.press(GameHarness.UP, 2);
        assertEquals(0, GameWorld.detailCursor);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.topType());
        assertEquals(1, GameHarness.top()[16]);
        GameHarness.press(GameHarness.FIRE);
        // Equipping moves item 3 into member 0's first slot, drops its count from 1 to 0, and adds
        // the sword's +5 to attack.
        assertEquals(3, GameWorld.equippedItems[0][0]);
        assertEquals(0, GameWorld.itemCounts[3]);
        assertEquals(attack + 5, GameWorld.unitAttack[0]);
        close();
    }

    @Test
    public void a5_aFieldHealSpendsItsCostAndHeals() {
        GameWorld.unitHp[0] = 10;
        // HP at 10 leaves room to heal, and full MP ensures the skill's cost can be paid.
        GameWorld.unitMp[0] = GameWorld.unitMpMax[0];
        int mp = GameWorld.unitMp[0];
        openTab(3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.topType());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(100, GameHarness.topType());
        GameHarness.press(GameHarness.FIRE);
        // The expected values come from the game's own calcSkillCost and calcSkillEffect for skill
        // 0. The heal is capped by Math.min; with an effect of 30 and a maximum of 35, for
        // example, HP ends at 35, not 40.
        assertEquals(mp - GameWorld.calcSkillCost(0, (short) 0), GameWorld.unitMp[0]);
        assertEquals(Math.min(GameWorld.unitHpMax[0], 10 + GameWorld.calcSkillEffect((short) 0, GameWorld.unitLevels[0])), GameWorld.unitHp[0]);
        close();
    }

    @Test
    public void b1_systemTabOpensTheInGameMenu() {
        openTab(4);
        GameHarness.press(GameHarness.FIRE);
        // The screen switch is not immediate, so the test polls for up to 5000 ms until MenuCanvas
        // is shown.
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == MenuCanvas.instance, 5000);
        assertEquals(3, MenuCanvas.state);
        // The in-game menu is state 3 with eight entries. Its first entry is 7, the one b4 selects
        // to go back to the game.
        assertEquals(7, MenuCanvas.menuItems[0]);
        assertEquals(8, MenuCanvas.menuItems.length);
    }

    @Test
    public void b2_saveWritesTheGameAndItsSlotSummary() {
        // An unusual sum makes the slot summary check prove that it came from this save.
        GameWorld.money = 1234;
        GameHarness.selectMenuEntry(6);
        assertEquals(9, MenuCanvas.state);
        // The two FIREs pick slot 0 and confirm. The save writes saveExists, saveMoney and
        // saveLevel for that slot.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(MainCanvas.saveExists[0]);
        assertEquals(1234, MainCanvas.saveMoney[0]);
        assertEquals(GameWorld.unitLevels[0], MainCanvas.saveLevel[0]);
        assertNotNull(MenuCanvas.slotTexts[0]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.state);
    }

    @Test
    public void b3_questLogListsTheQuests() {
        GameHarness.selectMenuEntry(8);
        // Entry 8 opens the quest log, state 11. Two frames let it draw before RIGHT_SOFT returns
        // to state 3.
        assertEquals(11, MenuCanvas.state);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.state);
    }

    @Test
    public void b4_backToGameReloadsTheMapWhereItWas() {
        // The position is taken before leaving the map, so the reload can be checked against it.
        int x = GameWorld.player.getWorldX();
        int y = GameWorld.player.getWorldY();
        GameHarness.selectMenuEntry(7);
        // Reloading the map is waited for until GameWorld is the screen and
        // ActionQueue.counters[0] has reached 20, for at most 20 s. c1 and TitleMenuTest use the
        // same wait.
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
        assertNotNull(GameWorld.tileMap);
        assertNotNull(GameWorld.otherSprites);
        assertEquals(x, GameWorld.player.getWorldX());
        assertEquals(y, GameWorld.player.getWorldY());
        GameHarness.press(GameHarness.DOWN);
        // One DOWN moves the player 8 pixels, which shows that the reloaded map takes keys again.
        assertEquals(y + 8, GameWorld.player.getWorldY());
    }

    @Test
    public void c1_saveAndLoadKeepEverySavedField() {
        // Gives one element of each saved array and field a marked value and saves to slot 1,
        // which keeps b2's slot 0 as it was.
        GameWorld.money = 4321;
        GameWorld.itemCounts[5] = 7;
        GameWorld.unitLevels[0] = 3;
        GameWorld.unitStrengthBonus[0] = 2;
        GameWorld.flagBytes[3] = 4;
        GameWorld.storyFlags[2] = 9;
        GameWorld.inventorySlots[4] = 6;
        GameWorld.damageScale = 2;
        GameWorld.expScale = 2;
        GameWorld.equippedItems[0][0] = 3;
        assertTrue(GameWorld.saveGame(1));
        // Every field is overwritten with other values, so each assert after loadGame proves the
        // value came back from the save.
        GameWorld.money = 0;
        GameWorld.itemCounts[5] = 0;
        GameWorld.unitLevels[0] = 1;
        GameWorld.unitStrengthBonus[0] = 0;
        GameWorld.flagBytes[3] = 0;
        GameWorld.storyFlags[2] = 0;
        GameWorld.inventorySlots[4] = 0;
        GameWorld.damageScale = 1;
        GameWorld.expScale = 1;
        GameWorld.equippedItems[0][0] = -1;
        assertTrue(GameWorld.loadGame(1));
        // Loading switches back to the map, so the test waits as b4 does before reading the
        // fields.
        GameHarness.waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
        assertEquals(4321, GameWorld.money);
        assertEquals(7, GameWorld.itemCounts[5]);
        assertEquals(3, GameWorld.unitLevels[0]);
        assertEquals(2, GameWorld.unitStrengthBonus[0]);
        assertEquals(4, GameWorld.flagBytes[3]);
        assertEquals(9, GameWorld.storyFlags[2]);
        assertEquals(6, GameWorld.inventorySlots[4]);
        assertEquals(2, GameWorld.damageScale);
        assertEquals(2, GameWorld.expScale);
        assertEquals(3, GameWorld.equippedItems[0][0]);
    }

    @Test
    public void d1_aSheetFrameDrawsOnlyItsOwnCellsWhateverTheAnchorOrRegion() {
        // a sheet of two 10 x 10 cells, red then blue; the sprite is the blue one
        Image sheet = Image.createImage(20, 10);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x0000ff);
        g.fillRect(10, 0, 10, 10);
        // The sprite takes the cell that starts at x 10 with a 10 x 10 size, which is the blue
        // cell.
        Sprite2 blue = new Sprite2(sheet, 10, 0, 10, 10);
        Image target = Image.createImage(30, 30);
        // Centred at (15, 15), the 10 x 10 frame covers pixels 10 to 19. So (11, 11) and (18, 18)
        // are blue, and (21, 15) keeps the white of the new image.
        blue.draw(target.getGraphics(), 15, 15, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(0x0000ff, pixel(target, 11, 11));
        assertEquals(0x0000ff, pixel(target, 18, 18));
        assertEquals(0xffffff, pixel(target, 21, 15));
        // the left half of the frame
        target = Image.createImage(30, 30);
        blue.drawRegionFrame(target.getGraphics(), 0, 0, 5, 10, 0, 0, 0, 0);
        // Column 2 falls within the 5-pixel width drawn, while column 7 lies past it and stays
        // white.
        assertEquals(0x0000ff, pixel(target, 2, 5));
        assertEquals(0xffffff, pixel(target, 7, 5));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    private static void openTab(int tab) {
        // Presses RIGHT tab times from the first tab, so a tab of 0 presses nothing. The final
        // assert depends on the menu opening on tab 0.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(11, GameHarness.topType());
        GameHarness.press(GameHarness.RIGHT, tab);
        assertEquals(tab, GameWorld.statusTab);
    }

    /** Backs out of lists and details until the status menu is closed. */
    private static void close() {
        // Presses at most five backs and stops as soon as the stack is empty. If five are not
        // enough, the assert below fails.
        for (int i = 0; i < 5 && GameWorld.eventStack.size() > 0; i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        assertEquals(0, GameWorld.eventStack.size());
    }
}

/*
 * Buys store packs and passes the two story gates through keys and taps, on one game shared by the
 * name-ordered tests. org.microemu.cldc.sms.Connection throws on send unless delivering is set,
 * and it records each delivered message in sent. That makes the growth of sent count the messages
 * a pack needs. The gate tests share the player's position: b1 and c1 walk to a gate, and the next
 * test re-faces it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS store and the story gates. The SMS stand-in answers unpaid; only the tests marked paid
 * switch it to deliver.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        GameHarness.finishScripts();
    }

    @After
    public void unpaid() {
        // delivering is static, so it is reset after every test to keep a paid test from making
        // the next one paid.
        org.microemu.cldc.sms.Connection.delivering = false;
    }

    @Test
    public void a1_rightSoftKeyOpensTheStoreItsCornersActAndAnUnpaidSendGrantsNothing() {
        int money = GameWorld.money;
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // RIGHT_SOFT on the map opens the store, type 77. DOWN twice moves selectedIndex to 2, and
        // UP twice returns it to 0.
        assertEquals(77, GameHarness.topType());
        GameHarness.press(GameHarness.DOWN, 2);
        assertEquals(2, ScriptRunner.selectedIndex);
        GameHarness.press(GameHarness.UP, 2);
        // taps on the bottom corners act as the soft keys
        GameHarness.tap(15, 305);
        // top()[12] tracks the store's step. It is 1 on the details, 3 after a failed send here,
        // and 2 after a delivered one in the paid tests.
        assertEquals(1, GameHarness.top()[12]);
        GameHarness.tap(15, 305);
        assertEquals(3, GameHarness.top()[12]);
        // The send threw, so gold and item 33 stay as they were.
        assertEquals(money, GameWorld.money);
        assertEquals(0, GameWorld.itemCounts[33]);
        // back to the details, back to the list, back out
        GameHarness.tap(225, 305);
        // The three back taps go from the result to the details (1), then to the list, then out of
        // the store.
        assertEquals(1, GameHarness.top()[12]);
        GameHarness.tap(225, 305);
        GameHarness.tap(225, 305);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void a2_paidGoldPackGrantsGoldAndSupplies() {
        org.microemu.cldc.sms.Connection.delivering = true;
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        int money = GameWorld.money;
        buyPack(0);
        assertEquals(2, GameHarness.top()[12]);
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
        // Pack 0 costs one message and grants 3000 gold plus one each of items 33 and 78.
        assertEquals(money + 3000, GameWorld.money);
        assertEquals(1, GameWorld.itemCounts[33]);
        assertEquals(1, GameWorld.itemCounts[78]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void a3_paidBigGoldPackTakesTwoMessages() {
        org.microemu.cldc.sms.Connection.delivering = true;
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        int money = GameWorld.money;
        buyPack(4);
        // Pack 4 sends two messages, so sent grows by 2.
        assertEquals(sent + 2, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals(money + 10000, GameWorld.money);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void a4_paidBoostsDoubleDamageAndExperience() {
        org.microemu.cldc.sms.Connection.delivering = true;
        // Each pack's result is dismissed with FIRE before the next store opens.
        buyPack(2);
        GameHarness.press(GameHarness.FIRE);
        buyPack(3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, GameWorld.damageScale);
        assertEquals(2, GameWorld.expScale);
        // The scales are put back to 1 so that later battles are not doubled.
        GameWorld.damageScale = 1;
        GameWorld.expScale = 1;
    }

    @Test
    public void b1_goldGateTakes3000WhenThePlayerHasMore() {
        // 3500 is more than 3000, so the gate takes its paying branch (text 205), and
        // finishScripts leaves 3500 - 3000 = 500.
        GameWorld.money = 3500;
        GameHarness.walkTo(56, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, GameHarness.topType());
        assertEquals(205, GameHarness.top()[18]);
        GameHarness.finishScripts();
        assertEquals(500, GameWorld.money);
    }

    @Test
    public void b2_goldGateWithTooLittleGoldOffersTheGoldStore() {
        // Exactly 3000 is not more than 3000, so the poor branch runs (text 206).
        GameWorld.money = 3000;
        // Stepping down and back up leaves the player facing the gate again.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(206, GameHarness.top()[18]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.topType() == 77, 3000);
        assertEquals(6, GameHarness.top()[13]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // The unpaid purchase fails (step 3), and the gold stays at 3000.
        assertEquals(3, GameHarness.top()[12]);
        assertEquals(3000, GameWorld.money);
        GameHarness.press(GameHarness.RIGHT_SOFT, 3);
        assertEquals(0, GameWorld.eventStack.size());
    }

    @Test
    public void c1_purchaseGateBranchesOnWhatWasBought() {
        // The store opens straight from the purchase gate. An unpaid purchase and three backs let
        // the gate script go on to its not-bought dialog, 208, with inventorySlots[0] still 0.
        GameHarness.walkTo(88, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.topType() == 77, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, GameHarness.top()[12]);
        GameHarness.press(GameHarness.RIGHT_SOFT, 3);
        GameHarness.waitFor(() -> GameHarness.topType() == 2, 3000);
        assertEquals(208, GameHarness.top()[18]);
        GameHarness.finishScripts();
        assertEquals(0, GameWorld.inventorySlots[0]);
    }

    @Test
    public void c2_paidPurchaseGateOpens() {
        org.microemu.cldc.sms.Connection.delivering = true;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.topType() == 77, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // A delivered purchase (step 2) sets inventorySlots[0] to 5, and the gate then takes its
        // bought branch, 207.
        assertEquals(2, GameHarness.top()[12]);
        assertEquals(5, GameWorld.inventorySlots[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.topType() == 2, 3000);
        assertEquals(207, GameHarness.top()[18]);
        GameHarness.finishScripts();
    }

    private static void buyPack(int pack) {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(77, GameHarness.topType());
        // Pack n sits n entries down the list, and selectedIndex confirms the cursor before
        // buying.
        GameHarness.press(GameHarness.DOWN, pack);
        assertEquals(pack, ScriptRunner.selectedIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // The check of at least 2 accepts both the delivered and the failed result. The result
        // screen is left open for the caller to dismiss.
        assertTrue(GameHarness.top()[12] >= 2);
    }
}

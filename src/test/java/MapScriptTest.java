import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapScriptTest {
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        GameHarness.finishScripts();
    }

    @Test
    public void a_chest() {
        GameHarness.walkTo(32, 248, GameHarness.UP);
        System.out.println("POS " + GameWorld.gameplayUi.getWorldX() + "," + GameWorld.gameplayUi.getWorldY() + " side " + GameWorld.activeSide + " stack " + GameWorld.eventStack.size() + " types " + (GameWorld.eventStack.size() > 0 ? ((short[]) GameWorld.eventStack.elementAt(0))[5] + "/" + ((short[]) GameWorld.eventStack.elementAt(GameWorld.eventStack.size()-1))[5] : ""));
        GameHarness.press(GameHarness.FIRE);
        System.out.println("chest top " + GameHarness.topType() + " money " + GameWorld.money + " text8 " + GameWorld.textTable[8]);
        GameHarness.finishScripts();
        System.out.println("money " + GameWorld.money + " potions " + GameWorld.itemCounts[0]);
    }

    @Test
    public void b_inn() {
        GameWorld.unitHp[0] = 1;
        GameHarness.walkTo(56, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        System.out.println("inn top " + GameHarness.topType());
        GameHarness.finishScripts();
        System.out.println("hp " + GameWorld.unitHp[0] + "/" + GameWorld.unitHpMax[0]);
    }

    @Test
    public void c_join() {
        GameHarness.walkTo(88, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        System.out.println("party " + GameWorld.partySize);
    }

    @Test
    public void d_rain() {
        GameHarness.walkTo(152, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        System.out.println("rain " + java.util.Arrays.toString(GameWorld.effectTypes) + " " + GameWorld.effectTimers[0]);
        GameHarness.walkTo(184, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        System.out.println("rain " + java.util.Arrays.toString(GameWorld.effectTypes));
    }

    @Test
    public void e_timed() {
        GameHarness.walkTo(208, 248, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.finishScripts();
        System.out.println("fx " + GameWorld.pendingFxFrames + " id " + GameWorld.pendingFxId);
        GameWorld.pendingFxFrames = 3;
        GameHarness.frames(8);
        System.out.println("fx " + GameWorld.pendingFxFrames + " top " + GameHarness.topType());
        GameHarness.finishScripts();
    }

    @Test
    public void f_cutscene() {
        GameHarness.walkTo(32, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 150 && GameWorld.eventStack.size() > 0; i++) {
            System.out.println("cut top " + GameHarness.topType() + " lb " + GameWorld.letterboxHeight + " cam " + GameWorld.cameraY + " y " + GameWorld.gameplayUi.getWorldY());
            if (GameHarness.topType() == 2) GameHarness.press(GameHarness.FIRE); else GameHarness.frames(1);
        }
        System.out.println("flag " + GameWorld.flagBytes[0] + " var " + GameWorld.inventorySlots[1] + " used " + GameWorld.inventoryCount);
    }

    @Test
    public void g_shops() {
        GameHarness.walkTo(32, 160, GameHarness.UP);
        GameHarness.frames(3);
        System.out.println("shop top " + GameHarness.topType() + " size " + GameWorld.eventStack.size());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        short[] shop = GameHarness.top();
        System.out.println("cursor " + shop[12] + " total " + shop[15] + " count " + shop[18 + shop[12] * 3 + 3]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        System.out.println("after buy money " + GameWorld.money + " ethers " + GameWorld.itemCounts[1] + " top " + GameHarness.topType());
        GameHarness.frames(3);
        System.out.println("top " + GameHarness.topType() + " size " + GameWorld.eventStack.size());
    }

    @Test
    public void h_npc() {
        GameHarness.walkTo(120, 168, GameHarness.UP);
        for (int i = 0; i < 5; i++) GameHarness.press(GameHarness.UP);
        System.out.println("npc y " + GameWorld.gameplayUi.getWorldY() + " parent " + GameWorld.gameplayUi.getParent());
        GameHarness.press(GameHarness.FIRE);
        System.out.println("npc top " + GameHarness.topType());
        GameHarness.finishScripts();
    }

    @Test
    public void i_stageChange() {
        GameHarness.walkTo(208, 216, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        System.out.println("stage top " + GameHarness.topType());
        for (int i = 0; i < 100; i++) {
            GameHarness.frames(1);
            System.out.println("STAGE " + GameWorld.currentStage + " screen " + MainCanvas.instance.getScreen() + " top " + GameHarness.topType() + " q " + ActionQueue.state + "/" + ActionQueue.counters[0] + "/" + ActionQueue.counters[1]);
            if (MainCanvas.instance.getScreen() == MenuCanvas.instance) break;
        }
        System.out.println("menu state " + MenuCanvas.state + " items " + java.util.Arrays.toString(MenuCanvas.menuItems));
    }
}

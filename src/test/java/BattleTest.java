import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
        GameHarness.finishScripts();
    }

    static short[] battle() {
        for (int i = 0; i < GameWorld.eventStack.size(); i++) {
            short[] c = (short[]) GameWorld.eventStack.elementAt(i);
            if (c[5] == 3) return c;
        }
        return null;
    }

    static void dump(String tag) {
        short[] b = battle();
        System.out.println(tag + " state " + (b == null ? -9 : b[8]) + " top " + GameHarness.topType() + " actor " + GameWorld.cursorSide + " tgt " + GameWorld.randomSlot + " ehp " + GameWorld.enemyHp[0] + " hp " + GameWorld.unitHp[0] + " mp " + GameWorld.unitMp[0] + " res " + GameWorld.battleResult + " wheel " + GameWorld.commandSlots[0] + " items " + GameWorld.itemCounts[0]);
    }

    static void toWheel() {
        for (int i = 0; i < 200; i++) {
            short[] b = battle();
            if (b != null && b[8] == 1 && GameWorld.wheelTurn == 0) return;
            GameHarness.frames(1);
        }
        throw new AssertionError("no wheel");
    }

    @Test
    public void a_fight() {
        GameHarness.walkTo(152, 200, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        toWheel(); dump("wheel");
        // skill
        GameHarness.press(GameHarness.RIGHT); GameHarness.frames(6); dump("rot");
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(2); dump("skill list");
        GameHarness.press(GameHarness.DOWN); GameHarness.frames(1);
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(2); dump("skill pick");
        for (int i = 0; i < 30; i++) { GameHarness.frames(1); dump("s"); if (battle()[8] == 101) break; if (battle()[8] == 3) GameHarness.press(GameHarness.FIRE); }
        toWheel(); dump("wheel2");
        GameHarness.press(GameHarness.RIGHT); GameHarness.frames(6);
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(2); dump("item list");
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(2); dump("item pick");
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(2); dump("item target");
        for (int i = 0; i < 30; i++) { GameHarness.frames(1); if (battle()[8] == 101) break; }
        dump("after item");
        toWheel();
        GameHarness.press(GameHarness.RIGHT); GameHarness.frames(6);
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(2); dump("defend");
        toWheel();
        GameHarness.press(GameHarness.RIGHT); GameHarness.frames(6);
        GameWorld.enemyHp[0] = 1;
        GameHarness.press(GameHarness.LEFT); GameHarness.frames(6);
        GameHarness.press(GameHarness.LEFT); GameHarness.frames(6);
        GameHarness.press(GameHarness.LEFT); GameHarness.frames(6); dump("attack slot");
        GameHarness.press(GameHarness.FIRE); GameHarness.frames(1); GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 60; i++) { GameHarness.frames(1); if (battle()[8] == 13) break; }
        dump("result"); GameHarness.frames(3);
        int money = GameWorld.money;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(10);
        System.out.println("after win money " + money + "->" + GameWorld.money + " exp " + GameWorld.unitExp[0] + " herbs " + GameWorld.itemCounts[7] + " music " + GameUtil.statusText + " stack " + GameWorld.eventStack.size() + " screen " + MainCanvas.instance.getScreen() + " used " + (GameWorld.mapEvents[12][1] & 1) + " view " + GameWorld.battleView + " q " + ActionQueue.counters[0]);
    }
}

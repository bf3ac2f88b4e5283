import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the WarFire MIDlet in MicroEmulator's Headless host inside the test JVM (one MIDlet per
 * JVM: surefire forks a fresh JVM for every test class) and sends keys through MainCanvas, as the
 * phone does.
 */
final class GameHarness {
    /**
     * Arrow and soft keys have negative codes, and FIRE is 53, the code of the 5 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the sound question. */
    static void start() {
        // Only one MIDlet runs per JVM, so a second call does nothing.
        if (MainCanvas.instance != null) {
            return;
        }
        // The system class loader makes the MIDlet share the test's statics, and the record store
        // lives in memory on a 240 x 320 screen. The daemon thread lets the JVM exit.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--resizableDevice", "240", "320", "WarFire"}));
        host.setDaemon(true);
        host.start();
        // State 12 is the sound question.
        waitFor(() -> MainCanvas.instance != null && MenuCanvas.state == 12, 30000);
    }

    /** From the sound question (music off) or the title menu, starts a new game on stage 0. */
    static void newGame() {
        start();
        if (MenuCanvas.state == 12) {
            press(RIGHT_SOFT);
        }
        waitFor(() -> MenuCanvas.state == 3, 10000);
        // Entry 0 of the title menu starts a new game.
        MenuCanvas.selection = 0;
        press(FIRE);
        // counters[0] reaching 20 is taken as the map being up and running.
        waitFor(() -> MainCanvas.instance.getScreen() == GameWorld.instance && ActionQueue.counters[0] >= 20, 20000);
    }

    /** Plays until no script runs, answering dialogs with the select key. */
    static void finishScripts() {
        for (int i = 0; i < 200 && GameWorld.eventStack.size() > 0; i++) {
            if (topType() == 2) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /**
     * Walks the player, a half tile a press, to the world point (x, y) of its feet, first
     * vertically, then horizontally, then takes one more step with faceKey, which turns it that
     * way.
     */
    static void walkTo(int x, int y, int faceKey) {
        // Each loop stops after 60 presses, so a blocked walk ends short of its target.
        for (int i = 0; i < 60 && GameWorld.player.getWorldY() != y; i++) {
            press(GameWorld.player.getWorldY() < y ? DOWN : UP);
        }
        for (int i = 0; i < 60 && GameWorld.player.getWorldX() != x; i++) {
            press(GameWorld.player.getWorldX() < x ? RIGHT : LEFT);
        }
        press(faceKey);
    }

    /** On the title or in-game menu, turns to the entry with the given action and selects it. */
    static void selectMenuEntry(int action) {
        waitFor(() -> MenuCanvas.state == 3, 10000);
        for (int i = 0; i < 10 && MenuCanvas.menuItems[MenuCanvas.selection] != action; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static int topType() {
        int size = GameWorld.eventStack.size();
        return size == 0 ? -1 : ((short[]) GameWorld.eventStack.elementAt(size - 1))[5];
    }

    static short[] top() {
        int size = GameWorld.eventStack.size();
        return size == 0 ? null : (short[]) GameWorld.eventStack.elementAt(size - 1);
    }

    /** Presses and releases a key on the display's event thread, as the phone does. */
    static void press(int key) {
        Display display = Display.getDisplay(WarFire.instance);
        display.callSerially(() -> MainCanvas.instance.keyPressed(key));
        // The key is held 60 ms and then given 200 ms, so the 10 fps loop sees both the press and
        // the release.
        sleep(60);
        display.callSerially(() -> MainCanvas.instance.keyReleased(key));
        sleep(200);
    }

    /** Taps the screen at (x, y) on the display's event thread. */
    static void tap(int x, int y) {
        Display display = Display.getDisplay(WarFire.instance);
        display.callSerially(() -> MainCanvas.instance.pointerPressed(x, y));
        sleep(60);
        display.callSerially(() -> MainCanvas.instance.pointerReleased(x, y));
        sleep(200);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits about n frames of the 10 frames a second loop. */
    static void frames(int n) {
        // At 10 frames a second, one frame is 100 ms.
        sleep(100L * n);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError, so JUnit reports the timeout as a test failure.
                throw new AssertionError("timed out waiting");
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

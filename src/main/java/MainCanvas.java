/*
 * Runs the game's frame loop on its own thread, routes painting, keys and taps to whichever screen
 * is current, and keeps three save slots in a record store. run requests a repaint every
 * msPerFrame milliseconds while not paused. paint clears the touch areas and lets the current
 * screen draw and register new ones, which pointerPressed then hit-tests. setScreen swaps screens
 * with the hide and show hooks, and setScreenSilently swaps them without. ensureSaveStore creates
 * six records on first launch, loadSaves reads records 1 to 3 into the static save arrays, and
 * saveSlot writes one of them back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends GameCanvas implements Runnable {
    private WarFire game;
    private static short savedState = -1;
    private boolean running;
    private boolean paused;
    private int fps;
    /**
     * 100 ms per frame targets about 10 frames per second.
     */
    private int msPerFrame = 100;
    private BaseScreen currentScreen;
    private GameWorld world;
    private MenuScreen loadingScreen;
    private MenuCanvas titleMenu;
    private ActionQueue actionQueue;
    /**
     * Id of the touch area held down, or 0 when none is held; pointerReleased sends the matching
     * release.
     */
    private int touchedArea;
    public static MainCanvas instance = null;
    static Sprite2 sharedSprite = null;
    public static boolean[] saveExists = new boolean[3];
    public static long[] saveTimestamps = new long[3];
    public static int[] saveFlagIndex = new int[3];
    public static int[] saveMoney = new int[3];
    public static int[] saveLevel = new int[3];
    static long startTime;
    private static MusicPlayer sound = new MusicPlayer();
    /**
     * Saved play time is playTimeBase plus the milliseconds since sessionStart.
     */
    static long sessionStart = 0L;
    static long playTimeBase = 0L;
    static String[] saveNames;
    static long[] savePlayTimes;
    static int[][] dataRecord;
    static int[] playerNum;
    public static int[] frameIndex;
    public static int[] keyIndices;

    public MainCanvas(WarFire game) {
        super(false);
        super.setFullScreenMode(true);
        instance = this;
        this.game = game;
        world = new GameWorld(this);
        loadingScreen = new MenuScreen(this);
        world.loadDialog("/text.szd", GameWorld.labelTable, null, 0, false);
        titleMenu = new MenuCanvas(this);
        actionQueue = new ActionQueue(this);
        startTime = System.currentTimeMillis();
    }

    public final void start() {
        // The running flag keeps a second call from starting another loop thread.
        if (!this.running) {
            this.running = true;
            (new Thread(this)).start();
        }
    }

    public void showNotify() {
        this.resume();
    }

    public void hideNotify() {
        this.pause();
    }

    public synchronized void pause() {
        if (!this.paused) {
            this.paused = true;
            // Music is released while the canvas is hidden; resume restarts it.
            sound.release();
        }
    }

    public void resume() {
        if (this.paused) {
            this.paused = false;

            try {
                // paused is cleared before this wait, so the loop paints again at once and only
                // the music waits a second.
                Thread.sleep(1000L);
            } catch (Exception e) {
            }

            sound.resume();
        }
    }

    public final void run() {
        long lastFpsTime = 0L;
        long unusedTime = 0L;
        int frameCount = 0;

        while (this.running) {
            long frameStart = System.currentTimeMillis();
            // no frame runs while the game is paused
            if (!this.paused) {
                // repaint only requests a paint, which the platform delivers later through paint,
                // so elapsed covers little of the drawing time.
                this.repaint();
            }

            long elapsed = System.currentTimeMillis() - frameStart;
            // Example: a pass that took 30 ms sleeps 70 ms; one over 100 ms does not sleep.
            if (elapsed < this.msPerFrame) {
                try {
                    Thread.sleep(this.msPerFrame - elapsed);
                } catch (Exception e) {
                }
            }

            // frames counted over the last second
            if (System.currentTimeMillis() - lastFpsTime > 1000L) {
                lastFpsTime = System.currentTimeMillis();
                this.fps = frameCount;
                frameCount = 0;
            } else {
                ++frameCount;
            }
        }

    }

    public final void shutdown() {
        if (this.game != null) {
            this.game.exitApp();
        }

    }

    // A frame in flight ends before pause releases the music, and none is painted after it.
    public synchronized void paint(Graphics graphics) {
        // Cleared even when paused or when no screen is set, so taps then find no area.
        GameUtil.touchAreas.removeAllElements();
        if (this.currentScreen != null && !this.paused) {
            this.currentScreen.paint(graphics);
        }

    }

    public void keyPressed(int keyCode) {
        if (this.currentScreen != null) {
            this.currentScreen.onKeyPressed(keyCode);
        }

    }

    public void keyReleased(int keyCode) {
        if (this.currentScreen != null) {
            this.currentScreen.onKeyReleased(keyCode);
        }

    }

    /**
     * A tap inside a touch area of the last frame is pressed as that area's id; where areas
     * overlap, the one registered last, drawn on top, takes it.
     */
    public void pointerPressed(int x, int y) {
        for (int i = GameUtil.touchAreas.size() - 1; i >= 0; i--) {
            int[] area = (int[]) GameUtil.touchAreas.elementAt(i);
            // Areas are {id, x, y, width, height} with half-open bounds: {5, 10, 20, 30, 40}
            // covers x 10 to 39 and y 20 to 59.
            if (x >= area[1] && y >= area[2] && x < area[1] + area[3] && y < area[2] + area[4]) {
                this.touchedArea = area[0];
                this.keyPressed(area[0]);
                return;
            }
        }
    }

    public void pointerReleased(int x, int y) {
        // Only the last pressed area gets a release, and a release with no area held does nothing.
        if (this.touchedArea != 0) {
            this.keyReleased(this.touchedArea);
            this.touchedArea = 0;
        }
    }

    /**
     * The old screen is hidden before the new one is shown. Setting the current screen again calls
     * neither hook, but skipBackground is still cleared and a collection still runs.
     */
    public final void setScreen(BaseScreen screen) {
        MenuScreen.skipBackground = false;
        if (this.currentScreen != screen) {
            if (this.currentScreen != null) {
                this.currentScreen.onHide();
            }

            if (screen != null) {
                screen.onShow();
            }

            this.currentScreen = screen;
        }

        System.gc();
    }

    public final BaseScreen getScreen() {
        return this.currentScreen;
    }

    public final Sprite2 getSharedSprite() {
        return sharedSprite;
    }

    public final void showLoadingScreen() {
        loadingScreen.resetScroll();
        this.setScreen(loadingScreen);
    }

    public final MenuCanvas getTitleMenu() {
        return titleMenu;
    }

    // switches screens without calling the hide/show hooks
    public final void setScreenSilently(BaseScreen screen) {
        // skipBackground stays set until the next setScreen call clears it.
        MenuScreen.skipBackground = true;
        if (this.currentScreen != screen) {
            this.currentScreen = screen;
        }

        System.gc();
    }

    public final void setLoadingScreen() {
        this.setScreenSilently(loadingScreen);
    }

    public final void showTitleMenu() {
        this.setScreen(titleMenu);
    }

    public final GameWorld getWorld() {
        return world;
    }

    public final void showWorld() {
        world.setSaveSlot(0);
        setScreen(world);
    }

    public final void replaceWithWorld() {
        this.setScreenSilently(world);
    }

    public final ActionQueue getActionQueue() {
        return actionQueue;
    }

    public final void loadGameData() {
        world.loadDialog("/data.szd", GameWorld.textTable, GameWorld.dialogTexts, 240, true);
        world.clearHook();
        titleMenu.showSplash();
    }

    /**
     * Returns true only when the store already had records; a first-time creation and any error
     * both return false. On creation, records 1 to 3 each hold one false boolean marking an empty
     * slot, and records 4 to 6 each hold the single byte 1.
     */
    public final boolean ensureSaveStore() {
        RecordStore store = null;
        try {
            int recordCount;
            if ((recordCount = (store = RecordStore.openRecordStore("EngineSanguos", true)).getNumRecords()) == 0) {
                for (int i = 0; i < 3; i++) {
                    ByteArrayOutputStream byteStream;
                    DataOutputStream out = new DataOutputStream(byteStream = new ByteArrayOutputStream());
                    byte[] data = null;
                    // Also marks each slot as empty in saveExists as its record is written.
                    out.writeBoolean(saveExists[i] = false);
                    byteStream.flush();
                    data = byteStream.toByteArray();
                    store.addRecord(data, 0, data.length);
                    byteStream.close();
                }

                for (int i = 0; i < 3; i++) {
                    byte[] data = new byte[]{(byte) 1};
                    store.addRecord(data, 0, data.length);
                }
            }

            store.closeRecordStore();
            // recordCount is the count from before any records were added.
            return recordCount != 0;
        } catch (Exception e) {
            closeStore(store);
            return false;
        }
    }

    /**
     * Closes a store that an error left open; one that is not open is left as it is.
     */
    static final void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads each slot in the order saveSlot writes it: exists flag, member count, member ids,
     * stage name, play time, timestamp, flag index, money and level. An empty slot keeps its
     * previous values in the arrays. An error ends the loop, so later slots are not read.
     */
    public final void loadSaves() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EngineSanguos", true);
            byte[] record = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream in = null;

            for (int i = 0; i < 3; i++) {
                // Slot i lives in record i + 1, matching the order ensureSaveStore created them
                // in.
                record = store.getRecord(i + 1);
                byteStream = new ByteArrayInputStream(record);
                in = new DataInputStream(byteStream);
                saveExists[i] = in.readBoolean();
                if (saveExists[i]) {
                    playerNum[i] = in.readInt();
                    // Room for three ids; the stored count decides how many are filled.
                    int[] members = new int[3];

                    for (int j = 0; j < playerNum[i]; j++) {
                        members[j] = in.readInt();
                    }

                    dataRecord[i] = members;
                    saveNames[i] = in.readUTF();
                    savePlayTimes[i] = in.readLong();
                    saveTimestamps[i] = in.readLong();
                    saveFlagIndex[i] = in.readInt();
                    saveMoney[i] = in.readInt();
                    saveLevel[i] = in.readInt();
                }

                byteStream.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("checkRms");
            closeStore(store);
        }
    }

    /**
     * Only slots below 3 are written. The record must already exist, since setRecord replaces it
     * rather than adding it. Returns false when the slot could not be written.
     */
    public final boolean saveSlot(int slot, boolean used) {
        // A slot of 3 or more returns true without writing anything.
        if (slot < 3) {
            saveExists[slot] = used;
            ByteArrayOutputStream byteStream = null;
            DataOutputStream out = null;
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("EngineSanguos", true);
                byteStream = new ByteArrayOutputStream();
                out = new DataOutputStream(byteStream);
                byte[] data = null;
                out.writeBoolean(saveExists[slot]);
                // Member count, then one id per party member, in the order loadSaves reads them.
                out.writeInt(GameWorld.partySize);

                for (int i = 0; i < GameWorld.partySize; i++) {
                    out.writeInt(GameWorld.partyOrderIds[i]);
                }

                out.writeUTF(GameWorld.stageName);
                // Example: playTimeBase 60000 with a session started 5000 ms ago stores 65000.
                out.writeLong(playTimeBase + System.currentTimeMillis() - sessionStart);
                out.writeLong(System.currentTimeMillis());

                // index of the first flag equal to 1 or 3, or -1 if there is none
                for (int i = 0; i < GameWorld.flagBytes.length + 1; i++) {
                    if (i < GameWorld.flagBytes.length && (GameWorld.flagBytes[i] == 1 || GameWorld.flagBytes[i] == 3)) {
                        out.writeInt(i);
                        break;
                    }

                    if (i >= GameWorld.flagBytes.length) {
                        out.writeInt(-1);
                        break;
                    }
                }

                out.writeInt(GameWorld.money);
                out.writeInt(GameWorld.unitLevels[0]);
                byteStream.flush();
                data = byteStream.toByteArray();
                store.setRecord(slot + 1, data, 0, data.length);
                byteStream.close();
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println("updateRms " + slot);
                closeStore(store);
                return false;
            }
        }

        return true;
    }

    public final void resetToTitle(short code) {
        world.clearAllState();
        GameUtil.musicTrack = "/mid/menu.mid";
        // Returning through setScreen runs the hide and show hooks.
        setScreen(titleMenu);
    }

    public static final MusicPlayer getSound() {
        return sound;
    }

    static {
        saveNames = new String[3];
        savePlayTimes = new long[3];
        dataRecord = new int[3][3];
        playerNum = new int[3];
        // Indices 0 to 24 map to themselves; 25 and 26 both map to 24.
        frameIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 24, 24};
        keyIndices = new int[]{0, 1, 3, 13, 22};
    }
}

/**
 * Runs loading and screen-change work on a background thread. Each queue method stores its
 * arguments in fields, sets the shared static state code and calls start. start zeros the shared
 * counters and launches a worker if none is running. The worker repeats the step that state
 * selects, calling into the canvas and its world, until counters[0] reaches 20 or more.
 */
public class ActionQueue implements Runnable {
    /**
     * The worker reads this on every loop pass, so a queue call made while the worker runs
     * switches it to the new step.
     */
    public static int state = 0;
    private boolean running;
    private int index;
    private int value;
    private MainCanvas canvas;
    public static ActionQueue instance;
    /**
     * Eight progress slots. Slot 0 at 20 or more stops the worker; slots 1 and 2 at 20 mark stage
     * entry and map load as done.
     */
    public static int[] counters;

    public ActionQueue(MainCanvas canvas) {
        this.running = false;
        this.canvas = canvas;
        instance = this;
    }

    public final synchronized void start() {
        // The zeroing also happens while a worker is running, so its end condition restarts with
        // the new request.
        for (int i = 0; i < ActionQueue.counters.length; ++i) {
            ActionQueue.counters[i] = 0;
        }
        // Only one worker thread runs at a time; a later queue call while it runs only changes
        // state and value. The worker stops under the same lock, so a call either reaches it or
        // starts the next one.
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public final void queueSetup(int value) {
        this.value = value;
        ActionQueue.state = 2;
        this.start();
    }

    public final void queueReload() {
        ActionQueue.state = 9;
        this.start();
    }

    public final void queueLeaveBattle() {
        ActionQueue.state = 8;
        this.start();
    }

    public final void queueReset() {
        ActionQueue.state = 10;
        this.start();
    }

    public final void queueLoadMap(int value) {
        this.value = value;
        ActionQueue.state = 6;
        this.start();
    }

    public final void queueEnterStage(int index, int value) {
        this.index = index;
        this.value = value;
        ActionQueue.state = 7;
        this.start();
    }

    public void run() {
        while (this.running) {
            try {
                // Each pass runs one step of the current state, and world calls repeat pass after
                // pass until their counter reaches 20.
                if (ActionQueue.state == 8) {
                    GameWorld.releaseBattle();
                    if (ActionQueue.counters[0] >= 20) {
                        this.canvas.replaceWithWorld();
                    }
                }
                else if (ActionQueue.state == 9) {
                    if (ActionQueue.counters[0] < 20) {
                        this.canvas.getWorld().reloadStage();
                    }
                    // This is checked after the reload, so the pass that brings counters[0] to 20
                    // also enters the world before the loop ends.
                    if (ActionQueue.counters[0] >= 20) {
                        this.canvas.getTitleMenu().enterWorld();
                    }
                }
                else if (ActionQueue.state == 10) {
                    GameWorld.instance.resetBattleData();
                    // 21 already passes the 20 limit, so the reset runs exactly once and the loop
                    // ends on this pass.
                    ActionQueue.counters[0] = 21;
                }
                else if (ActionQueue.state == 2) {
                    this.canvas.getWorld().runLoadStep(this.value);
                }
                else if (ActionQueue.state == 6) {
                    this.canvas.getWorld().loadMapData(this.value);
                    if (ActionQueue.counters[2] >= 20) {
                        // Completing a map load or stage entry (counter at 20) also ends the loop
                        // via counters[0].
                        ActionQueue.counters[0] = 20;
                        this.canvas.showWorld();
                    }
                }
                else if (ActionQueue.state == 7) {
                    this.canvas.getWorld().enterStage(this.index, this.value);
                    if (ActionQueue.counters[1] >= 20) {
                        ActionQueue.counters[0] = 20;
                        this.canvas.showWorld();
                    }
                }
                else if (ActionQueue.state == 4) {
                    this.canvas.getWorld().loadStep();
                }
                else if (ActionQueue.state == 3) {
                    if (this.canvas.getTitleMenu().getState() == 400) {
                        this.canvas.showTitleMenu();
                    }
                }
                else if (ActionQueue.state == 5) {}
                synchronized (this) {
                    if (ActionQueue.counters[0] >= 20) {
                        this.running = false;
                        break;
                    }
                }
            }
            catch (Exception ex) {
                // A failure in any step shuts the application down through WarFire.
                WarFire.instance.exitApp();
            }
        }
    }

    static {
        ActionQueue.counters = new int[8];
    }
}

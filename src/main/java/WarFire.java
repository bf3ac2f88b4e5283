/*
 * MIDlet entry point that keeps a static reference to itself and drives a MainCanvas through the
 * platform lifecycle, plus a helper that sends one text message.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class WarFire extends MIDlet {
    static WarFire instance = null;
    private MainCanvas canvas;
    private boolean started;

    public WarFire() {
        instance = this;
        this.canvas = new MainCanvas(this);
    }

    public void startApp() {
        // Only the first start loads data and shows the title menu; later calls, after pauseApp,
        // just resume the canvas.
        if (this.started) {
            this.canvas.resume();
        } else {
            this.canvas.loadGameData();
            this.canvas.start();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.showTitleMenu();
            this.started = true;
        }
    }

    public void pauseApp() {
        this.canvas.pause();
    }

    public void destroyApp(boolean isForce) {
    }

    public void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Returns true only when send completes, and any exception is swallowed. If the open fails,
     * conn stays null, so close throws and the inner catch absorbs it.
     */
    public static boolean sendSms() {
        boolean ret = false;
        MessageConnection conn = null;

        try {
            String uri = "sms://"+ GameWorld.labelTable[111];

            conn = (MessageConnection)Connector.open(uri);

            TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress("sms://"+ GameWorld.labelTable[111]);

            message.setPayloadText(GameWorld.labelTable[114]);
            conn.send(message);

            ret = true;
        } catch (Exception e){
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }
}

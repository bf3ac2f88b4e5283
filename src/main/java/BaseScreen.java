/*
 * Base for screens on a MainCanvas: paint and key handlers default to doing nothing, subclasses
 * must supply onShow and onHide, and getWidth and getHeight read the constructor's canvas,
 * returning 0 when none was given.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
    private MainCanvas canvas;

    public BaseScreen() {
    }

    public BaseScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void paint(Graphics graphics) {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public abstract void onShow();

    public abstract void onHide();

    protected static final MainCanvas getApp() {
        return MainCanvas.instance;
    }

    public final int getWidth() {
        return this.canvas != null ? this.canvas.getWidth() : 0;
    }

    public final int getHeight() {
        return this.canvas != null ? this.canvas.getHeight() : 0;
    }
}

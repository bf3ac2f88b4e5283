/*
 * Animated menu banner: every paint call first moves a horizontal scroll 10 pixels right, then
 * draws a 48-pixel band around mid-screen whose fill widens with the scroll and whose colour
 * changes each time the scroll wraps, with the logo image drawn at the scroll position. The first
 * paint after construction or resetScroll only clears the screen and loads the logo, so the banner
 * appears from the next call.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseScreen
{
    private int screenWidth;
    private int screenHeight;
    private int panelWidth;
    private int margin;
    private int panelX;
    private int centerY;
    private int scrollX;
    private int barY;
    private int scrollTimer;
    private int stripeStep;
    private int barX;
    private int scrollPeriod;
    /**
     * Fill colours, taken in turn by frameIndex modulo the array length.
     */
    private final int[] stripeColors = {16711680, 16710402, 196157, 194046, 1311486, 16646883};
    private int frameIndex = 0;
    private Sprite2 logoImage = null;
    /**
     * When set, the loading paint skips clearing the screen to black.
     */
    public static boolean skipBackground = false;
    private int idleLimit = 100;
    int tick = 0;

    public MenuScreen(MainCanvas canvas) {
        super(canvas);
        this.screenWidth = GameUtil.screenWidth();
        this.screenHeight = GameUtil.screenHeight();
        this.panelWidth = this.screenWidth - 20;
        this.margin = 10;
        this.panelX = (this.screenWidth - this.panelWidth) / 2;
        this.centerY = this.screenHeight / 2;
        this.initPositions();
    }

    private void initPositions() {
        this.scrollPeriod = 30;
        this.barX = this.panelX + 1;
        this.scrollTimer = this.scrollPeriod;
        this.stripeStep = 9;
        // Starts the scroll one pixel inside the panel, 11 pixels from the left; resetScroll and
        // wrapping use -24 instead.
        this.scrollX = this.barX;
        this.barY = this.centerY + 1;
    }

    public void paint(Graphics graphics) {
        this.advanceScroll();
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        if (this.logoImage == null) {
            if (!skipBackground) {
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }

            this.logoImage = GameUtil.loadSpriteFrame((byte)6, 8, "menu");
            return;
        }

        graphics.setColor(this.stripeColors[this.frameIndex % this.stripeColors.length]);
        // Fill width is scrollX plus 42, so the band fills in as the logo moves right.
        graphics.fillRect(0, GameUtil.screenHeight() / 2 - 18, this.scrollX + 42, 48);
        graphics.setColor(16777215);
        graphics.drawRect(0, GameUtil.screenHeight() / 2 - 18, GameUtil.screenWidth() - 1, 48);
        graphics.setClip(0, GameUtil.screenHeight() / 2 - 18, GameUtil.screenWidth() - 1, 48);
        // The low bit of scrollX / 10 picks the upper or lower 48-pixel half of the image,
        // alternating every 10 pixels of travel, left of the edge too. With the 10-pixel step
        // that is every frame.
        graphics.drawImage(this.logoImage.getImage(), this.scrollX, GameUtil.screenHeight() / 2 - 18 - (this.scrollX / 10 & 1) * 48, 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void resetScroll() {
        this.logoImage = null;
        this.scrollX = -24;
        this.scrollTimer = this.scrollPeriod;
    }

    /**
     * Wraps when scrollX reaches screen width plus 24: on a 240-pixel screen, starting at -24 it
     * takes 29 calls to reach 266, then it returns to -24 and the next colour is used.
     */
    public final void advanceScroll() {
        this.scrollX += 10;
        if (this.scrollX >= GameUtil.screenWidth() + 24) {
            ++this.frameIndex;
            this.scrollX = -24;
        }

    }

    public final void onKeyPressed(int keyCode) {
        GameUtil.keyToAction(keyCode);
    }

    public final void onShow() {
    }

    public final void onHide() {
    }
}

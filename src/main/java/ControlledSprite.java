/*
 * Sprite moved by directional calls: each move sets facing and direction to one cardinal code and
 * shifts half a tile through moveBy, whose checks decide the result. Each update refreshes the
 * screen position, advances the animation every second call, then runs onTick with frameCounter;
 * disabled sprites skip update and paint.
 */
import javax.microedition.lcdui.Graphics;

public class ControlledSprite extends Sprite
{
    public ControlledSprite(GameWorld world) {
        super(world);
    }

    public void updateScreenPos() {
        if (!this.isEnabled()) {
            return;
        }
        super.updateScreenPos();
        if (this.isEvenTick()) {
            this.stateTicks++;
        }
        this.onTick(this.frameCounter);
    }

    public void paint(Graphics graphics) {
        if (!this.isEnabled()) {
            return;
        }
        super.paint(graphics);
        // Registers a touch area covering the whole screen after each paint.
        GameUtil.addTouchArea(3, 20100, 0, 1, GameUtil.screenWidth(), GameUtil.screenHeight());
    }

    public boolean moveLeft(boolean pressed, int flags) {
        this.setFacing(2);
        this.setDirection(2);
        return this.moveBy(-halfW, 0, flags);
    }

    public boolean moveRight(boolean pressed, int flags) {
        this.setFacing(0);
        this.setDirection(0);
        return this.moveBy(halfW, 0, flags);
    }

    public boolean moveUp(boolean pressed, int flags) {
        this.setFacing(1);
        this.setDirection(1);
        return this.moveBy(0, -halfH, flags);
    }

    public boolean moveDown(boolean pressed, int flags) {
        this.setFacing(3);
        this.setDirection(3);
        return this.moveBy(0, halfH, flags);
    }
}

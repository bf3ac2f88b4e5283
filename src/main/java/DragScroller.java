/*
 * Moves and draws a sprite that follows a queue of world points, but draws, moves along the queue
 * and accepts points only while GameWorld.partySize is 2 or more. addPoint appends {x, y} arrays
 * to the inherited path vector. updateScreenPos converts the world position to screen space
 * through the camera. Once more than five points are queued, it heads for the second point and
 * either places the sprite on it, dropping the queue's head, or steps toward it. With five or
 * fewer points it returns to state 0, and moveBy clamps every move to the scroll range and the map
 * height.
 */
import javax.microedition.lcdui.Graphics;

public class DragScroller extends ControlledSprite {
    protected int targetPoint;
    protected boolean active = true;
    protected boolean shown = true;

    public DragScroller(GameWorld world) {
        super(world);
        this.setState(0);
    }

    public void onTick(int tick) {
    }

    public void updateScreenPos() {
        if (GameWorld.partySize < 2) {
            return;
        }
        super.screenX = super.worldX - super.world.getCameraX();
        super.screenY = super.worldY - super.world.getCameraY();
        // stateTicks grows only on even ticks, so it advances half as fast as the tick count.
        if (this.isEvenTick()) {
            ++super.stateTicks;
        }

        // Following stops once five points remain, so the five newest points stay queued until
        // more arrive.
        if (super.path.size() > 5) {
            if (this.getState() != 1) {
                this.setState(1);
            }

            this.targetPoint = 1;
            int[] point = (int[]) super.path.elementAt(this.targetPoint);
            int targetX = point[0];
            int targetY = point[1];
            int currentX = super.getWorldX();
            int currentY = super.getWorldY();
            int distanceX = Math.abs(targetX - currentX);
            int distanceY = Math.abs(targetY - currentY);
            super.direction = this.directionTo(currentX, currentY, targetX, targetY);
            this.setFacing(super.direction);
            this.setDirection(super.direction);
            // Each step covers the whole remaining gap on both axes. Example for direction 0 from
            // (10, 10) toward (20, 5): 10 + 10 >= 20 and 10 + 5 >= 5, so the sprite is placed on
            // (20, 5) and the head point is removed.
            int stepX = distanceX;
            int stepY = distanceY;
            // snap to the point once it would be reached, otherwise step towards it
            if (super.direction == 2) {
                if (currentX - stepX <= targetX && currentY - stepY <= targetY) {
                    // Index 0 is dropped while index 1 was the target, so the point just reached
                    // becomes the new head of the queue.
                    this.removeFirstPoint();
                    this.setWorldX(targetX);
                    this.setWorldY(targetY);
                } else {
                    this.moveBy(-stepX, -stepY, 3);
                }
            } else if (super.direction == 0) {
                if (currentX + stepX >= targetX && currentY + stepY >= targetY) {
                    this.removeFirstPoint();
                    this.setWorldX(targetX);
                    this.setWorldY(targetY);
                } else {
                    this.moveBy(stepX, stepY, 3);
                }
            } else if (super.direction == 1) {
                if (currentX + stepX >= targetX && currentY - stepY <= targetY) {
                    this.removeFirstPoint();
                    this.setWorldX(targetX);
                    this.setWorldY(targetY);
                } else {
                    this.moveBy(stepX, -stepY, 3);
                }
            } else if (super.direction == 3) {
                if (currentX - stepX <= targetX && currentY + stepY >= targetY) {
                    this.removeFirstPoint();
                    this.setWorldX(targetX);
                    this.setWorldY(targetY);
                } else {
                    this.moveBy(-stepX, stepY, 3);
                }
            }
        } else {
            this.setState(0);
        }

    }

    public void removeFirstPoint() {
        super.path.removeElementAt(0);
    }

    public void paint(Graphics graphics) {
        if (GameWorld.partySize < 2) {
            return;
        }
        super.paint(graphics);
    }

    /**
     * Clamps X to the range from getScrollMinX to getScrollMaxX less the sprite width, and Y to
     * the range from 0 to the map height less the sprite height. Each upper clamp runs after its
     * lower one, so it wins when the sprite is larger than the range. Returns true in every case.
     */
    public boolean moveBy(int deltaX, int deltaY, int speed) {
        super.worldX += deltaX;
        if (super.worldX < super.world.getScrollMinX()) {
            super.worldX = super.world.getScrollMinX();
        }

        int mapWidth = super.world.getScrollMaxX();
        if (super.worldX + this.getSpriteWidth() > mapWidth) {
            super.worldX = mapWidth - this.getSpriteWidth();
        }

        super.worldY += deltaY;
        if (super.worldY < 0) {
            super.worldY = 0;
        }

        // Example: 20 rows of 16-pixel tiles give 320, so a 32-pixel-high sprite stops at worldY
        // 288.
        int mapHeight = super.world.getTileMap().getMapRows() * GameUtil.tileHeight;
        if (super.worldY + this.getSpriteHeight() > mapHeight) {
            super.worldY = mapHeight - this.getSpriteHeight();
        }

        return true;
    }

    public final void addPoint(int x, int y) {
        if (GameWorld.partySize < 2) {
            return;
        }
        int[] point = {x, y};
        super.path.addElement(point);
    }

    public final void clearPoints() {
        super.path.removeAllElements();
    }

    // 0: right/down, 1: right/up, 2: left/up, 3: left/down
    public final int directionTo(int fromX, int fromY, int toX, int toY) {
        // Examples: (10, 10) to (20, 5) gives 0 at the first test, (20, 10) to (20, 5) gives 1,
        // (20, 5) to (10, 8) gives 2, and (20, 5) to (20, 8) gives 3.
        return fromX < toX ? 0 : (fromY > toY ? 1 : (fromX > toX && fromY <= toY ? 2 : 3));
    }

    public boolean moveLeft(boolean pressed, int speed) {
        return this.moveBy(-Sprite.halfW, -Sprite.halfH, speed);
    }

    public boolean moveRight(boolean pressed, int speed) {
        return this.moveBy(Sprite.halfW, Sprite.halfH, speed);
    }

    public boolean moveUp(boolean pressed, int speed) {
        return this.moveBy(Sprite.halfW, -Sprite.halfH, speed);
    }

    public boolean moveDown(boolean pressed, int speed) {
        return this.moveBy(-Sprite.halfW, Sprite.halfH, speed);
    }
}

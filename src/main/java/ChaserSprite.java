/*
 * Walks a sprite along its path of waypoints and reacts when it reaches the player. Each
 * updateScreenPos call refreshes the screen position and walk animation, then, once the pause
 * since the last waypoint has passed, steps toward the next waypoint, snapping onto it and calling
 * commitWaypoint on arrival; with no step under way it picks the next waypoint, turning back at
 * either end when status value 1 is set. moveBy selects the sprite when a step would reach the
 * player, and the next update turns that into resetChase, which pauses stepping and fires the
 * sprite's event frames.
 */
import javax.microedition.lcdui.Graphics;

public class ChaserSprite extends ControlledSprite
{
    /**
     * Set by resetChase and cleared on any update in which the sprite is not selected.
     */
    protected boolean chaseActive;
    /**
     * Index into path of the waypoint last reached; starts at 0.
     */
    protected int waypointIndex;
    /**
     * Index of the waypoint being walked to, waypointIndex plus or minus one.
     */
    protected int nextWaypoint;
    /**
     * True while walking toward nextWaypoint; commitWaypoint clears it so the next update picks a
     * new target.
     */
    protected boolean moving;
    /**
     * Walking direction along path: true toward the last entry, false toward entry 0.
     */
    protected boolean forward = true;
    /**
     * 0 when idle; resetChase sets it to 1 and each update counts it up until it passes 100 and
     * returns to 0, so stepping is held for 100 updates.
     */
    protected int cooldown = 0;
    /**
     * Time in milliseconds of the last commitWaypoint, used for the pause before leaving a
     * waypoint.
     */
    protected long lastWaypointTime;

    public ChaserSprite(GameWorld world) {
        super(world);
        this.setState(0);
        this.waypointIndex = 0;
    }

    /**
     * Left empty; this class's updateScreenPos does not call onTick.
     */
    public void onTick(int counter) {
    }

    /**
     * Replaces the inherited update without calling super, so it repeats the screen position and
     * animation steps itself. Disabled or inactive sprites return before anything but the cooldown
     * counter changes. Path handling needs at least two waypoints so that nextWaypoint is a valid
     * index.
     */
    public void updateScreenPos() {
        if (cooldown > 0) {
            int limit = 100;
            cooldown ++;
            if (cooldown > limit) {
                cooldown = 0;
            }
        }
        if (!this.isEnabled()) {
            return;
        }

        if (!this.isActive()) {
            return;
        }

        this.screenX = this.worldX - this.world.getCameraX();
        this.screenY = this.worldY - this.world.getCameraY();
        // isEvenTick advances a counter on each call, so the walk frame moves on every second
        // update.
        if (this.isEvenTick()) {
            this.stateTicks++;
        }

        if (this.path.size() > 1) {
            // pause between waypoints; almost none while hidden
            int delay = 700;
            if (!isVisible()) {
                delay = 10;
            }
            if(this.moving) {
                // lastWaypointTime starts at 0, so the first departure happens at once; after that
                // the sprite waits delay milliseconds at each waypoint.
                if (System.currentTimeMillis() - lastWaypointTime > delay) {
                    // Steps are taken only when the sprite has no parent, or when the player is
                    // attached to this sprite and the direction opposite the player differs from
                    // the current facing.
                    if ((this.getParent() == null) ||
                        (this.world.getPlayer() != null &&
                         this.world.getPlayer().getParent() == this &&
                         this.getOppositeDirection() != facing)) {
                        // Waypoint record: [0] and [1] are tile column and row, turned into world
                        // pixels here, [2] is the direction set at the waypoint, and [3] goes to
                        // setInput on arrival, where 16 selects state 0 and 0 selects state 1.
                        byte[] nextPos = (byte[])path.elementAt(nextWaypoint);
                        int wp_x = nextPos[0] * GameUtil.tileWidth;
                        int wp_y = nextPos[1] * GameUtil.tileHeight;
                        byte pos_facing = nextPos[3];
                        int cx = this.getWorldX(),
                            cy = this.getWorldY();

                        int dx = Math.abs(wp_x - cx);
                        int dy = Math.abs(wp_y - cy);
                        // Steps left is recomputed from the remaining distance every update, in
                        // half-tile units on the longer axis. For example, with halfW and halfH of
                        // 8 and 32 by 16 pixels to go, steps is 4 and the step is 8 by 4; under
                        // half a tile on both axes steps is 0 and so is the step.
                        int steps = Math.max(dx / halfW, dy / halfH);
                        // Switches to the walking animation; setState only restarts the frames
                        // when the state actually changes.
                        if (this.getState() != 1) {
                            setState(1);
                        }


                        // While the cooldown started by resetChase runs, no step is taken.
                        if (cooldown == 0) {
                            int sx = 0;
                            int sy = 0;
                            if (steps == 0) {
                                sx = 0;
                                sy = 0;
                            } else {
                                sx = dx / steps;
                                sy = dy / steps;
                            }

                            // Each facing moves along its own axis or diagonal while the step
                            // would not reach or pass the waypoint on the tested coordinates;
                            // otherwise the sprite snaps onto the waypoint, which absorbs the
                            // remainder left by the integer step, commitWaypoint records it, and
                            // the waypoint's input code sets the next animation state.
                            if (this.facing == 2) {//west
                                if (cx - sx > wp_x || cy - sy > wp_y) {
                                    // This class's moveBy may refuse the step and select the
                                    // sprite when a visible sprite would reach the player.
                                    this.moveBy(-sx, 0 ,0);
                                } else {
                                     this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 0) {//east
                                if (cx + sx < wp_x || cy + sy < wp_y) {
                                    this.moveBy(sx, 0 ,0);
                                } else {
                                    this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 1) {//north
                                if (cx + sx < wp_x || cy - sy > wp_y) {
                                    this.moveBy(0, -sy, 0);
                                } else {
                                    this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 3) {//south
                                if (cx - sx > wp_x || cy + sy < wp_y) {
                                    this.moveBy(0, sy, 0);
                                } else {
                                    this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 4) {//northwest
                                if (cx - sx > wp_x || cy - sy > wp_y) {
                                    this.moveBy(-sx, -sy, 0);
                                } else {
                                    this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 7) {//southeast
                                if (cx + sx < wp_x || cy + sy < wp_y) {
                                    this.moveBy(sx, sy, 0);
                                } else {
                                     this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 5) {//northeast
                                if (cx + sx < wp_x || cy - sy > wp_y) {
                                    this.moveBy(sx, -sy, 0);
                                } else {
                                     this.commitWaypoint();
                                     setWorldX(wp_x);
                                     setWorldY(wp_y);
                                     this.setInput(pos_facing);
                                }
                            } else
                            if (this.facing == 6) {//southwest
                                if (cx - sx > wp_x || cy + sy < wp_y) {
                                    this.moveBy(-sx, sy, 0);
                                } else {
                                    this.commitWaypoint();
                                    setWorldX(wp_x);
                                    setWorldY(wp_y);
                                    this.setInput(pos_facing);
                                }
                            }
                        }
                    }
                }
            }
            // Turns around at the ends so the path is walked back and forth: index 0 sets forward,
            // the last index clears it.
            if (this.waypointIndex == 0) {
                this.forward = true;
            } else if (this.waypointIndex == this.path.size() - 1) {
                this.forward = false;
            }
            // With no step under way, picks the next target and faces it.
            if (!this.moving) {
                // Status value 1 allows walking both ways; walking backward takes the direction
                // from the target waypoint's [2] through GameUtil.mapDirection.
                if ((byte)(this.getStatus() & 1) == 1) {
                    byte[] currentPos = (byte[])this.path.elementAt(this.waypointIndex);
                    if (this.forward) {
                        this.nextWaypoint = this.waypointIndex + 1;
                        byte[] nextPos = (byte[])this.path.elementAt(this.nextWaypoint);
                        this.setFacing( directionBetween(currentPos[0], currentPos[1], nextPos[0], nextPos[1]));
                        this.setDirection(currentPos[2]);
                    } else {
                        this.nextWaypoint = this.waypointIndex - 1;
                        byte[] nextPos = (byte[])this.path.elementAt(this.nextWaypoint);
                        this.setFacing( directionBetween(currentPos[0], currentPos[1], nextPos[0], nextPos[1]));
                        this.setDirection(GameUtil.mapDirection(nextPos[2]));
                    }
                    this.moving = true;
                } else {
                    // Without value 1 only forward walking starts, so once the last waypoint is
                    // reached moving stays false and the sprite stays there with that waypoint's
                    // direction.
                    byte[] previousPos = (byte[])this.path.elementAt(this.waypointIndex);
                    if (this.forward) {
                        this.nextWaypoint = this.waypointIndex + 1;
                        byte[] nextPos = (byte[])this.path.elementAt(this.nextWaypoint);
                        this.setFacing(directionBetween(previousPos[0], previousPos[1], nextPos[0], nextPos[1]));
                        this.moving = true;
                    }
                    this.setDirection(previousPos[2]);
                }
            }
        }


        // moveBy sets selected when a step would reach the player; resetChase clears it again, so
        // it runs once per such step.
        if(this.isSelected()) {
            this.resetChase();
        } else {
            this.chaseActive = false;
        }
    }

    /**
     * Pauses the chase: starts the cooldown only when visible, so a hidden sprite goes on stepping
     * at once; returns to state 0, clears selected and parent, marks chaseActive and offers the
     * event frames to processFrames with false.
     */
    public final void resetChase() {
        if (isVisible()) {
            cooldown = 1;
        }
        this.setState(0);
        this.setSelected(false);
        this.setParent(null);
        if (!this.chaseActive) {
            this.chaseActive = true;
        }
        processFrames(false);
    }

    /**
     * Marks arrival: the target becomes the current waypoint, the next update chooses a new
     * target, and the pause timer restarts.
     */
    public void commitWaypoint()
    {
        this.waypointIndex = this.nextWaypoint;
        this.moving = false;
        this.lastWaypointTime = System.currentTimeMillis();
    }

    /**
     * Draws nothing when disabled; ControlledSprite's paint repeats the check and also registers
     * the touch area.
     */
    public void paint(Graphics graphics) {

        if (!this.isEnabled()) {
            return;
        }
        super.paint(graphics);
    }

    /**
     * Replaces the tile-checked move: the flags are ignored and only the player test can block.
     * When the new position is in range of the player the sprite is selected, and a visible sprite
     * then stays put and returns false; a hidden one still moves.
     */
    public boolean moveBy(int pos_x, int pos_y, int flags) {

        if (isInRangeOfPlayer(this.getWorldX() + pos_x,
                                                this.getWorldY() + pos_y)) {
            this.setSelected(true);
            if (isVisible()) {
               return false;
            }
        }
        this.worldX += pos_x;
        this.worldY += pos_y;
        return true;
    }

    /**
     * True only for an enabled sprite and an existing player. If the player is attached to a
     * parent, the result is whether that parent is this sprite, with no distance test; otherwise
     * GameUtil.circlesOverlap decides, using the given point, the player's world position and half
     * a tile width and height.
     */
    public final boolean isInRangeOfPlayer(int x, int y)
    {
        if (!this.isEnabled()) {
            return false;
        }
        boolean valid = false;
        Sprite player = this.world.getPlayer();

        if (player != null)
        {
            int state = player.currentState();
            if (player.getParent() != null)
            {
                if (player.getParent() == this)
                {
                    valid = true;
                }
                else
                {
                    valid = false;
                }
            }
            else
            {
                if (GameUtil.circlesOverlap(x,
                        y,
                        player.getWorldX(),
                        player.getWorldY(), GameUtil.tileWidth/2, GameUtil.tileHeight/2))
                {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Compares anchor points of the two sprites: horizontal centre, and half a tile above the
     * bottom of the clip; offsets within 7 pixels count as level. For example, 20 pixels left of
     * the player and level gives 2, 20 left and 20 above gives 7, and within 7 pixels horizontally
     * it gives 1 when at or above the player, else 3.
     */
    public final int getDirectionToPlayer() {
        int selfX = this.getScreenX() + (this.getSpriteWidth() >> 1);
        int selfY = this.getScreenY() +
        (this.getSpriteHeight() -
                (GameUtil.tileHeight >> 1));
        int playerX = this.world.getPlayer().getScreenX() + (this.world.getPlayer().getSpriteWidth() >> 1);
        int playerY = this.world.getPlayer().getScreenY() +
        (this.world.getPlayer().getSpriteHeight() - (GameUtil.tileHeight >> 1));
        int dir = 0;
        if (selfX < playerX - 7) {
            if (selfY < playerY - 7) {
                dir = 7;
            } else {
                if (selfY > playerY + 7) {
                    dir = 5;
                } else {
                    dir = 2;
                }
            }
        } else {
            if (selfX > playerX + 7) {
                if (selfY < playerY - 7) {
                    dir = 6;
                } else {
                    if (selfY > playerY + 7) {
                        dir = 4;
                    } else {
                        dir = 0;
                    }
                }
            } else {
                if (selfY <= playerY) {
                    dir = 1;
                } else {
                    dir = 3;
                }
            }
        }
        return dir;
    }

    /**
     * These overrides move half a tile on both axes and leave facing and direction unchanged: left
     * goes up-left, right down-right, up up-right, down down-left.
     */
    public boolean moveLeft(boolean pressed, int flags) {
        return this.moveBy(-halfW, -halfH, flags);
    }

    public boolean moveRight(boolean pressed, int flags) {
        return this.moveBy(halfW, halfH, flags);
    }

    public boolean moveUp(boolean pressed, int flags) {
        return this.moveBy(halfW, -halfH, flags);
    }

    public boolean moveDown(boolean pressed, int flags) {
        return this.moveBy(-halfW, halfH, flags);
    }

    /**
     * Maps the step between two points to the facing codes used above: 0 east, 1 north, 2 west, 3
     * south, 4 north-west, 5 north-east, 6 south-west, 7 south-east, with y growing downward;
     * equal points keep the current facing. For example, from (3,5) to (2,4) gives 4.
     */
    public int directionBetween(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX && fromY == toY) {
            return this.facing;
        } else if (fromX > toX) {
            if (fromY > toY) {
                return 4;
            } else if (fromY < toY) {
                return 6;
            } else {
                return 2;
            }

        } else if (fromX < toX) {
            if (fromY > toY) {
                return 5;
            } else if (fromY < toY) {
                return 7;
            } else {
                return 0;
            }
        } else if (fromX == toX) {
            if (fromY > toY) {
                return 1;
            } else if (fromY < toY) {
                return 3;
            } else {
                return this.facing;
            }
        } else {
            return this.facing;
        }
    }

    /**
     * Swaps 0 with 2 and 1 with 3; codes 4 to 7 come back as getDirectionToPlayer returned them.
     */
    public final int getOppositeDirection() {
        int dir = this.getDirectionToPlayer();
        switch(dir) {
        case 0:
            dir = 2;
            break;
        case 1:
            dir = 3;
            break;
        case 2:
            dir = 0;
            break;
        case 3:
            dir = 1;
            break;
        }

        return dir;
    }
}

/*
 * Base game actor holding world and screen positions, animation state, facing and direction, a
 * status byte, a waypoint path and event frames. updateScreenPos maps world to screen through the
 * world's camera, and paint draws the frame chosen from state, direction and stateTicks using the
 * actor's template in GameWorld tables. moveBy applies tile, side and unit checks through
 * canOccupy and the world before changing the position and clamping it to the view limits. Status
 * value 2 enables the sprite and value 4 hides it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    public boolean visible = false;
    public int priority = 0;
    public byte layer = 0;
    protected int screenX;
    protected int screenY;
    protected int worldX;
    protected int worldY;
    /**
     * Counter behind isEvenTick; wraps at 1000.
     */
    protected int moveTicks = 0;
    protected GameWorld world = null;
    protected boolean selected = false;
    protected boolean locked = false;
    /**
     * Animation state: 0 uses the idle frames, 1 the walking frames; any other value shows the
     * first frame of the direction block.
     */
    protected int state;
    /**
     * Frame within the current state's range; paint wraps it to 0 when it reaches the range size.
     */
    protected int stateTicks;
    protected int frameOffset;
    protected int stateTime;
    protected long stateStart;
    protected int inputCode;
    protected int facing;
    protected int direction;
    /**
     * Per-side movement permission for facings 0 to 3; all start true.
     */
    private boolean[] sideEnabled = {true, true, true, true};
    /**
     * Half-tile sizes, computed once from the GameUtil tile size when the class loads.
     */
    static int halfW = GameUtil.tileWidth / 2;
    static int halfH = GameUtil.tileHeight / 2;
    public static final int[] dxByDir = new int[]{0, -halfW, halfW, 0};
    public static final int[] dyByDir = new int[]{halfH, 0, 0, -halfH};
    /**
     * Four probe offsets around the foot point, 11 pixels left and right, at 3 pixels above and at
     * the point itself; canOccupy tests them and paint sizes the shadow from them.
     */
    public static int[] probeDx = new int[]{-11, 11, 11, -11};
    public static int[] probeDy = new int[]{-3, -3, 0, 0};
    protected int speed = 4;
    protected int frameCounter;
    protected boolean active;
    protected boolean dead;
    protected boolean hidden = false;
    protected Sprite parent = null;
    protected Sprite next = null;
    protected Vector frameData = new Vector();
    /**
     * Waypoints as byte arrays, appended by addMove and walked by ChaserSprite.
     */
    protected Vector path = new Vector();
    protected int targetIndex = -1;
    protected int typeId;
    /**
     * Starts at 2, so a new sprite is enabled and visible.
     */
    protected byte statusFlags = 2;
    /**
     * Counter for the effect animation; as a byte it wraps negative, and drawEffect then resets it
     * to 0.
     */
    byte animTick = 0;
    int effectId;

    public Sprite(GameWorld world) {
        this.world = world;
        this.active = true;
    }

    public Sprite() {
    }

    /**
     * Needs world, which the no-argument constructor leaves null.
     */
    public void updateScreenPos() {
        this.screenX = this.worldX - this.world.getCameraX();
        this.screenY = this.worldY - this.world.getCameraY();
    }

    /**
     * Advances the counter on every call and is true on even counts, so every second call; two
     * calls per update would keep the same result each update.
     */
    public boolean isEvenTick() {
        ++this.moveTicks;
        if (this.moveTicks >= 1000) {
            this.moveTicks = 0;
        }

        if (this.moveTicks % 2 == 0)
            return true;
        return false;
    }

    /**
     * Draws nothing for a disabled sprite; otherwise the body, then any effect above it.
     */
    public void render(Graphics g) {

        if (!isEnabled()) {
            return;
        }
        this.paint(g);
        drawEffect(g);
    }

    public void paint(Graphics graphics) {
        // actorTemplates row for typeId: [0] clip id, [1] number of directions, [2] frames per
        // direction, [3] idle frames at the start of each direction block.
        byte framesPerDir = GameWorld.actorTemplates[this.typeId][2];
        byte idleFrames = GameWorld.actorTemplates[this.typeId][3];
        byte dirCount = GameWorld.actorTemplates[this.typeId][1];
        int dir = this.direction;
        // One-direction actors always use block 0; two-direction actors use block 0 for directions
        // 0 and 1 and block 1 for 2 and 3.
        if (dirCount == 1) {
            dir = 0;
        }

        if (dirCount == 2) {
            if (dir == 0 || dir == 1) {
                dir = 0;
            }

            if (dir == 2 || dir == 3) {
                dir = 1;
            }
        }

        if (dir == 2) {
            this.frameOffset = 2;
        } else if (dir == 0) {
            this.frameOffset = 0;
        } else if (dir == 1) {
            this.frameOffset = 1;
        } else if (dir == 3) {
            this.frameOffset = 3;
        }

        byte startFrame = 0;
        int frameCount = 0;
        // Walking plays the frames after the idle ones. Example: 6 frames per direction, 2 idle,
        // direction 2 of four, state 1 and stateTicks 3 give range size 4 and frame 3 + 2*6 + 2 =
        // 17.
        if (this.state == 1) {
            startFrame = idleFrames;
            frameCount = framesPerDir - idleFrames;
        } else if (this.state == 0) {
            startFrame = 0;
            frameCount = idleFrames;
        }

        if (this.stateTicks >= frameCount) {
            this.stateTicks = 0;
        }

        int frame = this.stateTicks + this.frameOffset * framesPerDir + startFrame;
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        if (this.getTypeId() < 35) {
            // ground shadow
            graphics.setColor(4212816);
            graphics.fillArc(this.screenX + probeDx[0], this.screenY + probeDy[0], probeDx[2] - probeDx[0], probeDy[2] - probeDy[0], 0, 360);
        }
        short[][][] clip = GameWorld.animClips[clipId];
        // Out-of-range frames fall back to frame 0.
        if (frame >= clip.length || frame >= framesPerDir * dirCount) {
            frame = 0;
        }

        short[][] parts = clip[frame];
        int partCount = parts.length;
        for(int part = 0; part < partCount; ++part) {
            // Each part holds x offset, y offset, a value passed on to drawFrame, and an image
            // code whose high byte picks the sheet in otherSprites, 255 meaning the last sheet,
            // and whose low byte picks the image.
            int sheet = parts[part][3] >> 8 & 255;
            Sprite2 image = null;
            if (sheet == 255) {
                image = GameWorld.otherSprites[GameWorld.otherSprites.length - 1][parts[part][3] & 255];
            } else {
                image = GameWorld.otherSprites[sheet][parts[part][3] & 255];
            }

            // Missing images are skipped.
            if (image != null) {
                image.drawFrame(graphics, this.screenX + parts[part][0], this.screenY + parts[part][1], 0, 0, image.getFrameWidth(), image.getFrameHeight(), Graphics.TOP | Graphics.LEFT, parts[part][2], 0);
            }
        }

    }

    public void setTarget(int target) {
        this.targetIndex = target;
    }

    public int getTarget() {
        return this.targetIndex;
    }

    public void setTypeId(int id) {
        this.typeId = id;
    }

    public int getTypeId() {
        return this.typeId;
    }

    public void onTick(int counter) {
    }

    /**
     * Changing state restarts its frames and timing; setting the same state keeps the animation
     * running.
     */
    public void setState(int newState) {
        if (this.state == newState) {
            return;
        } else {
            this.state = newState;
            this.stateTicks = 0;
            this.stateStart = System.currentTimeMillis();
            this.stateTime = 0;
        }
    }

    public int getState() {
        return this.state;
    }

    public final int currentState() {
        return this.state;
    }

    public final void setWorldX(int x) {
        this.worldX = x;
    }

    public final void setWorldY(int y) {
        this.worldY = y;
    }

    public final int getWorldX() {
        return this.worldX;
    }

    public final int getWorldY() {
        return this.worldY;
    }

    public final int getScreenX() {
        return this.screenX;
    }

    public final int getScreenY() {
        return this.screenY;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final int getLeft() {
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        return GameWorld.animClipBounds[clipId][0] + this.screenX;
    }

    public final int getRight() {
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        return GameWorld.animClipBounds[clipId][1] + this.screenX;
    }

    public final int getTop() {
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        return GameWorld.animClipBounds[clipId][2] + this.screenY;
    }

    public final int getBottom() {
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        return GameWorld.animClipBounds[clipId][3] + this.screenY;
    }

    public int getSpriteHeight() {
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        return GameWorld.animClipBounds[clipId][3] - GameWorld.animClipBounds[clipId][2];
    }

    public int getSpriteWidth() {
        byte clipId = GameWorld.actorTemplates[this.typeId][0];
        return GameWorld.animClipBounds[clipId][1] - GameWorld.animClipBounds[clipId][0];
    }

    /**
     * Reverses direction: 0 and 2 swap, 1 becomes 3, and any other value, 3 included, becomes 1.
     */
    public final void syncDirection() {
        if (this.direction == 2) {
            this.setDirection(0);
        } else if (this.direction == 0) {
            this.setDirection(2);
        } else if (this.direction == 1) {
            this.setDirection(3);
        } else {
            this.setDirection(1);
        }
    }

    public final void setDirection(int dir) {
        this.direction = dir;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * Input code 16 switches to state 0 and 0 to state 1; other codes are only stored.
     */
    public final void setInput(int code) {
        this.inputCode = code;
        if (this.inputCode == 16) {
            this.setState(0);
        }

        if (this.inputCode == 0) {
            this.setState(1);
        }
    }

    public final int getFacing() {
        return this.facing;
    }

    /**
     * Facing 10 disables the sprite and stores facing 0 instead.
     */
    public final void setFacing(int newFacing) {
        if (newFacing == 10) {
            this.setEnabled(false);
            this.facing = 0;
        } else {
            this.facing = newFacing;
        }

    }

    public int getFrameSteps() {
        return 1;
    }

    public int getMoveScale() {
        return 1;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isDead() {
        return this.dead;
    }

    public final void setStatus(byte flags) {
        this.statusFlags = flags;
    }

    public final byte getStatus() {
        return this.statusFlags;
    }

    public int getTileRow() {
        return this.getWorldY() / GameUtil.tileHeight;
    }

    public final void addFrame(byte[] frame) {
        this.frameData.addElement(frame);
    }

    public final void addMove(byte[] move) {
        this.path.addElement(move);
    }

    public final Vector getFrames() {
        return this.frameData;
    }

    public final boolean isSideEnabled(int side) {
        // Sides above 3, such as diagonal facings, are never enabled.
        if (side > 3) {
            return false;
        } else {
            return this.sideEnabled[side];
        }
    }

    protected final int lookupTile(int mapIndex, int x, int y) {
        int moveScale = this.getMoveScale();
        int frameSteps = this.getFrameSteps();
        return this.world.getTileMap().getTileId(mapIndex, x, y);
    }

    protected final short readTileData(int mapIndex, int x, int y) {
        return this.world.getTileMap().getTileType(mapIndex, x, y);
    }

    /**
     * A position is free only if its tile type is 0 or -32768, all four probe points pass
     * isTileBlocked, and extra points 2 pixels away pass too: all four diagonal neighbours when x
     * and y both lie on tile boundaries, left and right when only x does, up and down when only y
     * does, else the point itself. The first failing point returns false.
     */
    public final boolean canOccupy(int mapIndex, int x, int y) {
        short tileType = this.readTileData(mapIndex, x, y);
        if (tileType != 0 && tileType != -32768) {
            return false;
        }

        for(int probe = 0; probe < 4; ++probe) {
            if (!this.isTileBlocked(mapIndex, x + probeDx[probe], y + probeDy[probe])) {
                return false;
            }
        }

        byte offsetY = 2;
        byte offsetX = 2;
        int cellX = x % GameUtil.tileWidth;
        int cellY = y % GameUtil.tileHeight;
        if (cellX == 0 && cellY == 0) {
            if (!this.isTileBlocked(mapIndex, x - offsetX, y - offsetY)) {
                return false;
            }

            if (!this.isTileBlocked(mapIndex, x + offsetX, y - offsetY)) {
                return false;
            }

            if (!this.isTileBlocked(mapIndex, x - offsetX, y + offsetY)) {
                return false;
            }

            if (!this.isTileBlocked(mapIndex, x + offsetX, y + offsetY)) {
                return false;
            }
        } else if (cellX == 0 && cellY != 0) {
            if (!this.isTileBlocked(mapIndex, x + offsetX, y)) {
                return false;
            }

            if (!this.isTileBlocked(mapIndex, x - offsetX, y)) {
                return false;
            }
        } else if (cellX != 0 && cellY == 0) {
            if (!this.isTileBlocked(mapIndex, x, y - offsetY)) {
                return false;
            }

            if (!this.isTileBlocked(mapIndex, x, y + offsetY)) {
                return false;
            }
        } else {
            if (!this.isTileBlocked(mapIndex, x, y)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the tile id at the point is listed in the map's mapLabels entry for mapIndex;
     * canOccupy requires this for every point it tests.
     */
    public final boolean isTileBlocked(int mapIndex, int x, int y) {
        TileMap map = this.world.getTileMap();
        int tileId = this.lookupTile(mapIndex, x, y);
        for(int i = 0; i < map.mapLabels[mapIndex].length; ++i) {
            if (tileId == map.mapLabels[mapIndex][i]) {
                return true;
            }
        }

        return false;
    }

    public void setParent(Sprite parent) {
        this.parent = parent;
    }

    public Sprite getParent() {
        return this.parent;
    }

    public Sprite getNext() {
        return this.next;
    }

    public final boolean isEnabled() {
        return (this.getStatus() & 2) != 0;
    }

    public final void setEnabled(boolean enabled) {
        byte status = this.getStatus();
        byte newStatus;
        if (enabled) {
            newStatus = (byte)(status | 2);
        } else {
            // -3 clears only the value-2 flag and keeps the others.
            newStatus = (byte)(status & -3);
        }

        this.setStatus(newStatus);
    }

    public final boolean isVisible() {
        return (this.getStatus() & 4) == 0;
    }

    public final void drawEffect(Graphics graphics) {
        int effect = this.effectId;
        // Zero or a negative effectId means no effect. Otherwise it indexes expressionSprites.
        if (effect <= 0) {
            return;
        } else {
            if (this.animTick < 0) {
                this.animTick = 0;
            }

            byte clipId = GameWorld.actorTemplates[this.typeId][0];
            // The frame alternates every two calls: animTick 0 and 1 give frame 0, 2 and 3 give
            // frame 1.
            int halfTick = this.animTick / 2;
            int frame = halfTick % 2;
            int drawX = this.screenX;
            // Anchored by its bottom centre at the sprite's screen x, one sprite height above
            // screenY.
            int drawY = this.screenY - this.getSpriteHeight();
            GameWorld.expressionSprites[effect][frame].drawFrame(graphics, drawX, drawY, 0, 0, GameWorld.expressionSprites[effect][frame].getFrameWidth(), GameWorld.expressionSprites[effect][frame].getFrameHeight(), Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
            ++this.animTick;
        }
    }

    /**
     * Offers each event frame in order to checkEventTrigger and stops at the first that returns
     * true; with no frames nothing happens.
     */
    public void processFrames(boolean flag) {
        if (this.getFrames().size() <= 0) {
            return;
        } else {
            for(int i = 0; i < this.getFrames().size(); ++i) {
                if (GameWorld.instance.checkEventTrigger((byte[])this.getFrames().elementAt(i), flag)) {
                    return;
                }
            }

        }
    }

    /**
     * Flag value 2 skips the tile and side check on the last map; flag value 1 skips the unit
     * check, otherwise the move is refused when selectUnitAt returns true for the target. Each
     * axis is then handled alone: x below the scroll minimum is clamped and x at or past viewMaxX
     * undoes the x step; y below 16 is clamped and y at or past viewMaxY undoes the y step. The
     * result is still true after an undone step.
     */
    public boolean moveBy(int dx, int dy, int flags) {
        // Facings 4 to 7 fail isSideEnabled, so diagonal moves here need flag value 2.
        if ((flags & 2) == 0 && (!this.canOccupy(TileMap.mapCount - 1, this.worldX + dx, this.worldY + dy) || !this.isSideEnabled(this.facing))) {
            return false;
        } else if ((flags & 1) != 0 || !this.world.selectUnitAt(this.getWorldX() + dx, this.getWorldY() + dy)) {
            this.worldX += dx;
            if (this.worldX < this.world.getScrollMinX()) {
                this.worldX = this.world.getScrollMinX();
            }

            if (this.worldX >= GameWorld.viewMaxX) {
                this.worldX -= dx;
            }

            this.worldY += dy;
            if (this.worldY < 16) {
                this.worldY = 16;
            }

            if (this.worldY >= GameWorld.viewMaxY) {
                this.worldY -= dy;
            }

            return true;
        } else {
            return false;
        }
    }
}

/*
 * Draws an image, or one rectangular frame cut from a sprite sheet, at an anchored screen
 * position. A sprite made from a whole image keeps its origin at -1 and is drawn with the
 * requested anchor directly. One made with an origin and a frame size is drawn through a clip that
 * shows only that frame. draw and drawWithAnchor pass the full frame to drawFrame. A non-zero
 * transform takes the drawRegion path over the frame instead of clipping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {
    /**
     * An origin of -1 marks a sprite that draws its whole image; getOriginX and getOriginY report
     * it as 0.
     */
    private int originX = -1;
    private int originY = -1;
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int frameWidth;
    private int frameHeight;
    private Image image;

    public Sprite2() {
    }

    public Sprite2(Image image) {
        if (image == null) {
            this.image = null;
        } else {
            // The whole image counts as one frame, with the origins left at -1.
            this.frameWidth = image.getWidth();
            this.frameHeight = image.getHeight();
            this.image = image;
        }

    }

    public Sprite2(Image image, int originX, int originY, int frameWidth, int frameHeight) {
        // With a null image nothing else is set, so the frame sizes stay 0 and the origins -1.
        if (image == null) {
            this.image = null;
        } else {
            this.originX = originX;
            this.originY = originY;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.image = image;
            this.imageWidth = image.getWidth();
            this.imageHeight = image.getHeight();
        }

    }

    public final Image getImage() {
        return this.image;
    }

    public final void draw(Graphics graphics, int x, int y, int anchor) {
        this.drawWithAnchor(graphics, x, y, anchor, 0, 0);
    }

    public final void drawWithAnchor(Graphics graphics, int x, int y, int anchor, int transform, int flags) {
        // The region arguments are filled with 0, 0 and the frame size, so the whole frame is
        // drawn.
        this.drawFrame(graphics, x, y, 0, 0, this.getFrameWidth(), this.getFrameHeight(), anchor, transform, flags);
    }

    /**
     * The region is taken inside this sprite's frame.
     */
    public final void drawRegionFrame(Graphics graphics, int regionX, int regionY, int regionWidth, int regionHeight, int transform, int x, int y, int anchor) {
        // Example: region (4, 0) of a frame at origin (32, 16) reads the sheet from (36, 16).
        graphics.drawRegion(this.image, this.getOriginX() + regionX, this.getOriginY() + regionY, regionWidth, regionHeight, transform, x, y, anchor);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int regionX, int regionY, int regionWidth, int regionHeight, int anchor, int transform, int flags) {
        if (transform == 0) {
            if (this.originX >= 0) {
                // clip to the frame and shift the sheet so only this frame shows
                GameUtil.saveClip(graphics);
                // The clip takes the frame's top-left corner, which the anchor gives. For example,
                // a frame at origin (32, 0) drawn at (10, 10) places the sheet at (-22, 10), and
                // only the clipped area shows.
                x -= (anchor & Graphics.HCENTER) != 0 ? this.frameWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? this.frameWidth : 0;
                // Vertical example: with BOTTOM, a frame 24 high drawn at y 100 puts the clip top
                // at 76.
                y -= (anchor & Graphics.VCENTER) != 0 ? this.frameHeight / 2 : (anchor & Graphics.BOTTOM) != 0 ? this.frameHeight : 0;
                graphics.setClip(x, y, this.frameWidth, this.frameHeight);
                graphics.drawImage(this.image, x - this.originX, y - this.originY, 0);
                // The clip saved before setClip is put back so later drawing is not limited to
                // this frame.
                GameUtil.restoreClip(graphics);
            } else {
                graphics.drawImage(this.image, x, y, anchor);
            }
        } else {
            // drawRegion applies the anchor to the transformed region itself, so this path needs
            // no clip or offset.
            graphics.drawRegion(this.image, this.getOriginX(), this.getOriginY(), this.frameWidth, this.frameHeight, transform, x, y, anchor);
        }

    }

    public final int getOriginX() {
        if (this.originX >= 0) {
            return this.originX;
        }
        return 0;
    }

    public final int getOriginY() {
        if (this.originY >= 0) {
            return this.originY;
        }
        return 0;
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }
}

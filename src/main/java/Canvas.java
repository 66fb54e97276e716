/*
 * Holds a drawing state (tint, scale, flip transform, blend mode, origin, translate, colour and
 * render target) and applies it while passing fill, outline, line and image calls on to a
 * Graphics. Each draw goes through out(), which uses the current ImageBuffer's Graphics when a
 * target is set and the screen Graphics from setGraphics otherwise. Coordinates are offset by
 * origin plus translate. save and restore push and pop the whole state, so calls must be paired.
 * drawImage rebuilds the pixels as an RGB image when tint, scale or a mutable source call for it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tint is ARGB with 0x80 a channel as "unchanged"; scales are 10-bit fixed point (1024 = 1).
// An off-screen target is cleared to KEY, drawn back as transparent. Rotation is kept but not drawn: no art rotates.
public final class Canvas {
    public static final int NO_TINT = 0xff808080;
    private static final int KEY = 0xff00ff;
    /**
     * Indexed by the two flip bits after XOR with transform: 0 draws as is, 1 mirrored, 2 upside
     * down and 3 turned half a circle.
     */
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180};

    private Graphics graphics;
    private ImageBuffer target;
    private int tint = NO_TINT;
    private int rotation;
    private int scaleX = 1024, scaleY = 1024;
    private int pixelScaleX = 1, pixelScaleY = 1;
    private int transform;
    private int blendMode;
    private int originX, originY;
    private int translateX, translateY;
    private int color;
    /**
     * Each entry is an Object[] of the target and a 13-int snapshot. save writes the snapshot and
     * restore reads it in the same order, so the two must change together.
     */
    private Vector stack = new Vector();

    public Canvas() {
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    private Graphics out() {
        return target != null ? target.getGraphics() : graphics;
    }

    public final void save() {
        stack.addElement(new Object[]{target, new int[]{tint, rotation, scaleX, scaleY, pixelScaleX, pixelScaleY,
            transform, blendMode, originX, originY, translateX, translateY, color}});
    }

    public final void restore() {
        // Must follow a matching save, because lastElement throws on an empty stack.
        Object[] top = (Object[]) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        target = (ImageBuffer) top[0];
        int[] s = (int[]) top[1];
        tint = s[0];
        rotation = s[1];
        scaleX = s[2];
        scaleY = s[3];
        pixelScaleX = s[4];
        pixelScaleY = s[5];
        transform = s[6];
        blendMode = s[7];
        originX = s[8];
        originY = s[9];
        translateX = s[10];
        translateY = s[11];
        color = s[12];
    }

    /**
     * Leaves target, origin, translate and colour as they were, so only the per-sprite effects go
     * back to their defaults.
     */
    public final void resetState() {
        tint = NO_TINT;
        rotation = 0;
        scaleX = scaleY = 1024;
        pixelScaleX = pixelScaleY = 1;
        transform = 0;
        blendMode = 0;
    }

    public final int getTint() {
        return tint;
    }

    public final void setTint(int tint) {
        this.tint = tint;
    }

    public final int getRotation() {
        return rotation;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final int getScaleX() {
        return scaleX;
    }

    public final int getScaleY() {
        return scaleY;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final int getPixelScaleX() {
        return pixelScaleX;
    }

    public final int getPixelScaleY() {
        return pixelScaleY;
    }

    public final int getTransform() {
        return transform;
    }

    public final int getBlendMode() {
        return blendMode;
    }

    public final void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    public final void setTranslate(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public final int getClipX() {
        // Subtracts the origin but not the translate, so the clip is given relative to the origin.
        return out().getClipX() - originX;
    }

    public final int getClipY() {
        return out().getClipY() - originY;
    }

    public final int getClipWidth() {
        return out().getClipWidth();
    }

    public final int getClipHeight() {
        return out().getClipHeight();
    }

    /**
     * Fills the w by h area with the key colour, so pixels left unpainted become transparent when
     * drawImage later copies this mutable buffer. This does not select the buffer; setTarget does
     * that.
     */
    public final void prepareTarget(ImageBuffer buffer, int w, int h) {
        Graphics g = buffer.getGraphics();
        g.setColor(KEY);
        g.fillRect(0, 0, w, h);
    }

    public final void setTarget(ImageBuffer buffer) {
        target = buffer;
    }

    // SpritePlayer keeps no frame cache
    public final boolean isCached(ImageBuffer buffer) {
        return false;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void fillRect(int x, int y, int w, int h) {
        Graphics g = out();
        g.setColor(color);
        g.fillRect(originX + translateX + x, originY + translateY + y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        Graphics g = out();
        g.setColor(color);
        g.drawRect(originX + translateX + x, originY + translateY + y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        Graphics g = out();
        g.setColor(color);
        int dx = originX + translateX, dy = originY + translateY;
        g.drawLine(dx + x1, dy + y1, dx + x2, dy + y2);
    }

    // flip bit 1 mirrors left-right, bit 2 upside down
    public final void drawImage(ImageBuffer buffer, int x, int y, int flip, int anchor) {
        Image image = buffer.getImage();
        int sx = buffer.getOffsetX(), sy = buffer.getOffsetY();
        int w = buffer.getWidth(), h = buffer.getHeight();
        // The slow path runs for any tint, any scale other than 1024 or any mutable source, which
        // needs its key pixels cleared. Otherwise the stored region is drawn directly.
        if (tint != NO_TINT || scaleX != 1024 || scaleY != 1024 || image.isMutable()) {
            int[] argb = new int[w * h];
            image.getRGB(argb, 0, w, sx, sy, w, h);
            // The tint's top byte scales each pixel's alpha, so source alpha 255 under tint alpha
            // 128 becomes 255*128/255 = 128.
            int alpha = tint >>> 24;
            for (int i = argb.length; --i >= 0; ) {
                int c = argb[i];
                // Key-coloured pixels are cleared only in mutable images, and immutable art keeps
                // them. Pixels that are neither keyed nor tinted stay as they were read.
                if ((c & 0xffffff) == KEY && image.isMutable()) {
                    argb[i] = 0;
                } else if (tint != NO_TINT) {
                    // Each channel is multiplied by the tint channel and shifted right by 7. A
                    // tint channel of 200 with 128 gives 200*128>>7 = 200, with 64 gives 100, and
                    // with 255 gives 398, clamped to 255.
                    int r = Math.min(255, (c >> 16 & 255) * (tint >> 16 & 255) >> 7);
                    int g = Math.min(255, (c >> 8 & 255) * (tint >> 8 & 255) >> 7);
                    int b = Math.min(255, (c & 255) * (tint & 255) >> 7);
                    argb[i] = ((c >>> 24) * alpha / 255) << 24 | r << 16 | g << 8 | b;
                }
            }
            // Nearest-neighbour resize: width 20 at scaleX 512 gives 10, and each target column i
            // reads source column i*20/10 = 2i. Math.max keeps at least one pixel when the scale
            // rounds to zero.
            int sw = Math.max(1, w * scaleX >> 10), sh = Math.max(1, h * scaleY >> 10);
            if (sw != w || sh != h) {
                int[] scaled = new int[sw * sh];
                for (int j = 0; j < sh; j++) {
                    for (int i = 0; i < sw; i++) {
                        scaled[j * sw + i] = argb[(j * h / sh) * w + i * w / sw];
                    }
                }
                argb = scaled;
            }
            // The rebuilt image starts at 0,0 and has the scaled size, so the source offset and
            // size are replaced before drawing.
            image = Image.createRGBImage(argb, sw, sh, true);
            sx = sy = 0;
            w = sw;
            h = sh;
        }
        // XOR combines the call's flip with the canvas transform, so flip 1 under transform 1
        // draws unmirrored. The anchor applies to the position after origin and translate are
        // added.
        out().drawRegion(image, sx, sy, w, h, TRANSFORMS[(flip ^ transform) & 3],
            originX + translateX + x, originY + translateY + y, anchor);
    }
}

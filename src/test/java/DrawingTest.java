/*
 * Checks sprite timing, the mirrored, flipped and clipped drawing in Canvas, ImageBuffer's pixel
 * storage, Track sampling, the HUD renderer, the tile cache and ImageLoader's sharing of sprites.
 * These run on MicroEmulator with a bare Probe MIDlet started once, so that Image and Graphics
 * work. Each test builds its own target image and reads single pixels back through pixel to
 * compare plain RGB values.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprites, the renderer and the loader on MicroEmulator's device (a bare MIDlet gives Image and Graphics).
public class DrawingTest
{
    public static final class Probe extends MIDlet
    {
        /**
         * volatile because the emulator's thread sets the flag while the test thread polls it in
         * start.
         */
        static volatile boolean started;
        protected void startApp() { started = true; }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--usesystemclassloader",
                "--device", "org/microemu/device/large/device.xml", "DrawingTest$Probe"}));
        // A daemon thread lets the JVM exit after the tests although the emulator never returns.
        t.setDaemon(true);
        t.start();
        Emulator.until(() -> Probe.started, 30000);
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so the tests compare 0xRRGGBB values.
        return argb[0] & 0xffffff;
    }

    @Test
    public void frameTimingAndLooping()
    {
        // UpgradeMenu's cursor: 4 frames of 150 ms, looping
        SpritePlayer loop = new SpritePlayer(ImageLoader.load(0x400be, false));
        SpritePlayer once = new SpritePlayer(ImageLoader.load(0x400be, false), false);
        assertEquals(4, loop.getFrameCount());
        // 4 frames of 150 ms give 600.
        assertEquals(600, loop.getTotalTicks());
        // 149 ms stays in frame 0, and one more ms reaches 150 and frame 1.
        loop.advance(149);
        assertEquals(0, loop.getFrameIndex());
        loop.advance(1);
        assertEquals(1, loop.getFrameIndex());
        // The three steps move from frame 1 to 2, to 3, then wrap to 0.
        for (int i = 0; i < 3; i++) loop.advance(150); // a new player steps one frame a call at most
        assertEquals(0, loop.getFrameIndex());
        assertFalse(loop.isFinished());
        // Without looping, four steps stop on the last frame, 3, and report it finished instead of
        // wrapping.
        for (int i = 0; i < 4; i++) once.advance(150);
        assertEquals(3, once.getFrameIndex());
        assertTrue(once.isFinished());
        // 320 ms falls inside frame 2's span, 300 to 449.
        loop.seekTo(320);
        assertEquals(2, loop.getFrameIndex());
    }

    @Test
    public void flippedDraw()
    {
        // left half red, right half blue, drawn mirrored and upside down
        ImageBuffer source = new ImageBuffer(Image.createRGBImage(new int[]{
            0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff, 0xff00ff00, 0xff00ff00}, 2, 3, false));
        Image target = Image.createImage(2, 3);
        Canvas canvas = new Canvas();
        canvas.setGraphics(target.getGraphics());
        // Transform 1 mirrors left to right, so x 0 of the top row gets the blue pixel.
        canvas.drawImage(source, 0, 0, 1, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x0000ff, pixel(target, 0, 0));
        assertEquals(0xff0000, pixel(target, 1, 0));
        // Transform 2 turns the image upside down without mirroring, so the green bottom row lands
        // on top and the red-blue top row lands at the bottom.
        canvas.drawImage(source, 0, 0, 2, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x00ff00, pixel(target, 0, 0));
        assertEquals(0xff0000, pixel(target, 0, 2));
        // the clipped region starts at its offset: the right column
        source.setClip(1, 0, 1, 3);
        canvas.drawImage(source, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x0000ff, pixel(target, 0, 0));
        int[] argb = new int[1];
        // readPixels also counts from the clip's offset, so its (0, 0) is the source's blue pixel
        // at column 1, with its alpha.
        source.readPixels(argb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff0000ff, argb[0]);
    }

    @Test
    public void pixelsTakeALongerArray()
    {
        ImageBuffer buffer = new ImageBuffer(1, 1);
        buffer.setPixels(new int[]{1});
        buffer.setPixels(new int[]{2, 3});
        // The longer array replaces the first, and getPixels gives back both of its values.
        assertArrayEquals(new int[]{2, 3}, buffer.getPixels());
    }

    @Test
    public void trackHoldsItsFirstKeyBeforeIt() throws Exception
    {
        // one x-offset key at 10 ms, value 5
        Track track = new Track(1, 100);
        track.load(new DataInputStream(new ByteArrayInputStream(new byte[]{1, 0, 0, 0, 10, 1, 0, 5})), false);
        // Sampling at time 0, before the only key at 10 ms, yields that key's value instead of a
        // default.
        assertEquals(5, track.sample(0, false));
    }

    @Test
    public void hudNumberAndFrame()
    {
        HudRenderer.loadFont();
        HudRenderer.loadTiles();
        Image target = Image.createImage(120, 60);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 60);
        // any number of digits, the last one ending at x: a white 7 at 12..18
        HudRenderer.drawNumber(g, HudRenderer.digitFont, 7, -1, 20, 10, false);
        // x 14 lies inside the digit's 12..18 span, on row 10.
        assertEquals(0xffffff, pixel(target, 14, 10));
        // the top edge reaches the right corner
        HudRenderer.drawFrame(g, 40, 30, 60, 20);
        // x 90 is on the top edge, between the frame's left at 40 and its right at 40 + 60.
        assertEquals(0xc0a040, pixel(target, 90, 30));
        // 4.0 / 2.0 in 15-bit fixed point
        assertEquals(HudRenderer.toFixed(2), HudRenderer.fixedDiv(HudRenderer.toFixed(4), HudRenderer.toFixed(2)));
    }

    @Test
    public void tileCacheGrowsForAWiderView()
    {
        Engine.canvas = new Engine.Screen(); // the screen's size, without the game
        // The first load sizes the cache for a 48-wide view, and the second view is three times
        // wider with a 4x2 map, so the cache has to grow.
        TileRenderer.setViewport(0, 0, 48, 36);
        TileRenderer.load(new byte[]{1, 1, 1, 1}, 2, 2);
        TileRenderer.setViewport(0, 0, 144, 36);
        TileRenderer.load(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, 4, 2);
        // Tiles are drawn into the cache first, and paint then copies them to the target.
        TileRenderer.drawTiles(0, 0, 0, 0);
        Image target = Image.createImage(240, 320);
        TileRenderer.paint(target.getGraphics());
        assertEquals(0x4a7a3a, pixel(target, 120, 18)); // world 0's first tile, third column
    }

    @Test
    public void tintedDrawGoesThroughTheBuffer()
    {
        // the board's cell sprite, 48x36 of 0x285028 in a darker outline; red doubled by the tint
        SpritePlayer cell = new SpritePlayer(ImageLoader.load(0x2003e, false), false);
        Image target = Image.createImage(60, 60);
        Graphics g = target.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 60, 60);
        Canvas canvas = Strings.getRenderer();
        canvas.setTint(0xffff8080);
        cell.draw(g, 5, 5);
        // Resetting the tint lets the second draw check the untinted colour.
        canvas.setTint(Canvas.NO_TINT);
        assertEquals(0x4f5028, pixel(target, 20, 20));
        // (2, 2) and (55, 45) lie outside the 48x36 sprite drawn at (5, 5), which ends at (53,
        // 41), so the white ground stays there.
        assertEquals(0xffffff, pixel(target, 2, 2));
        assertEquals(0xffffff, pixel(target, 55, 45));
        cell.draw(g, 5, 5);
        // The untinted draw covers the same pixel with the sprite's own colour again.
        assertEquals(0x285028, pixel(target, 20, 20));
    }

    @Test
    public void loaderKeepsASpriteWhileAPlayerUsesIt()
    {
        Sprite sprite = ImageLoader.load(0x40047, false);
        SpritePlayer a = new SpritePlayer(sprite), b = new SpritePlayer(sprite);
        // With one of its two players released, the sprite stays cached and a load returns the
        // same object.
        a.release();
        assertSame(sprite, ImageLoader.load(0x40047, false));
        b.release();
        // After the last release, a load builds a new Sprite.
        assertNotSame(sprite, ImageLoader.load(0x40047, false));
    }
}

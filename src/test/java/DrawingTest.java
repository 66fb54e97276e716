import static org.junit.Assert.*;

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
        t.setDaemon(true);
        t.start();
        Emulator.until(() -> Probe.started, 30000);
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    @Test
    public void frameTimingAndLooping()
    {
        // UpgradeMenu's cursor: 4 frames of 150 ms, looping
        SpritePlayer loop = new SpritePlayer(ImageLoader.load(0x400be, false));
        SpritePlayer once = new SpritePlayer(ImageLoader.load(0x400be, false), false);
        assertEquals(4, loop.getFrameCount());
        assertEquals(600, loop.getTotalTicks());
        loop.advance(149);
        assertEquals(0, loop.getFrameIndex());
        loop.advance(1);
        assertEquals(1, loop.getFrameIndex());
        for (int i = 0; i < 3; i++) loop.advance(150); // a new player steps one frame a call at most
        assertEquals(0, loop.getFrameIndex());
        assertFalse(loop.isFinished());
        for (int i = 0; i < 4; i++) once.advance(150);
        assertEquals(3, once.getFrameIndex());
        assertTrue(once.isFinished());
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
        canvas.drawImage(source, 0, 0, 1, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x0000ff, pixel(target, 0, 0));
        assertEquals(0xff0000, pixel(target, 1, 0));
        canvas.drawImage(source, 0, 0, 2, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x00ff00, pixel(target, 0, 0));
        assertEquals(0xff0000, pixel(target, 0, 2));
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
        canvas.setTint(Canvas.NO_TINT);
        assertEquals(0x4f5028, pixel(target, 20, 20));
        assertEquals(0xffffff, pixel(target, 2, 2));
        assertEquals(0xffffff, pixel(target, 55, 45));
        cell.draw(g, 5, 5);
        assertEquals(0x285028, pixel(target, 20, 20));
    }

    @Test
    public void loaderKeepsASpriteWhileAPlayerUsesIt()
    {
        Sprite sprite = ImageLoader.load(0x40047, false);
        SpritePlayer a = new SpritePlayer(sprite), b = new SpritePlayer(sprite);
        a.release();
        assertSame(sprite, ImageLoader.load(0x40047, false));
        b.release();
        assertNotSame(sprite, ImageLoader.load(0x40047, false));
    }
}

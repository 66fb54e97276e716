/*
 * Connects the MIDlet to a full-screen lcdui Canvas and paces the frame loop. setMidlet and
 * initialize must run first: initialize makes the Screen and hands it to the display, and paint
 * calls into the stored midlet. Screen paints only while running is set; it lets the midlet render
 * and then draws the soft-key labels in screen coordinates. Key presses and releases go back to
 * the midlet as input events, while pause, sound and image loading pass through to Strings.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine
{
    /**
     * Target frame length in milliseconds, about 25 frames a second.
     */
    private static final int FRAME_TIME = 40;
    static Screen canvas;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static GameMidlet midlet;
    private static boolean running;
    private static long frameStart;

    public static void setMidlet(GameMidlet m)
    {
        midlet = m;
    }

    public static void initialize()
    {
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        GameMidlet.setDisplay(canvas);
    }

    // 0 pause, 1 resume (and the sound paused with pauseSound), 2 a frame has run
    public static void updateState(int state)
    {
        if (state != 2)
        {
            Strings.setPaused(state == 0);
        }
        if (state == 1)
        {
            Strings.resumeSound();
        }
    }

    public static void repaint()
    {
        canvas.repaint(0, 0, canvas.getWidth(), canvas.getHeight());
        // Blocks until the pending paint has run, so the frame is drawn before repaint returns.
        canvas.serviceRepaints();
    }

    public static void beginFrame()
    {
        frameStart = System.currentTimeMillis();
    }

    public static void endFrame()
    {
        // A frame that already took longer, say 55 ms, gives a negative wait and no sleep, and the
        // lost time is not made up.
        long wait = frameStart + FRAME_TIME - System.currentTimeMillis();
        if (wait > 0)
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public static void setRunning(boolean run)
    {
        running = run;
    }

    public static int getScreenWidth()
    {
        return canvas.getWidth();
    }

    public static int getScreenHeight()
    {
        return canvas.getHeight();
    }

    public static Image createImage(int id)
    {
        return Strings.loadImage(id);
    }

    public static GameMenu getMenu()
    {
        return Strings.getPlatformInfo();
    }

    public static void stopSound()
    {
        Strings.stopSound();
    }

    public static void pauseSound()
    {
        Strings.pauseSound();
    }

    public static void closeSound()
    {
        Strings.closeSound();
    }

    static final class Screen
        extends javax.microedition.lcdui.Canvas
    {
        protected void paint(Graphics g)
        {
            if (!running)
            {
                return;
            }
            midlet.render(g);
            // Undoes any translate and clip that render left behind, so the labels sit at the real
            // screen corners.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            drawLabel(g, Strings.getSoftKeyAction(1), Graphics.LEFT);
            drawLabel(g, Strings.getSoftKeyAction(3), Graphics.RIGHT);
        }

        private void drawLabel(Graphics g, int id, int anchor)
        {
            Object label = Strings.getLabel(id);
            if (label == null)
            {
                return;
            }
            int x = anchor == Graphics.LEFT ? 0 : getWidth();
            int y = getHeight();
            if (label instanceof Image)
            {
                g.drawImage((Image) label, x, y, Graphics.BOTTOM | anchor);
                return;
            }
            String text = (String) label;
            // Adds four pixels of padding on each side. The black box spans the soft-key height at
            // the bottom corner, and the white text sits 2 pixels above the bottom.
            int w = font.stringWidth(text) + 8;
            int h = Strings.getSoftKeyHeight();
            g.setColor(0);
            g.fillRect(anchor == Graphics.LEFT ? 0 : x - w, y - h, w, h);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(text, anchor == Graphics.LEFT ? 4 : x - 4, y - 2, Graphics.BOTTOM | anchor);
        }

        // a soft key (-6 left, -7 right) showing a command gives the command (event 3)
        protected void keyPressed(int keyCode)
        {
            if (Strings.isPaused())
            {
                return;
            }
            // When the soft key shows no command (-1), the press is passed on as an ordinary key,
            // event 0.
            int command = keyCode == -6 ? Strings.getSoftKeyAction(1) : keyCode == -7 ? Strings.getSoftKeyAction(3) : -1;
            if (command != -1)
            {
                midlet.onInput(3, command);
            }
            else
            {
                midlet.onInput(0, keyCode);
            }
        }

        protected void keyReleased(int keyCode)
        {
            // Releases are always sent as event 1, soft keys included.
            if (!Strings.isPaused())
            {
                midlet.onInput(1, keyCode);
            }
        }
    }
}

/*
 * Runs a frame loop that reschedules itself on the display's serial event queue. startApp queues
 * run through callSerially, and each run queues the next one until the app is paused or destroyed.
 * The first run does one-time setup. Each run then completes any pending resume, measures frame
 * time, averages it over the last eight frames and passes that average to the subclass update
 * before repainting. pauseApp, startApp and destroyApp only set flags and fire onLifecycle, and
 * run reads those flags. The scheduled flag, held under the instance lock, stops startApp from
 * queueing a second run while one is pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet
    extends MIDlet
    implements Runnable
{
    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame deltas in milliseconds. frameIndex is the next slot to
     * overwrite, and totalFrameTime is the sum of the entries, each clamped to 500.
     */
    private int[] frameTimes;
    private int totalFrameTime;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean destroying;
    private boolean paused;
    /**
     * Set by startApp on resume so that the next run fires onLifecycle(1) before stepping a frame.
     */
    private boolean resumePending;
    /**
     * True while a run is queued from startApp or the loop. It is read and written under the
     * instance lock.
     */
    private boolean scheduled;
    private static GameMidlet instance;
    /**
     * One-shot flag, static so requestFrameSkip can set it from anywhere. run clears it after the
     * frame it affects.
     */
    private static boolean frameSkip;
    private boolean ready;

    protected GameMidlet()
    {
    	ready = false;
        // Publishes this object for the static helpers getInstance, setDisplay and openUrl; a
        // later construction replaces it.
        instance = this;
        Engine.setMidlet(this);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public void run()
    {
        try
        {
            // First run only: allocate and clear the timing ring, then fire lifecycle event 2
            // before any frame is stepped.
            if (!initialized)
            {
                frameTimes = new int[8];
                resetFrameTimes();
                Engine.initialize();
                onLifecycle(2);
                initialized = true;
            }
            if (resumePending)
            {
                onLifecycle(1);
                Engine.updateState(1);
                paused = false;
                resumePending = false;
                Engine.repaint();
            }
            if (!paused && !destroyed)
            {
            	
                long now;
                int deltaTime;
                // Raw delta since the previous frame. After a resume, startApp reset
                // lastFrameTime, so the paused interval is not counted.
                deltaTime = (int)((now = System.currentTimeMillis()) - lastFrameTime);
                lastFrameTime = now;
                GameMidlet self = this;
                // Rolling sum: remove the oldest slot's clamped value and add the new one clamped
                // to 500 ms. Example: eight 40 ms frames give a sum of 320 and an average of 40. A
                // 2000 ms hitch replaces one 40 with 500, so the sum becomes 780 and the average
                // 97.
                totalFrameTime = totalFrameTime - (Math.min(frameTimes[frameIndex], 0x1f4));
                totalFrameTime = totalFrameTime + (Math.min(deltaTime, 0x1f4));
                frameTimes[frameIndex] = deltaTime;
                // The & 7 wraps the index across the eight slots.
                frameIndex = frameIndex + 1 & 7;
                deltaTime = (totalFrameTime >> 3);
                if (!frameSkip)
                {
                    GameMenu menu = Engine.getMenu();
                    self = this;
					int j;
					// Slot just written, wrapping 0 back to 7, so the menu receives the raw
					// unsmoothed delta of this frame.
					if((j = frameIndex - 1) < 0)
						j = 7;
					
					self = this;
					
                    menu.tick(self.frameTimes[j]);
                }
                frameSkip = false;
                Engine.beginFrame();
                update(deltaTime);
                Engine.updateState(2);
                Engine.repaint();
                Engine.endFrame();
            }
            Thread.yield();
        }
        catch (Exception e)
        {
            // swallowed; the finally block reschedules the next frame
        }
        finally
        {
            // While running, the loop requeues itself. Otherwise it clears scheduled under the
            // lock so that startApp can queue a fresh run.
            if (!destroyed && !paused)
            {
                Display.getDisplay(this).callSerially(this);
            }
            else
            {
                synchronized (this)
                {
                    scheduled = false;
                }
            }
        }
        // A non-forced destroy only set the flag, so teardown and notifyDestroyed happen here on
        // the event thread after the last frame.
        if (destroyed && !destroying)
        {
            if (Sound.ready)
            {
                Engine.stopSound();
                Engine.closeSound();
            }
            onLifecycle(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean forced)
    {
        if (Sound.ready)
        {
            Engine.stopSound();
            Engine.closeSound();
        }
        // A forced destroy fires event 3 at once and sets destroying, which makes run skip its own
        // teardown.
        destroying = forced;
        destroyed = true;
        if (forced)
        {
            onLifecycle(3);
            return;
        }
    }

    protected void pauseApp()
    {
        if (!paused)
        {
            if (Sound.ready)
            {
                Engine.pauseSound();
                Engine.stopSound();
            }
            onLifecycle(0);
            Engine.updateState(0);
            paused = true;
        }
    }

    protected void startApp()
    {
        if (started && paused)
        {
            // Restart the clock so that the first resumed delta excludes the paused time.
            lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this)
            {
                if (paused && !scheduled)
                {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        
        if (!started)
        {
            Engine.setRunning(true);
            synchronized (this)
            {
                if (!scheduled)
                {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void render(Graphics g);

    /**
     * Receives the average of the last eight frame times in ms, each clamped to 500. Called once
     * per running frame, between Engine.beginFrame and Engine.updateState(2).
     */
    public abstract void update(int deltaTime);

    public abstract void onInput(int event, int keyCode);

    /**
     * Event codes used here: 2 after first initialization, 1 on resume, 0 on pause, 3 on destroy.
     */
    public abstract void onLifecycle(int event);

    /**
     * Also restarts the clock. Needs frameTimes to be allocated, which the first run does.
     */
    protected final void resetFrameTimes()
    {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int index = 0; index < 8; index++)
        {
            frameTimes[index] = 0;
        }
        totalFrameTime = 0;
    }

    public static void setDisplay(Displayable screen)
    {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Returns false only if platformRequest throws. When platformRequest returns true, the midlet
     * destroys itself non-forced, which leaves teardown to the next run.
     */
    public static boolean openUrl(String url)
    {
    	boolean openResult = true;
        try
        {
            final boolean start=false;
            if (instance.platformRequest(url))
            {
                instance.destroyApp(start);
            }
        }
        catch (Exception ex)
        {
            openResult = false;
        }
        
        return openResult;
    }

    public static void requestFrameSkip()
    {
        frameSkip = true;
    }
}

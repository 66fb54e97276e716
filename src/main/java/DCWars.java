/*
 * Routes frames, keys and lifecycle events between the splash screen and the scene controller.
 * Until the splash has finished, or while its exit question is up, painting and keys go to the
 * splash; otherwise they go to the scenes. Lifecycle event 2 builds the fonts, the splash and the
 * scene controller, and event 5 marks the trial as over for update to act on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DCWars
    extends GameMidlet
{
    private SplashScreen splash;
    SceneController scenes;
    private boolean trialOver;
    private boolean exitShown;
    private int softKeyLeft;
    private int softKeyRight;

    public final void render(Graphics g)
    {
        if (!SplashScreen.finished || SplashScreen.confirmExit)
        {
            SplashScreen.screen = g;
            if (SplashScreen.finished)
            {
                splash.renderExit(g);
            }
            else
            {
                splash.renderStage(g);
            }
            // Each key recorded for the splash is used for one frame only.
            SplashScreen.clearLastKey();
            return;
        }
        scenes.paint(g);
    }

    public final void update(int deltaTime)
    {
        if (SplashScreen.finished && !SplashScreen.confirmExit)
        {
            // the trial's time ran out: its screen once no other switch is under way
            if (trialOver && SceneController.pendingTarget == -1)
            {
                trialOver = false;
                SceneController.pendingTarget = 28;
            }
            scenes.update(deltaTime);
        }
        // the exit question draws its own soft keys: the menu's are put away meanwhile
        if (SplashScreen.confirmExit != exitShown)
        {
            exitShown = SplashScreen.confirmExit;
            if (exitShown)
            {
                // The menu's soft key actions are kept here so they can be restored when the exit
                // question closes.
                softKeyLeft = Strings.getSoftKeyAction(1);
                softKeyRight = Strings.getSoftKeyAction(3);
                Strings.clearSoftKeys();
            }
            else
            {
                Strings.setSoftKey(softKeyLeft, 1);
                Strings.setSoftKey(softKeyRight, 3);
            }
        }
    }

    public final void onInput(int event, int keyCode)
    {
        if (!SplashScreen.finished || SplashScreen.confirmExit)
        {
            // Only event 0 records a key for the splash; other events are dropped.
            if (event == 0)
            {
                SplashScreen.lastKey = keyCode;
            }
            return;
        }
        scenes.onKey(keyCode, event);
    }

    public final void onLifecycle(int event)
    {
        switch (event)
        {
            case 0:
                // Suspend and resume reach the scenes only after the splash has finished.
                if (SplashScreen.finished)
                {
                    scenes.suspend();
                }
                break;
            case 1:
                if (SplashScreen.finished)
                {
                    scenes.resume();
                }
                break;
            case 2:
                OutlinedFont small = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0);
                OutlinedFont large = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFFFF, 0);
                OutlinedFont text = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0);
                splash = new SplashScreen();
                splash.loadImages();
                scenes = new SceneController(0x30000, new GameScreen3(this, small, large, text));
                break;
            case 5:
                trialOver = true;
                break;
        }
    }
}

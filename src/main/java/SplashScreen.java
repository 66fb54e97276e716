/*
 * Plays the startup sequence and the exit prompt as per-frame drawing steps. loadImages loads the
 * pictures and a music player. renderStage is called once per frame and walks a stage counter
 * through a timed logo, a sound prompt answered through lastKey and a scripted animation, then
 * frees its resources and raises finished. renderExit draws a two-step confirmation screen driven
 * by lastKey and exitStage. Layout values and the font are computed once in the static initializer
 * from the engine's screen size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen
{
    private static int titleY;
    private static int buttonY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * True only for a 128-pixel-wide screen. It selects the smaller set of layout constants below.
     */
    private static boolean smallScreen;
    private static int menuY;
    private static int textY;
    private static int bottomRowY;
    /**
     * Counter shared by drawHotGlow calls. It is wrapped to 0..4 after each call.
     */
    private static int animTick;
    private static Font font;
    public static boolean showLogo;
    /**
     * Raised once renderStage has released its resources on the last call of stage 25.
     */
    public static boolean finished;
    /**
     * Not assigned in this class. It must be non-null before drawHotGlow or renderExit runs.
     */
    public static Graphics screen;
    private Image background = null;
    private Image[] logoImages;
    private Image gameLogo;
    private Image soundAsk;
    private Image logo51 = null;
    private Image logo52 = null;
    /**
     * Background of exit step 1. Unlike most sequence images, it is not released at the end of the
     * sequence.
     */
    private Image lastScreen = null;
    private Image levelStar = null;
    private Image hotGlow = null;
    private Player music = null;
    /**
     * Counts calls within the timed stages -1, 1 and 25. It is reset to 0 when each of those
     * stages ends, so stage 25 starts from 0.
     */
    private int frameCount;
    /**
     * Starts at -1. Each renderStage call that reaches the end of the switch advances it by one.
     */
    private int stage = -1;
    private static int buttonRow;
    public static int lastKey;
    /**
     * 0 shows the first exit question and 1 the second screen. Key -6 advances it, and key -7 acts
     * on its current value.
     */
    private int exitStage;
    private String[] menuItems = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
            "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.portal.example"};
    /**
     * Cleared when -7 is pressed on exit step 0; nothing in this class sets it true.
     */
    public static boolean confirmExit;

    static
    {
        String[] strings = new String[]{"\u672c\u6e38\u620f\u4e3a\u8bd5\u73a9\u7248\u6e38\u620f",
                "\u8bd5\u73a9\u540e\u53ef\u81ea\u884c\u9009\u62e9", "\u8d2d\u4e70\u8be5\u6e38\u620f\u3002",
                "\u60a8\u5c1a\u672a\u8d2d\u4e70\u3002", "\u8d2d\u4e70\u4e00\u6b21\uff0c\u4ed8\u6b3e6\u5143\u3002",
                "(\u65e0\u6708\u79df\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c",
                "\u9700\u53d1\u90013\u6761\u77ed\u4fe1)",
                "\u5373\u53ef\u83b7\u5f97\u5b8c\u6574\u7248\u6e38\u620f\u3002", "\u6c38\u4e45\u4f7f\u7528\uff0c",
                "\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002", "\u5982\u6709\u4efb\u4f55\u7591\u95ee\uff0c",
                "\u8bf7\u4e0eACME\u5ba2\u670d\u8054\u7cfb\uff0c", "\u7535\u8bdd\uff1a010-55500000",
                "\u90ae\u7bb1\uff1asms@publisher.example"};
        String[] string = new String[]{"\u611f\u8c22\u60a8\u7684\u8d2d\u4e70\uff01",
                "\u672c\u6e38\u620f\u5df2\u8f6c\u4e3a\u5b8c\u6574\u7248\u6e38\u620f", "\u53ef\u6c38\u4e45\u4f7f\u7528\uff0c",
                "\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002", "\u5982\u6709\u4efb\u4f55\u7591\u95ee\uff0c",
                "\u8bf7\u4e0eACME\u5ba2\u670d\u8054\u7cfb\uff0c", "\u7535\u8bdd\uff1a010-55500000",
                "\u90ae\u7bb1\uff1asms@publisher.example"};
        screenWidth = Engine.getScreenWidth();
        screenHeight = Engine.getScreenHeight();
        smallScreen = screenWidth == 128;
        titleY = (smallScreen) ? 52 : 77;
        buttonY = (smallScreen) ? 79 : 116;
        menuY = (smallScreen) ? 37 : 54;
        // Splits the space below the title into thirds. On a 240 by 320 screen, titleY is 77,
        // textY is (320-77-64)/3 = 59 and bottomRowY is 59*2+77 = 195.
        textY = (screenHeight - titleY - ((smallScreen) ? 50 : 64)) / 3;
        bottomRowY = (textY << 1) + titleY;
        int[] heights = new int[3];
        heights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        // pick the font size whose height is closest to 18 pixels
        int bestDiff = 100;
        int bestIndex = -1;
        for (int index = 0; index < 3; index++)
        {
            // Strict < keeps the first of equally close sizes. With heights 12, 16 and 22, the
            // differences 6, 2 and 4 pick SIZE_MEDIUM.
            if (Math.abs(heights[index] - 18) < bestDiff)
            {
                bestIndex = index;
                bestDiff = Math.abs(heights[index] - 18);
            }
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, bestIndex == 0 ? Font.SIZE_SMALL : bestIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        showLogo = true;
        finished = false;
        // Soft-key label row, 20 pixels above the bottom edge. On a 320-pixel screen this is 300,
        // and renderExit draws the labels at 295.
        buttonRow = screenHeight - 18 - 2;
        confirmExit = false;
    }

    public static void clearLastKey()
    {
        // 16777215 matches no key code tested in renderStage or renderExit, so no key action fires
        // until a new code is stored.
        lastKey = 16777215;
    }

    /**
     * Shows one 22 by 10 strip of hotGlow by clipping to it and shifting the image up by frame
     * times 10. The counter is incremented before the division and wrapped after it, so five
     * successive calls show strips 0, 0, 1, 1, 1 and then repeat. The clip is reset to the full
     * screen afterwards so later drawing is not cut.
     */
    public final void drawHotGlow(int x, int y)
    {
        animTick++;
        int clipHeight = 10;
        int frame = animTick / 3;
        screen.setClip(x, y, 22, clipHeight);
        screen.drawImage(hotGlow, x, y - frame * clipHeight, Graphics.TOP | Graphics.LEFT);
        screen.setClip(0, 0, screenWidth, screenHeight);
        animTick %= 5;
    }

    public final void loadImages()
    {
        // Any failure stops loading at that point and prints a message, which leaves the remaining
        // fields null.
        try
        {
            gameLogo = Image.createImage("/logo2/gameLogo.png");
            soundAsk = Image.createImage("/logo2/soundAsk.png");

            background = Image.createImage("/logo2/bg.png");
            logoImages = new Image[6];
            for (int index = 0; index < 6; index++)
            {
                logoImages[index] = Image.createImage(
                        "/logo2/logo" + index + ".png");
            }
            logo51 = Image.createImage("/logo2/logo51.png");
            logo52 = Image.createImage("/logo2/logo52.png");
            lastScreen = Image.createImage("/logo2/last.png");

            levelStar = Image.createImage("/logo2/levelstar.png");
            hotGlow = Image.createImage("/logo2/hotG.png");

            // The player is only created here. Stage 0 starts it when sound is chosen, and stage
            // 25 closes it.
            music = Manager.createPlayer("".getClass().getResourceAsStream(
                    "/gj.mp3"), "audio/mpeg");
        }
        catch (Exception ex)
        {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Draws the current stage and decides whether to advance. Stages -1, 1 and 25 hold for 20, 10
     * and 10 calls using frameCount. Stage 0 waits for a key, and stages 2 to 24 each last one
     * call.
     */
    public final void renderStage(Graphics g)
    {
        // An 80 ms sleep in stages 2 to 25 paces the one-call-per-step animation regardless of
        // frame rate. It blocks the calling thread for that time.
        if (stage >= 2 && stage <= 25)
        {
            try
            {
                Thread.sleep(80L);
            }
            catch (Exception e)
            {
            }
        }
        switch (stage)
        {
            case -1:

                g.drawImage(gameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);

                g.drawImage(levelStar, 15, 160, Graphics.TOP | Graphics.LEFT);

                frameCount++;
                // After 20 calls, control falls through to stage++ and reaches the sound prompt.
                if (frameCount < 20)
                {
                    return;
                }
                frameCount = 0;
                break;
            

            case 0:

                g.drawImage(gameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(soundAsk, 0, 261, Graphics.TOP | Graphics.LEFT);
                g.drawImage(levelStar, 15, 160, Graphics.TOP | Graphics.LEFT);

                // Any other key, including the cleared value, returns without advancing, so the
                // prompt stays up until one of these codes arrives. In MIDP, 53 is the code of the
                // 5 digit key.
                switch (lastKey)
                {
                    // Confirm keys start the music and enable sound, then go directly to stage 1.
                    // The return skips the stage++ below.
                    case -5:
                    case -6:
                    case 53:
                        try
                        {
                            music.start();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        Sound.ready = true;
                        GameScreen3.setSoundEnabled(true);
                        stage = 1;
                        return;
                    // Sound off. The break leaves only the inner switch, so the return below still
                    // skips stage++ and stage 1 comes next.
                    case -7:
                        // Sound.ready is set on both branches, so GameMidlet's pause and destroy
                        // paths stop sound only after this prompt has been answered.
                        Sound.ready = true;
                        GameScreen3.setSoundEnabled(false);
                        stage = 1;
                        break;            	
                }

                return;
            case 1:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 46, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[0], 97, 139, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[1], 149, 139, Graphics.TOP | Graphics.LEFT);
                // Held for 10 calls, like stage -1.
                frameCount++;
                if (frameCount < 10)
                {
                    return;
                }
                frameCount = 0;
                break;
            // Stages 2 to 24 each redraw the background and a fixed arrangement of logo pieces.
            // Only the images and coordinates differ between steps, and each step lasts one call.
            case 2:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 46, 134, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[0], 97, 142, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[1], 149, 142, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 46, 143, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[0], 97, 151, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[1], 149, 151, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                break;
            case 5:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 95, 124, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 95, 123, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                break;
            case 8:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 95, 124, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 95, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 152, 118, Graphics.TOP | Graphics.LEFT);
                break;
            case 10:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 43, 124, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 147, 123, Graphics.TOP | Graphics.LEFT);
                break;
            case 11:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 43, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 97, 118, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 147, 124, Graphics.TOP | Graphics.LEFT);
                break;
            case 12:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 95, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 152, 118, Graphics.TOP | Graphics.LEFT);
                break;
            case 13:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 43, 124, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 147, 123, Graphics.TOP | Graphics.LEFT);
                break;
            case 14:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 43, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 145, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 147, 124, Graphics.TOP | Graphics.LEFT);
                break;
            case 15:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 143, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 152, 121, Graphics.TOP | Graphics.LEFT);
                break;
            case 16:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 47, 121, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 130, Graphics.TOP | Graphics.LEFT);
                break;
            case 17:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 43, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 126, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo51, 147, 124, Graphics.TOP | Graphics.LEFT);
                break;
            case 18:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 152, 122, Graphics.TOP | Graphics.LEFT);
                break;
            case 19:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 167, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                break;
            case 20:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 132, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[5], 152, 124, Graphics.TOP | Graphics.LEFT);
                break;
            case 21:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logo52, 147, 123, Graphics.TOP | Graphics.LEFT);
                break;
            case 22:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 124, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                break;
            case 23:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[4], 150, 150, Graphics.TOP | Graphics.LEFT);
                break;
            case 24:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[4], 150, 141, Graphics.TOP | Graphics.LEFT);
                break;
            case 25:

                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImages[4], 150, 133, Graphics.TOP | Graphics.LEFT);
                // On the tenth call of stage 25 (frameCount is 9 before the increment), the
                // sequence images are dropped and the player is closed. lastScreen and hotGlow
                // stay loaded, and renderExit and drawHotGlow still draw them.
                if (frameCount == 9)
                {
                    gameLogo = null;
                    soundAsk = null;
                    background = null;
                    for (int index = 0; index < 6; index++)
                    {
                        logoImages[index] = null;
                    }
                    logoImages = null;
                    logo51 = null;
                    logo52 = null;
                    levelStar = null;
                    try
                    {
                        // A failure to close is ignored, so the release always goes on to set
                        // finished.
                        music.close();
                    }
                    catch (Exception e)
                    {
                    }
                    music = null;
                    System.gc();
                    finished = true;
                }
                frameCount++;
                // After the tenth call, stage becomes 26. No case matches above 25, so later calls
                // draw nothing, skip the sleep and only keep incrementing stage.
                if (frameCount < 10)
                {
                    return;
                }
                frameCount = 0;
                break;
        }
        stage++;
    }

    /**
     * Acts on lastKey, then draws the current exit step. Key -6 advances exitStage, and reaching 2
     * passes a fixed address to DCWars.openUrl. Key -7 clears confirmExit on step 0 and calls
     * notifyDestroyed on step 1. The soft-key labels are drawn for every step.
     */
    public final void renderExit(Graphics graphics)
    {
        switch (lastKey)
        {
            case -6:
                // Pre-increment: the first -6 moves the step from 0 to 1, and the second reaches 2
                // and triggers the call.
                switch (++exitStage)
                {
                    case 2:
                        DCWars.openUrl(
                                "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
                        break;
                }
                break;
            case -7:
                switch (exitStage)
                {
                    case 0:
                        confirmExit = false;
                        break;
                    case 1:
                        GameMidlet.getInstance().notifyDestroyed();
                        break;
                }
                break;
        }
        switch (exitStage)
        {
            case 0:
                // The black fill goes through the static screen, while the texts below go through
                // the graphics parameter.
                screen.setColor(0);
                screen.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                graphics.drawImage(lastScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
        }
        graphics.setColor(0xffffff);
        int y = 88;
        switch (exitStage)
        {
            case 0:
                graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 160, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                // Items start at y 88 and step down 23 pixels, so the three items sit at 88, 111
                // and 134.
                for (int index = 0; index < menuItems.length; index++)
                {
                    graphics.drawString(menuItems[index], 120, y, Graphics.TOP | Graphics.HCENTER);
                    y += 23;
                }
                break;
        }
        // Step 0 gets one label pair and any other step the second pair.
        String leftLabel = ((exitStage == 0) ? "\u662f" : "\u786e\u8ba4");
        screen.setColor(16777215);
        // The left label is anchored at x 6 and the right one at screenWidth-6 with a RIGHT
        // anchor, both 5 pixels above buttonRow.
        drawOutlinedString(screen, leftLabel, 6, buttonRow - 5, Graphics.TOP | Graphics.LEFT, 16777215,
                           147813);
        
        String rightLabel = ((exitStage == 0) ? "\u5426" : "\u9000\u51fa");
        screen.setColor(16777215);
        drawOutlinedString(screen, rightLabel, screenWidth - 6, buttonRow - 5, Graphics.TOP | Graphics.RIGHT,
                           16777215, 147813);
    }

    /**
     * Draws a 1-pixel outline by drawing the text four times, offset left, right, up and down, in
     * the outline color, then once in place in the text color. It leaves the current color set to
     * textColor.
     */
    private static void drawOutlinedString(Graphics gr, String text, int x,
                                           int y, int anchor, int textColor, int outlineColor)
    {
        gr.setColor(outlineColor);
        gr.drawString(text, x - 1, y, anchor);
        gr.drawString(text, x + 1, y, anchor);
        gr.drawString(text, x, y - 1, anchor);
        gr.drawString(text, x, y + 1, anchor);
        gr.setColor(textColor);
        gr.drawString(text, x, y, anchor);
    }
}

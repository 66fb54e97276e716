/*
 * Draws heads-up display pieces with MIDP Graphics and supplies the small math helpers they use: a
 * table-based integer square root, a five-word XOR random generator, 15-bit fixed point and an
 * angle conversion. Sprite sets are loaded lazily into static fields by loadTiles, loadFont and
 * loadCornerTiles, and most draw and update methods read those fields without null checks, so the
 * matching loader must run first. The two-group particle effect runs initParticles, then
 * spawnGroup for groups 0 and 1, then updateParticles and renderParticles each frame while
 * isActive is set, with clearParticles dropping the arrays. Time-based animations take a delta
 * each frame: advanceScroll feeds the marquee in drawLabeledBar, and updatePulseTiles times arrow
 * pulses started by resetPulseTile.
 */
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {

    public static SpritePlayer digitFont;
    public static SpritePlayer[] frameTiles = null;
    public static SpritePlayer[] scrollArrows = null;
    /**
     * Per-arrow time since resetPulseTile, allocated together with scrollArrows in loadTiles; 200
     * or more means the pulse is over.
     */
    private static int[] shakeElapsed;
    private static short sqrtTable[];
    private static int iRnd = 0;
    /**
     * Starting index 0..15, taken from the clock so the sequence start depends on when the class
     * loads.
     */
    private static int iRndIdx = (int) (System.currentTimeMillis() >> 8) & 15;
    /**
     * Five-word state of nextRandom; the words are XOR-mixed in place on every call.
     */
    private static int iRndVal[] = {440777937, 1385877358, -210086711, 541049956, 838251821};
    /**
     * Ids passed to ImageLoader.load for the four corner sprites, in the order drawCorners places
     * them: top-left, top-right, bottom-right, bottom-left.
     */
    private static final int[] iconIds = {0x40049, 0x4004a, 0x40048, 0x40047};
    private static SpritePlayer[] cornerTiles;
    private static int scrollTime;
    /**
     * Per group (0 and 1), per particle: [0] x, [1] y, [2] a counter that is non-negative while
     * moving and negative while stopped, [3] a colour phase used only by type 3.
     */
    private static int particles[][][];
    private static int[] scatterX;
    private static int[] scatterY;
    private static int[] scatterWidth;
    private static int[] scatterHeight;
    private static int[] scatterColor;
    /**
     * Effect mode set by initParticles; 1 and 3 select special motion and drawing, any other value
     * the default.
     */
    public static int type = 0;
    /**
     * updateParticles and renderParticles do nothing while false; initParticles reads it without
     * setting it, and clearParticles resets it.
     */
    public static boolean isActive = false;
    private static int speed;
    private static int partSize1;
    private static int partSize2;
    private static boolean flashEnabled;
    /**
     * 0 while waiting for the next flash, 1 during a flash; flashTimer counts down the current
     * state.
     */
    private static int flashState;
    private static int flashTimer;

    static {
        String[] numberFrameNames = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    // Integer square roots of (n << 8) for n in 0..255
    public static void buildSqrtTable() {
        sqrtTable = new short[256];
        for (int n = 0; n < 256; n++) {
            int x = n << 8;
            int y = 0;
            // Sets bits from high to low, keeping each only if the square stays within x: n = 4
            // gives x = 1024 and y = 32. Bit 256 is always dropped, since 256 squared exceeds the
            // largest x, 65280.
            for (int sh = 256; sh != 0; sh >>= 1) {
                y ^= sh;
                if ((y * y) > x) y ^= sh;
            }
            sqrtTable[n] = (short) y;
        }
    }

    /**
     * Maps a full turn to 65536 units in 256 steps, truncating first: 90 gives 23040 / 360 = 64,
     * then 64 << 8 = 16384.
     */
    public static final int degreesToFixed(int degrees) { return ( degrees << 8) / 360 << 8; }
    public static int nextRandom(int maxValue) {
        // Java evaluates the left index before the increment, so word i is XORed with word i + 1
        // (both mod 5).
        iRndVal[iRndIdx % 5] ^= iRndVal[++iRndIdx % 5];
        // The index wraps to 0 after passing 23, keeping the shift below 24.
        iRndIdx = (iRndIdx > 23) ? 0 : iRndIdx;
        // Takes 8 state bits and scales them by maxValue / 256, so a positive maxValue yields
        // 0..maxValue-1; the result is also kept in iRnd.
        return iRnd = (((iRndVal[iRndIdx % 5] >> iRndIdx) & 0xFF) * maxValue) >> 8;
    }
    public static int scale(int squareSize, int maxValue, int numSquares) {
        // Truncating integer division: scale(50, 100, 10) is 5; a zero maxValue throws
        // ArithmeticException.
        return (squareSize * numSquares) / maxValue;
    }

    public static void drawTiledColumn(Graphics g, SpritePlayer sprite, int x, int y, int width, int height, int spacing, boolean clip, boolean drawFromTop) {
        // A negative height means the given y is the top; y moves down so the column always
        // extends upward from y.
        boolean negativeHeight = height < 0;
        if (negativeHeight) {
            height = -height;
            y += height;
        }

        int tileHeight = sprite.getOffsetHeight();
        // Rounds up: height 50 with 16-pixel tiles needs 4 cels.
        int numCels = height / tileHeight;
        if (height % tileHeight != 0) {
            ++numCels;
        }

        boolean drawSingle = numCels <= 1;
        int originalY = y;
        if (drawSingle) {
            sprite.draw(g, x, y);
            return;
        }

        // With custom spacing the count is rounded down instead, and spacing must then be nonzero.
        if (spacing != tileHeight) {
            numCels = height / spacing;
        }

        // Starts one step above the first tile because the loop adds spacing before each draw; for
        // height 50 with tile and spacing 16, drawing bottom-up starts at y - 50 and tiles land at
        // y-34, y-18 and y-2.
        y = (drawFromTop) ? (y) : (y - height + tileHeight - spacing);

        int originalClipX = 0;
        int originalClipY = 0;
        int originalClipWidth = 0;
        int originalClipHeight = 0;
        if (clip) {
            originalClipX = g.getClipX();
            originalClipY = g.getClipY();
            originalClipWidth = g.getClipWidth();
            originalClipHeight = g.getClipHeight();
            // The clip spans the column, centred horizontally on x and reaching height pixels
            // above the original y.
            g.setClip(x - (width >> 1), originalY - height, width, height);
        }

        for (int i = 0; i < numCels; i++) {
            y += spacing;
            // The last tile snaps to the original y so the bottom is exact; in the example it
            // lands at y instead of y+14.
            y = (i != numCels - 1) ? y : originalY;
            sprite.draw(g, x, y);
        }

        if (clip) {
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
        }
    }

    public static void loadTiles() {
        // Each set is loaded only once; later calls keep the existing sprites.
        if (frameTiles == null) {
            frameTiles = new SpritePlayer[8];
            frameTiles[0] = new SpritePlayer(ImageLoader.load(0x40064, false), false);

            frameTiles[1] = new SpritePlayer(ImageLoader.load( 0x40066, false), false);

            frameTiles[2] = new SpritePlayer(ImageLoader.load( 0x40063, false), false);

            frameTiles[3] = new SpritePlayer(ImageLoader.load( 0x40060, false), false);

            frameTiles[4] = new SpritePlayer(ImageLoader.load( 0x4005e, false), false);

            frameTiles[5] = new SpritePlayer(ImageLoader.load( 0x4005f, false), false);

            frameTiles[6] = new SpritePlayer(ImageLoader.load( 0x40061, false), false);

            frameTiles[7] = new SpritePlayer(ImageLoader.load( 0x40065, false), false);

        }
        if (scrollArrows == null) {
            scrollArrows = new SpritePlayer[4];
            // Allocated with the arrows, so updatePulseTiles and resetPulseTile need loadTiles to
            // have run.
            shakeElapsed = new int[4];
            scrollArrows[0] = new SpritePlayer(ImageLoader.load( new int[] { 0x20032, 0x20033 }, false), true);

            scrollArrows[1] = new SpritePlayer(ImageLoader.load( new int[] { 0x2002c, 0x2002d }, false), true);

            scrollArrows[2] = new SpritePlayer(ImageLoader.load( new int[] { 0x2002e, 0x2002f }, false), true);

            scrollArrows[3] = new SpritePlayer(ImageLoader.load( new int[] { 0x20030, 0x20031 }, false), true);

        }
    }

    public static void loadFont() {
        if (digitFont == null) {
            digitFont = new SpritePlayer(ImageLoader.load( 0x4004c, false), false);

        }

        // Runs on every call, but loadCornerTiles also loads only once.
        loadCornerTiles();
    }

    public static void drawNumber(Graphics g, SpritePlayer sprite, int number, int maxDigits, int x, int y, boolean centered) {
        int digitPosition = 0;

        // Drawing runs right to left from the right edge of a field as wide as the number
        // zero-padded to maxDigits; with maxDigits -1 that width is 0, so x itself is the right
        // edge.
        int worldX = x + measureNumber(number, maxDigits);
        boolean done = false;
        int lastFrame = 0;
        int originalFrame = 0;
        int numDigits = 0;
        int count = 1;
        // Counts digits against growing powers of ten: 305 passes 1, 10 and 100, giving 3; the
        // count stops past maxDigits unless maxDigits is -1.
        while ((numDigits <= maxDigits || maxDigits == -1) && number >= count) {
            count *= 10;
            numDigits++;
        }

        // Zero never enters the loop above but still draws one digit.
        if (number == 0) numDigits = 1;
        while (!done) {
            digitFont.setFrame(number % 10);
            // Each digit moves the pen left by its own width before it is drawn.
            worldX -= digitFont.getCurrentX();
            if (numDigits > digitPosition) digitFont.draw(g, worldX, y);
            else {
                // Leading positions advance by the width of a zero digit
                worldX += digitFont.getCurrentX();
                digitFont.setFrame(0);
                worldX -= digitFont.getCurrentX();
            }
            number /= 10;
            digitPosition++;
            // Unlimited mode stops after the highest digit; otherwise exactly maxDigits positions
            // are used, so 42 in 4 digits draws 2 and 4 and leaves two gaps as wide as a 0.
            if (maxDigits == -1) done = number == 0;
            else done = maxDigits == digitPosition;

        }

    }

    public static int measureNumber(int number, int maxDigits) {
        int width = 0;

        int digitValue = 0;
        int n = number;
        // Walks the digits of number padded to maxDigits, most significant first, so 42 with 4
        // digits sums the widths of 0, 0, 4 and 2; the number must fit in maxDigits digits so
        // every frame stays 0..9.
        for (int i = 0; i < maxDigits; i++) {
            int power = maxDigits - i - 1;
            int divisor = 1;
            // divisor becomes 10 to the power of power: power 0 leaves 1, power 3 starts at 10 and
            // multiplies twice more to 1000.
            if (power != 0) {
                divisor = 10;
                for (int j = 0; j < power - 1; j++)
                    divisor *= 10;
            }

            digitValue = n / divisor;
            digitFont.setFrame(digitValue);
            width += digitFont.getCurrentX();
            n -= digitValue * divisor;
        }

        return width;
    }

    public static int countDigits(int i) {
        int num = 0;
        int size = 1;
        // Divides by ten until one digit remains: 0 and 9 give 1, 305 gives 3, and negative values
        // give 1.
        for (num = i; num / 10 > 0; size++)
            num /= 10;

        return size;
    }

    public static int[] shuffle(int[] array, int size) {
        return shuffleRange(array, 0, size);
    }

    public static int[] shuffleRange(int[] array, int startIndex, int endIndex) {
        int size = endIndex - startIndex;
        // Swaps each slot with a random slot in the same range, in place; the returned array is
        // the one passed in.
        for (int i = startIndex; i < endIndex; i++) {
            int randomIndex = startIndex + nextRandom(size);
            int temp = array[i];
            array[i] = array[randomIndex];
            array[randomIndex] = temp;
        }
        return array;
    }

    public static void fillRectColor(Graphics g, int color, int x, int y, int width, int height) {
        // One row is enough: scanlength 0 makes drawRGB reuse it for every line, with alpha
        // processing on.
        int[] colorData = new int[width];

        for (int i = 0; i < width; i++)
            colorData[i] = color;

        // Leaves the clip set to this rectangle; callers must restore their own clip.
        g.setClip(x, y, width, height);
        g.drawRGB(colorData, 0, 0, x, y, width, height, true);
    }

    public static int getViewHeight() {
        // Falls back to a text line height when no title bar sprite exists.
        return GameScreen2.titleBar != null ? GameScreen2.titleBar.getOffsetHeight() : Strings.getLineHeight();
    }

    public static void loadCornerTiles() {
        if (cornerTiles == null) {
            cornerTiles = new SpritePlayer[4];

            for (int i = 0; i < 4; i++) {
                cornerTiles[i] = new SpritePlayer(ImageLoader.load( iconIds[i], false), true);

            }
        }
    }

    public static void advanceCornerTiles(int deltaTime) {
        // Does nothing before loadCornerTiles has run, unlike drawCorners, which needs the tiles.
        if (cornerTiles != null) {
            for (int i = 0; i < 4; i++)
                cornerTiles[i].advance(deltaTime);

        }
    }

    public static void drawCorners(Graphics g, int x, int y, int width, int height) {
        cornerTiles[0].draw(g, x, y);
        cornerTiles[1].draw(g, x + width, y);
        cornerTiles[2].draw(g, x + width, y + height);
        cornerTiles[3].draw(g, x, y + height);
    }

    public static void advanceScroll(int deltaTime) {
        scrollTime += deltaTime;
    }

    // Fixed-point helpers with 15 fractional bits
    public static int toFixed(int value) {
        return value << 15;
    }

    public static final int fixedMul(int a, int b) {
        // Widening to long keeps the product, which has 30 fraction bits, from overflowing: 1.5
        // (49152) times 2.0 (65536) gives 98304, which is 3.0.
        return (int) (((long) a * b) >> 15);
    }

    public static final int fixedDiv(int i, int j) {
        // The dividend is shifted in a long first to keep precision; a zero divisor throws
        // ArithmeticException.
        return (int) (((long) i << 15) / j);
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so -1.5 becomes -2.
     */
    public static final int fixedToInt(int fixed) { return fixed >> 15; }

    public static void updatePulseTiles(int deltaTime) {
        int currentSet = 0;

        for (int i = 0; i < 4; i++) {
            // The set index is read before advancing, so a set change made by advance is seen on
            // the next update.
            currentSet = scrollArrows[i].getSetIndex();
            scrollArrows[i].advance(deltaTime);

            // Set 1 is the pulse started by resetPulseTile; after 200 accumulated time units it
            // switches back to set 0, and the counter stays at 200 or more until the next reset.
            if (currentSet == 1 && shakeElapsed[i] < 200) {
                shakeElapsed[i] += deltaTime;
                if (shakeElapsed[i] >= 200) scrollArrows[i].selectSet(0, -1, true);

            }
        }
    }

    public static void resetPulseTile(int index) {
        scrollArrows[index].selectSet(1, 1, true);
        shakeElapsed[index] = 0;
    }

    public static void initParticles(int targetState) {
        // Group arrays are allocated once and reused across calls; clearParticles nulls them.
        if (scatterX == null) {
            scatterX = new int[2];
            scatterY = new int[2];
            scatterWidth = new int[2];
            scatterHeight = new int[2];
            scatterColor = new int[2];
        }
        // Fresh, empty groups: spawnGroup must fill both 0 and 1 before updateParticles or
        // renderParticles runs with isActive set.
        particles = new int[2][][];
        type = targetState;
        if (isActive && type == 1) {
            // Scales with the screen only when already active and type 1: a 320-pixel screen gives
            // speed 21 and sizes 10 and 16.
            speed = GameScreen.screenHeight / 15;
            partSize1 = GameScreen.screenHeight / 30;
            partSize2 = GameScreen.screenHeight / 20;
        } else {
            speed = 1;
            partSize1 = partSize2 = type == 3 ? 2 : 3;
            // In this branch partSize2 ends as 2, while partSize1 is 2 for type 3 and 3 otherwise.
            partSize2 = 2;
        }
        flashEnabled = type == 1;
        if (flashEnabled) {
            flashState = 0;
            // The first flash comes after 20000 time units.
            flashTimer = 20000;
        }
    }

    public static void spawnGroup(int i, int x, int y, int width, int height, int color, int step) {
        scatterX[i] = x;
        scatterY[i] = 0;
        scatterWidth[i] = width;
        scatterHeight[i] = height;
        scatterColor[i] = color;
        // One particle per step pixels of width, rounded down: width 120 with step 4 gives 30.
        particles[i] = new int[width / step][4];
        for (int j = 0; j < particles[i].length; j++) {
            // x offsets go up to 1.5 times the particle count in steps, so with 30 particles x
            // ranges over groupX + 0..44 * step, past the width.
            particles[i][j][0] = scatterX[i] + nextRandom((particles[i].length * 3) >> 1) * step;
            particles[i][j][1] = scatterY[i] + nextRandom(scatterHeight[i]);
            // The counter starts at 0..7 for type 1 and 0..126 otherwise.
            particles[i][j][2] = type == 1 ? nextRandom(8) : nextRandom(64) + nextRandom(64);
            if (type == 3) {
                particles[i][j][3] = nextRandom(512);
                // Bitwise NOT gives about half the particles a negative phase; renderParticles
                // keeps that sign while the magnitude cycles.
                if (nextRandom(20) < 10) particles[i][j][3] =~particles[i][j][3];
            }
        }
    }

    public static void clearParticles() {
        scatterX = null;
        scatterY = null;
        scatterWidth = null;
        scatterHeight = null;
        scatterColor = null;
        particles = null;
        isActive = false;
    }

    public static void updateParticles(int iTime) {
        int r;
        if (isActive) {
            if (flashEnabled) {
                flashTimer -= iTime;
                // State 0 waits, then state 1 lasts 150 units, then a new wait of 10000..19999
                // units starts.
                if (flashTimer < 0) {
                    if (flashState == 0) {
                        flashState = 1;
                        flashTimer = 150;
                    } else if (flashState == 1) {
                        flashState = 0;
                        flashTimer = 10000 + nextRandom(10000);
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < particles[i].length; j++) {
                    // Only particles with a non-negative counter move; stopped ones hold their
                    // place.
                    if (particles[i][j][2] >= 0) {
                        // Type 1 moves 3 left per update; other types step 0 or 1 left at random,
                        // since nextRandom(1) is always 0. All fall by speed.
                        if (type == 1) {
                            particles[i][j][0] -= 3;
                        } else particles[i][j][0] += nextRandom(1) - nextRandom(2);
                        particles[i][j][1] += speed;
                    }
                    // Respawn when a particle passes the group's left edge or bottom, or its
                    // stopped countdown reaches -8.
                    if (particles[i][j][0] < scatterX[i] || particles[i][j][1] > scatterY[i] + scatterHeight[i] || particles[i][j][2] == -8) {
                        // Respawn x uses width / count as the step, matching spawnGroup's spread;
                        // y starts up to 19 above the group top.
                        r = nextRandom((particles[i].length * 3) >> 1) * (scatterWidth[i] / particles[i].length);
                        particles[i][j][0] = scatterX[i] + (r);
                        particles[i][j][1] = scatterY[i] - nextRandom(20);
                        r = type == 1 ? nextRandom(8) : nextRandom(64) + nextRandom(64);
                        particles[i][j][2] = r;
                    } else if (particles[i][j][2] < 0 || (i == 0 ? particles[i][j][0] < (TileMap.rowCount * 36) : particles[i][j][0] <= (TileMap.rowCount * 36) && particles[i][j][1] >= (GameScreen.screenHeight >> 1))) {
                        --particles[i][j][2];
                    }
                }

            }

        }
    }

    public static void renderParticles(Graphics g) {
        if (isActive) {
            boolean fullScreenDone = false;

            int num = 0;

            // During a flash while GameScreen2.state is 4, the whole screen is filled and no
            // particles are drawn that frame.
            if (flashEnabled && flashState == 1) {
                if (GameScreen2.state == 4) {
                    // As the 150-unit flash counts down, the first colour shows while the timer is
                    // in 75..125 or 25..50, and the second otherwise.
                    if ((flashTimer >= 25 && flashTimer <= 50) || (flashTimer >= 75 && flashTimer <= 125)) {
                        num = -1862270977;
                    } else num = -1879048192;

                    fillRectColor(g, num, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    fullScreenDone = true;
                }
            }

            if (!fullScreenDone) {
                int screenY = 0;

                // The clip is widened to the whole screen and left that way.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < particles[i].length; j++) {
                        screenY = particles[i][j][1] - TileRenderer.scrollY;

                        // Scrolled y wraps into view: on a 320-pixel screen, -10 becomes 230 and
                        // 330 becomes 10.
                        if (screenY < 0) screenY += (GameScreen.screenHeight - (GameScreen.screenHeight >> 2));

                        if (screenY > GameScreen.screenHeight) screenY -= GameScreen.screenHeight;

                        if (particles[i][j][2] >= 0) {
                            if (type == 3) {
                                int val = 12952884;
                                // For a negative phase, NOT recovers the magnitude; val then rises
                                // to 256 and falls back over 512 steps, so phase 300 gives 212.
                                if ((num = particles[i][j][3]) < 0) num ^= 0xffffffff;
                                val = num <= 256 ? num : 512 - num;
                                g.setColor(((val * 183 >> 8) << 16) + ((val * 136 >> 8) << 8) + (val * 27 >> 8) + 924953);
                                // The phase advances 8 per frame and wraps past 512, and NOT
                                // restores the stored sign.
                                num += 8;
                                if (num > 512) num = 0;
                                if (particles[i][j][3] < 0) num =~num;
                                particles[i][j][3] = num;
                            } else g.setColor(scatterColor[i]);
                            num = partSize1;
                            if (type != 3) {
                                // Group 1 uses partSize2 once its counter is 5 or more; the size
                                // then grows by up to half at random.
                                if (i == 1) num = particles[i][j][2] < 5 ? partSize1 : partSize2;
                                num += nextRandom(num >> 1);
                            }
                            if (type == 1) {
                                // val is negative, so the line leans right as it rises: size 12
                                // draws from (x, y) to (x + 4, y - 12).
                                int val = num / -3;
                                g.drawLine(particles[i][j][0], screenY, particles[i][j][0] - val, screenY - num);
                            } else g.fillRect(particles[i][j][0], screenY, num, num);

                        } else {
                            // Stopped particles draw a one-pixel dot, and for type 1 extra pixels
                            // chosen by the countdown step.
                            g.setColor(3355443);
                            g.fillRect(particles[i][j][0], screenY, 1, 1);
                            if (type == 1) {
                                g.setColor(16777215);
                                switch (particles[i][j][2]) {
                                    case -2:
                                        g.fillRect(particles[i][j][0] + 2, screenY - 2, 1, 1);
                                        break;

                                    case -3:
                                        g.fillRect(particles[i][j][0] + 3, screenY, 1, 1);
                                        g.fillRect(particles[i][j][0], screenY - 3, 1, 1);
                                        break;

                                    case -4:
                                        g.fillRect(particles[i][j][0] + 2, screenY + 2, 1, 1);
                                        g.fillRect(particles[i][j][0] - 2, screenY - 2, 1, 1);
                                        break;

                                    default:
                                        // Counters -1 and -5 to -7 land here; the colour is the
                                        // group colour minus a constant multiple, capped at four
                                        // times.
                                        g.setColor((scatterColor[i] - (Math.min(-particles[i][j][2], 4) * 3355443)));
                                        g.fillRect(particles[i][j][0] + 2, screenY + 2, 1, 1);
                                        g.fillRect(particles[i][j][0] - 2, screenY - 2, 1, 1);
                                        break;
                                }
                            }
                        }
                    }

                }

            }
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Corners are skipped for heights of 1 or less; tiles 7, 1, 3 and 5 go top-left,
        // top-right, bottom-right and bottom-left.
        if (height > 1) {
            frameTiles[7].draw(g, x, y);
            frameTiles[5].draw(g, x, y + height);
            frameTiles[1].draw(g, x + width, y);
            frameTiles[3].draw(g, x + width, y + height);
        }

        int edgeX = x + frameTiles[3].getOffsetWidth() - frameTiles[7].getOffsetX();

        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        // The clip keeps the top and bottom edge tiles between the corners while letting them
        // reach a tile height above y and below y + height.
        g.setClip(edgeX, y - frameTiles[0].getOffsetHeight(), width - frameTiles[3].getOffsetWidth(), height + (frameTiles[0].getOffsetHeight() << 1));

        // Tiles 0 and 4 repeat at tile 0's width until they pass x + width, and the clip cuts the
        // overhang.
        for (edgeX = x + frameTiles[3].getOffsetWidth() - frameTiles[7].getOffsetX(); edgeX < x + width; edgeX += frameTiles[0].getOffsetWidth()) {
            frameTiles[0].draw(g, edgeX, y);
            frameTiles[4].draw(g, edgeX, y + height);
        }

        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);

        int sideHeight = height - frameTiles[3].getOffsetHeight();

        int edgeY = y + frameTiles[3].getOffsetHeight() - frameTiles[3].getOffsetY();

        // The sides use tiles 6 and 2, stepping by tile 6's height over the height below the
        // corner tile.
        for (int i = 0; i < sideHeight; i += frameTiles[6].getOffsetHeight()) {
            frameTiles[6].draw(g, x, edgeY + i);
            frameTiles[2].draw(g, x + width, edgeY + i);
        }
    }

    public static void drawLabeledBar(Graphics g, int x, int y, int w, int h, String str, OutlinedFont f, int gradColor1, int gradColor2, int bodyColor1, int bodyColor2)
    {
        int headerHeight = 0;

        int lineWidth = 0;

        // Header height equals the font height, so the text's vertical offset below is 0.
        headerHeight = f.getHeight();
        Panel.drawPanel(g, x, y, w, headerHeight, gradColor1, gradColor2, 1);

        g.setColor(16777215);
        int lineY = y + headerHeight;
        g.drawLine(x, lineY, x + w, lineY);

        // Shifts bind looser than minus, so the text area is 10/11 of w centred within it: w 220
        // gives width 200 starting at x + 10.
        int textX = x + (w - w * 10 / 11 >> 1);
        lineWidth = w * 10 / 11;

        int textWidth;
        // Text that fits is centred; wider text scrolls in a clipped area instead.
        if ((textWidth = f.measureWidth(str)) <= lineWidth) f.drawText(g, str, textX + (lineWidth >> 1), y + (headerHeight - f.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        else {
            int sh = 0;

            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipWidth = g.getClipWidth();
            int origClipHeight = g.getClipHeight();
            g.setClip(textX, y, lineWidth, Strings.getLineHeight());

            int overflow = textWidth - lineWidth;

            // Pause, scroll left, pause, scroll back
            int tAnim = 40;
            int tVisible = 2000;

            // Scrolling moves one pixel per 40 time units, so each scroll phase lasts 40 *
            // overflow.
            int tScrollR = tAnim * overflow;

            int textOffset = 0;
            int tScrollEnd = tVisible + tScrollR;
            int tPauseEnd = tScrollEnd + tVisible;

            // One cycle is two holds and two scrolls: overflow 30 gives 6400; t = 2600 gives
            // offset -15, and t = 5800 gives -30 + 15 = -15 on the way back.
            int t = scrollTime % (tPauseEnd + tScrollR);
            if (t < tVisible) textOffset = 0;
            else if (t < tScrollEnd) {
                textOffset = -(t - tVisible) / tAnim;
            } else if (t < tPauseEnd) textOffset = -overflow;
            else textOffset = -overflow + (t - tPauseEnd) / tAnim;

            f.drawText(g, str, textX + textOffset, y + (headerHeight - f.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);

        }
        // The body panel starts below the 1-pixel line and fills the rest of h.
        Panel.drawPanel(g, x, lineY + 1, w, h - headerHeight - 1, bodyColor1, bodyColor2, 8);

        // The frame is drawn last so it sits over both panels.
        drawFrame(g, x, y, w, h);
    }
}

/*
 * Runs the in-level play screen: a camera intro over the map, a bottom unit bar that slides in, a
 * cursor moving over board cells, a unit purchase mode, a sell dialog and floating score texts.
 * All state is static and shared. handleKey records key bits, update consumes them once per frame,
 * moves the cursor or the slot selection and advances the timers, and paint draws from the same
 * fields. loadSprites must run with index 0 before any other index because that call allocates the
 * sprite arrays. initLevel must run before the first update or paint because it allocates the
 * message, column and slot arrays, and unloadSprites expects every sprite to be loaded.
 * Transitions go through setState, which runs exit actions for the old state, then entry actions
 * for the new one, then drops any pending input.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    /**
     * Direction and select keys currently held, as bits: 1 for NUM4, 2 for NUM6, 4 for NUM2, 8 for
     * NUM8 and 16 for NUM5. A press sets a bit and a release clears it.
     */
    private static int keyMask;
    /**
     * Last key passed to handleKey with action 3, or -1 once clearInput has run.
     */
    private static int pressedKey = -1;
    /**
     * Cursor position as a linear board index, row * TileMap.columnCount + column.
     */
    private static int cursorCell;
    /**
     * Key bits pressed since the last update. update reads them once and zeroes them, so holding a
     * key moves the cursor a single step.
     */
    private static int pendingKeys;
    /**
     * Cell left of the cursor's starting cell. The tutorial highlights it and accepts selection
     * only there.
     */
    public static int goalCell;
    /**
     * Screen phase as handled by setState and update: 1 and 2 are the camera intro, 3 is the bar
     * slide, 4 is play, 5 waits for the scroll, 6 is unit selection and 7 is entered during
     * tutorial steps.
     */
    public static int state;
    public static boolean running;
    public static boolean showBoard;
    /**
     * Written as 3 or 4 just before setState(7), depending on which intro path reached that state.
     */
    public static int resultCode;
    public static int levelIndex;
    /**
     * Set index shown by cursorSprite: 1 while the cursor cell holds an overlapping entity, 0
     * otherwise. Cached so selectSet only runs on a change.
     */
    private static int bubbleState;
    private static SpritePlayer cursorSprite;
    private static SpritePlayer[] arrowSprites;
    private static SpritePlayer scorePanel;
    public static SpritePlayer[] unitSprites;
    public static SpritePlayer titleBar;
    private static SpritePlayer cellFrame;
    public static SpritePlayer[] iconSprites;
    private static SpritePlayer footerBar;
    public static SpritePlayer killsIcon;
    /**
     * Height of the bottom bar row: the cell frame height plus 5, plus the height of
     * HudRenderer.frameTiles[4].
     */
    public static int lineHeight;
    /**
     * Top y of the bottom bar. It starts at screenHeight, below the visible area, and state 3
     * slides it up.
     */
    public static int selectionY;
    /**
     * Y offset of the footer bar's first part, used to place the kill and target numbers.
     */
    private static int footerOffsetY;
    /**
     * Width of the score panel's first part. The score area in the bar is this width plus 15.
     */
    private static int scorePanelWidth;
    /**
     * Per-slot millisecond clocks that drive the flash overlay on ready unit icons. A clock
     * restarts at 0 when its slot finishes recharging.
     */
    private static int[] unitFlashTimers;
    /**
     * When true, update plays the score panel animation once and then returns it to frame 0.
     */
    public static boolean scorePanelActive;
    /**
     * Which question the open dialog asks. 0 is the left soft key confirmation, 1 is the sell
     * confirmation and -1 means none.
     */
    private static byte selectMode;
    public static SpritePlayer pauseSprite;
    private static SpritePlayer highlightSprite;
    /**
     * Unit types offered in this level, taken in order from the non-negative entries of the
     * level's slotTable row.
     */
    private static int[] slotIds;
    /**
     * Milliseconds of recharge per slot. A slot is ready once this reaches LevelData.rechargeTimes
     * of its unit type.
     */
    private static int[] slotProgress;
    /**
     * Selected position in slotIds while in state 6. Right and left moves are clamped to
     * 0..slotIds.length-1.
     */
    private static int slotIndex;
    /**
     * Image ids for highlightSprite. resolveSlot picks which set of these to show.
     */
    private static int[] cursorFrames;
    /**
     * One image per unit slot type. The last entry is the flash overlay drawn over ready slots,
     * see flashSpriteIndex.
     */
    private static final int[] unitImageIds = {262201, 262196, 262198, 262200, 262199, 262194, 262192, 262193, 262195, 262197};
    private static int[] iconFrames = {262202, 262203, 262204, 262205};
    /**
     * Text ids indexed by levelIndex, shown as the level message when the intro starts.
     */
    private static int[] messageIds;
    /**
     * Index of the last unitImageIds entry, 9 with the table shown, used only for the flash
     * overlay sprite.
     */
    public static final int flashSpriteIndex;
    private static SpritePlayer counterSprite;
    /**
     * Computed as the counter sprite's Y offset plus the score panel part height.
     */
    private static int counterWidth;
    /**
     * Per-column millisecond clocks that animate the counter sprite drawn above a column while
     * that column has a counter.
     */
    private static int[] slotTimers;
    /**
     * Set by refreshSoftKeys when state 4 offers the left soft key. While true, paint draws the
     * pause sprite and help icon.
     */
    public static boolean helpVisible;
    /**
     * Drives the pause sprite frame, frame 0 when true and frame 1 when false. updateBlink toggles
     * it.
     */
    public static boolean blinkOn;
    /**
     * Milliseconds left on the countdown. updateBlink decreases it, and while it is positive
     * blinkOn toggles every 200 ms.
     */
    public static int countdownTime;
    private static int blinkAccum;
    public static int score;
    public static int elapsedTime;
    /**
     * Milliseconds since the border flash last toggled. flashState switches each time this passes
     * 200.
     */
    private static int flashAccum;
    private static byte flashState;
    /**
     * Milliseconds of intro camera travel. It starts growing only after introWait has run out.
     */
    private static int introTime;
    /**
     * Pause before the intro camera moves, reset to 2000 ms on entering state 1.
     */
    private static int introWait;
    /**
     * Actors spawned for the intro preview. clearActiveSprites takes them out of the grid and
     * recycles them.
     */
    private static Actor[] activeSprites;
    /**
     * Set once the left soft key dialog is confirmed. It stops the countdown and removes that soft
     * key.
     */
    private static boolean finished;
    /**
     * True when the level defines a special type, i.e. LevelData.specialTypes for it is not
     * negative.
     */
    private static boolean hasTarget;
    /**
     * Whether paint draws the health bar under the cursor this frame.
     */
    private static boolean cellHasEntity;
    private static int barWidth;
    private static int barColor;
    private static boolean needsRefresh;
    /**
     * Indexed by getDamageLevel() + 1. With three entries, damage levels -1 to 1 are covered.
     */
    private static final int[] barColors;
    private static int[] counterFrames;
    // selection bar position in 15-bit fixed point
    private static int slideOffset;
    /**
     * Milliseconds left to show the four edge arrows around the cursor. Set to 1000 when a move is
     * blocked by the board edge.
     */
    private static int shakeTime;
    /**
     * Milliseconds since the tutorial goal highlight last toggled. flickerOn flips every 500 ms.
     */
    private static int flickerTime;
    private static boolean flickerOn;
    /**
     * For each board column, the actor whose counter is drawn above it this frame, rebuilt by
     * updateCellOccupants.
     */
    private static Actor[] cellOccupants;
    /**
     * Counter sprite set per column, or -1 when that column shows no counter.
     */
    private static int[] cellFrameIds;
    /**
     * Number of board columns, the length of cellFrameIds, cellOccupants and slotTimers.
     */
    private static int cellCount;
    /**
     * Ring buffer of 20 floating texts. An entry is drawn and moved while its age is below 500 ms.
     */
    private static int[] msgX;
    private static int[] msgY;
    private static int[] msgYFixed;
    private static int[] msgAge;
    private static int msgIndex;
    private static String[] msgTexts;

    static {
        cursorFrames = new int[]{262322, 262272, 262283, 262310, 262298, 262259, -1, 262253, 262324, 262326, 262328, 262330,
                262286, 262289, 262292, 262295};
        messageIds = new int[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118,
                119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139};
        // 10 - 1 = 9 with the unitImageIds table above.
        flashSpriteIndex = unitImageIds.length - 1;
        barColors = new int[]{3329330, 16747520, 16711680};
        counterFrames = new int[]{196716, 196727, 196652, 262159, 196666, -1, 196680, 196689, 262335};
        // Next ring buffer slot that showMessage writes.
        msgIndex = 0;
    }

    /**
     * Maps a unit slot to a highlightSprite set. Slot 0 at upgrade level L > 0 becomes 8 + L - 1,
     * and slot 2 at level L > 0 becomes 12 + L - 1. Other slots map to themselves. For example,
     * slot 0 at level 2 gives set 9, and slot 2 at level 1 gives set 12. With cursorFrames holding
     * 16 entries, levels 1 to 4 land in sets 8-11 and 12-15.
     */
    private static int resolveSlot(int slot) {
        if (slot == 0) {
            if (UpgradeMenu.itemLevel(slot) > 0) {
                slot = 8 + UpgradeMenu.itemLevel(slot) - 1;
            }
        } else {
            if (slot == 2 && UpgradeMenu.itemLevel(slot) > 0) {
                slot = 12 + UpgradeMenu.itemLevel(slot) - 1;
            }
        }
        return slot;
    }
    
    /**
     * Number of loading steps loadSprites needs so that every unit and icon image gets an index:
     * max(1, 10, 4) = 10 with the shown tables.
     */
    public static int computeMaxSlots() {
        return Math.max(Math.max(1, unitImageIds.length), iconFrames.length);
    }

    /**
     * Index 0 allocates the sprite arrays and builds the shared sprites, so it has to come before
     * any other index. Every index then loads one unit image and one icon image when it is within
     * those tables. The null checks keep a shared sprite that already exists instead of loading it
     * again.
     */
    public static void loadSprites(int index) {
        if (index == 0) {
            unitSprites = new SpritePlayer[unitImageIds.length];
            unitFlashTimers = new int[unitImageIds.length];
            iconSprites = new SpritePlayer[iconFrames.length];
            (arrowSprites = new SpritePlayer[4])[2] = new SpritePlayer(ImageLoader.load(new int[]{196642, 196643}, false), true);
            arrowSprites[1] = new SpritePlayer(ImageLoader.load(new int[]{196644, 196645}, false), true);
            arrowSprites[3] = new SpritePlayer(ImageLoader.load(new int[]{196646, 196647}, false), true);
            arrowSprites[0] = new SpritePlayer(ImageLoader.load(new int[]{196648, 196649}, false), true);
            if (cursorSprite == null) {
                cursorSprite = new SpritePlayer(ImageLoader.load(new int[]{196641, 196650}, false), true);
            }
            if (counterSprite == null) {
                counterSprite = new SpritePlayer(ImageLoader.load(counterFrames, false), true);
                // counterWidth starts from the counter sprite's Y offset, and the score panel
                // block below adds its part height.
                counterWidth = counterSprite.getOffsetY();
            }
            if (scorePanel == null) {
                Frame part;
                // Assigns scorePanel, then reads part 0 for its width. The same part's height is
                // reused on the next line.
                scorePanelWidth = (part = (scorePanel = new SpritePlayer(ImageLoader.load(262219, false), false)).getPart(0)).getWidth();
                counterWidth += part.getHeight();
            }
            if (footerBar == null) {
                footerOffsetY = (footerBar = new SpritePlayer(ImageLoader.load(262212, false), false)).getPart(0).getOffsetY();
            }
            if (killsIcon == null) {
                killsIcon = new SpritePlayer(ImageLoader.load(262213, false), false);
            }
            if (highlightSprite == null) {
                highlightSprite = new SpritePlayer(ImageLoader.load(cursorFrames, false), true);
            }
            if (titleBar == null) {
                titleBar = new SpritePlayer(ImageLoader.load(new int[]{262211, 262360}, true), false);
            }
            if (pauseSprite == null) {
                pauseSprite = new SpritePlayer(ImageLoader.load(131114, false), false);
            }
            if (cellFrame == null) {
                // lineHeight is the cell frame height plus 5, plus the height of
                // HudRenderer.frameTiles[4], so frameTiles must already be loaded here.
                lineHeight = (lineHeight = (cellFrame = new SpritePlayer(ImageLoader.load(262214, true), false)).getOffsetHeight() + 5) + HudRenderer.frameTiles[4].getOffsetHeight();
            }
            HudRenderer.loadCornerTiles();
        }
        if (index < unitImageIds.length) {
            unitSprites[index] = new SpritePlayer(ImageLoader.load(unitImageIds[index], false), false);
        }
        if (index < iconFrames.length) {
            iconSprites[index] = new SpritePlayer(ImageLoader.load(iconFrames[index], false), false);
        }
    }

    /**
     * Calls release on every sprite without a null check, so all loading steps must have completed
     * first. The preview actors are cleared while ObjectGrid may still hold them. The per-level
     * column arrays are dropped too, so initLevel has to run again before the next update.
     */
    public static void unloadSprites() {
        for (int i = unitImageIds.length - 1; i > -1; i--) {
            unitSprites[i].release();
        }
        unitSprites = null;
        unitFlashTimers = null;
        clearActiveSprites();
        for (int i = iconFrames.length - 1; i > -1; i--) {
            iconSprites[i].release();
        }
        iconSprites = null;
        for (int i = 3; i > -1; i--) {
            arrowSprites[i].release();
        }
        arrowSprites = null;
        cursorSprite.release();
        cursorSprite = null;
        counterSprite.release();
        counterSprite = null;
        scorePanel.release();
        scorePanel = null;
        footerBar.release();
        footerBar = null;
        killsIcon.release();
        killsIcon = null;
        highlightSprite.release();
        highlightSprite = null;
        titleBar.release();
        titleBar = null;
        pauseSprite.release();
        pauseSprite = null;
        cellFrame.release();
        cellFrame = null;
        cellOccupants = null;
        cellFrameIds = null;
        slotTimers = null;
    }

    /**
     * Actors are taken out of the grid and recycled only when both the actor array and
     * ObjectGrid.cellHeads exist. Otherwise the array is just dropped.
     */
    private static void clearActiveSprites() {
        if (activeSprites != null && ObjectGrid.cellHeads != null) {
            for (int i = 0; i < activeSprites.length; i++) {
                if (activeSprites[i] != null) {
                    ObjectGrid.removeFromGrid(activeSprites[i]);
                    Actor.recycle(activeSprites[i]);
                }
            }
        }
        activeSprites = null;
    }

    public static void restartLevel() {
        initLevel();
    }

    /**
     * The starting cursor sits on row rowCount - 5, in column firstCol + span/2. For example, with
     * rowCount 20, columnCount 7, firstCol 1 and span 5: 140 - 35 + 1 + 2 = 108, which is row 15,
     * column 3. goalCell is then 107.
     */
    public static void initLevel() {
        goalCell = (cursorCell = TileMap.rowCount * TileMap.columnCount - 5 * TileMap.columnCount + TileMap.firstCol + (TileMap.span >> 1)) - 1;
        score = LevelData.startScores[TileMap.currentIndex];
        // Start choice 2 adds the level's bonus score on top of its start score.
        if (GameScreen3.startChoice == 2) {
            score += LevelData.bonusScores[TileMap.currentIndex];
        }
        state = 1;
        introTime = 0;
        showBoard = false;
        introWait = 2000;
        elapsedTime = 3000;
        flashAccum = 0;
        flashState = 0;
        // Message buffers are allocated once and then reused across levels. Age 500 marks an entry
        // as idle.
        if (msgX == null) {
            msgX = new int[20];
            msgY = new int[20];
            msgYFixed = new int[20];
            msgAge = new int[20];
            msgTexts = new String[20];
        }
        for (int i = 0; i < 20; i++) {
            msgX[i] = 0;
            msgY[i] = 0;
            msgYFixed[i] = 0;
            msgAge[i] = 500;
            msgIndex = 0;
        }
        // Column arrays are sized to the current map width, so they are rebuilt for every level.
        cellOccupants = new Actor[TileMap.columnCount];
        cellFrameIds = new int[TileMap.columnCount];
        slotTimers = new int[TileMap.columnCount];
        cellCount = cellFrameIds.length;
        for (int i = 0; i < cellCount; i++) {
            cellFrameIds[i] = -1;
            slotTimers[i] = 0;
        }
        bubbleState = 0;
        if (cursorSprite != null) {
            cursorSprite.selectSet(bubbleState, -1, true);
        }
        finished = false;
        hasTarget = LevelData.specialTypes[TileMap.currentIndex] > -1;
        slotIndex = 0;
        // The first pass counts the non-negative entries in the level's slotTable row, so that
        // slotIds and slotProgress can be sized exactly. The second pass copies those entries in
        // order.
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if (LevelData.slotTable[LevelData.levelRows[TileMap.currentIndex]][i] > -1) {
                count++;
            }
        }
        slotIds = new int[count];
        slotProgress = new int[count];
        int index = 0;
        for (int i = 0; i < 8; i++) {
            byte slot;
            if ((slot = LevelData.slotTable[LevelData.levelRows[TileMap.currentIndex]][i]) > -1) {
                slotIds[index] = slot;
                slotProgress[index] = 0;
                index++;
            }
        }
        // When the row's first entry is -1, every offered slot starts fully charged. Otherwise
        // only the first slot does, and the rest begin charging from 0.
        if (LevelData.slotTable[LevelData.levelRows[TileMap.currentIndex]][0] == -1) {
            for (int i = 0; i < count; i++) {
                slotProgress[i] = LevelData.rechargeTimes[slotIds[i]];
            }
        } else {
            slotProgress[0] = LevelData.rechargeTimes[slotIds[0]];
        }
        // Puts the bar just below the screen, ready for the slide in state 3.
        selectionY = GameScreen.screenHeight;
        selectMode = -1;
        countdownTime = 0;
        GameScreen.welcomeScreen = false;
        GameScreen.tutorialDone = false;
    }

    /**
     * The first switch runs exit actions for the current state and the second runs entry actions
     * for newState. Entering any state other than 7 schedules a soft key refresh. Input is always
     * cleared, so the key that caused the change cannot act again in the new state.
     */
    public static void setState(int newState) {
        switch (state) {
            // Leaving state 2 removes the preview actors, snaps the tile scroll to the focus
            // point, and then falls through to reset the cursor as state 5 does.
            case 2:
                clearActiveSprites();
                TileRenderer.scrollY = GameBoard.focusY;
                // falls through
            case 5:
                // Same starting-cell formula as initLevel, putting the cursor back at its start
                // row and column.
                goalCell = (cursorCell = TileMap.rowCount * TileMap.columnCount - 5 * TileMap.columnCount + TileMap.firstCol + (TileMap.span >> 1)) - 1;
                break;
            case 3:
                running = false;
                showBoard = false;
                GameBoard.active = true;
                break;
            // Leaving selection returns the highlight to the first slot, so the next selection
            // starts there.
            case 6:
                slotIndex = 0;
                highlightSprite.selectSet(resolveSlot(slotIds[slotIndex]), 0, false);
                break;
            default:
                break;
        }
        switch (newState) {
            case 1:
                introTime = 0;
                showBoard = false;
                introWait = 2000;
                break;
            case 2:
                break;
            // Play resumes. During the welcome tutorial, AttackPlanner runs only for tutorial
            // steps below 2.
            case 4:
                running = true;
                showBoard = true;
                GameBoard.active = true;
                if (GameScreen.welcomeScreen) {
                    AttackPlanner.active = GameScreen.tutorialStep < 2;
                } else {
                    AttackPlanner.active = true;
                }
                if (GameScreen.tutorialActive) {
                    GameScreen.welcomeScreen = true;
                }
                GameScreen.checkUnlockScreen();
                break;
            case 5:
                if (GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 0) {
                    GameScreen.welcomeScreen = true;
                }
                break;
            // In selection the board stays visible but cursor movement and GameBoard are stopped.
            case 6:
                slotIndex = 0;
                highlightSprite.selectSet(resolveSlot(slotIds[slotIndex]), 0, false);
                if (GameScreen.welcomeScreen && GameScreen.introStep == 7 && (GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 1 || GameScreen.tutorialIndex == 1 && GameScreen.tutorialStep == 0)) {
                    GameScreen.advanceTutorial(true);
                }
                running = false;
                showBoard = true;
                GameBoard.active = false;
                break;
            case 7:
                GameScreen.welcomeScreen = true;
                break;
            // Any state without its own case hides the board and stops both play and GameBoard.
            default:
                running = false;
                showBoard = false;
                GameBoard.active = false;
                break;
        }
        state = newState;
        if (newState != 7) {
            needsRefresh = true;
        }
        clearInput();
    }

    /**
     * Runs one frame of the current state for delta milliseconds. States below 3 drive the intro
     * camera, 3 slides the bar in, and 5 waits for the scroll. After those, the cursor, recharge,
     * selection and purchase logic run, followed by timers shared by all later states.
     */
    public static void update(int delta) {
        // Soft keys are rebuilt on the first update after a state change, not inside setState.
        if (needsRefresh) {
            refreshSoftKeys();
            needsRefresh = false;
        }
        killsIcon.advance(delta);
        // States 1 and 2 keep the camera intro running until key 14 or a held select key skips it.
        if (state < 3) {
            if (pressedKey != 14 && (GameScreen2.keyMask & 0x10) == 0) {
                // Runs only on the first update after entering state 1, while introTime is still 0
                // and introWait still 2000.
                if (introTime == 0 && introWait == 2000 && state == 1) {
                    if (TileMap.padRows == 0) {
                        int total = 0;
                        int[] slotCounts = new int[8];
                        // Each unit type gets up to two preview actors, or one when the level has
                        // an extra actor. Types 5 and 7 get none. For example, unitCounts
                        // {3,1,0,0,0,4,0,2} with a limit of 2 gives 2 + 1 = 3 actors.
                        int maxPerSlot = 2;
                        if (LevelData.hasExtra(TileMap.currentIndex)) {
                            maxPerSlot = 1;
                        }
                        for (int i = 0; i < 8; i++) {
                            int unitCount;
                            if ((unitCount = AttackPlanner.unitCounts[i]) > maxPerSlot) {
                                slotCounts[i] = maxPerSlot;
                            } else {
                                slotCounts[i] = unitCount;
                            }
                            if (i == 7 || i == 5) {
                                slotCounts[i] = 0;
                            }
                            total += slotCounts[i];
                        }
                        if (LevelData.hasExtra(TileMap.currentIndex)) {
                            total++;
                        }
                        activeSprites = new Actor[total];
                        int[] xPos1;
                        int[] yPos1;
                        int[] xPos2;
                        int[] yPos2;
                        // Two position tables are built. Non-special units take front spots at y
                        // 36 or 18, and special units take a grid at y 72 and 99. With two per
                        // type there are four grid columns 48 px apart, and with one per type two
                        // columns 168 px apart.
                        if (maxPerSlot == 2) {
                            xPos1 = new int[4];
                            yPos1 = new int[4];
                            xPos2 = new int[8];
                            yPos2 = new int[8];
                            xPos1[0] = TileMap.firstCol * 48 + 36;
                            yPos1[0] = 36;
                            xPos1[1] = TileMap.firstCol * 48 + 36 + 96;
                            yPos1[1] = 36;
                            xPos1[2] = TileMap.firstCol * 48 + 12 + 48;
                            yPos1[2] = 18;
                            xPos1[3] = TileMap.firstCol * 48 + 12 + 144;
                            yPos1[3] = 18;
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 4; j++) {
                                    xPos2[(i << 2) + j] = TileMap.firstCol * 48 + 36 + j * 48;
                                    yPos2[(i << 2) + j] = 72 + i * 27;
                                }
                            }
                        } else {
                            xPos1 = new int[2];
                            yPos1 = new int[2];
                            xPos2 = new int[4];
                            yPos2 = new int[4];
                            xPos1[0] = TileMap.firstCol * 48 + 36;
                            yPos1[0] = 36;
                            xPos1[1] = TileMap.firstCol * 48 + 36 + 96;
                            yPos1[1] = 36;
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 2; j++) {
                                    xPos2[(i << 1) + j] = TileMap.firstCol * 48 + 24 + j * 168;
                                    yPos2[(i << 1) + j] = 72 + i * 27;
                                }
                            }
                        }
                        int firstIdx = 0;
                        int secondIdx = 0;
                        int slotIdx = 0;
                        for (int i = 0; i < 8; i++) {
                            for (int k = 0; k < slotCounts[i]; k++) {
                                // Each type's actors take the next free position from the table
                                // chosen by isSpecialSlot(type + 8), and each table keeps its own
                                // counter.
                                if (LevelData.isSpecialSlot(i + 8)) {
                                    activeSprites[slotIdx] = Actor.spawn(i + 8, 0, xPos2[secondIdx], yPos2[secondIdx]);
                                    ++secondIdx;
                                } else {
                                    activeSprites[slotIdx] = Actor.spawn(i + 8, 0, xPos1[firstIdx], yPos1[firstIdx]);
                                    ++firstIdx;
                                }
                                activeSprites[slotIdx].setState(16);
                                ++slotIdx;
                            }
                        }
                        if (LevelData.hasExtra(TileMap.currentIndex)) {
                            int extraType = LevelData.extraType(TileMap.currentIndex);
                            Actor.sprites[extraType].selectSet(0, 0, false);
                            // Centres the extra actor across the board width (columnCount * 48)
                            // using its sprite width and X offset. Its height, converted from
                            // 15-bit fixed point by the shift, lifts it so it stands on y 72.
                            int extraX = (TileMap.columnCount * 48 - Actor.sprites[extraType].getOffsetWidth()) / 2 + Actor.sprites[extraType].getOffsetX();
                            int extraY = 72 - (Actor.heights[0][extraType] >> 15);
                            activeSprites[total - 1] = Actor.spawn(extraType, 0, extraX, extraY);
                            activeSprites[total - 1].setState(16);
                        }
                        ObjectGrid.updateAll(0);
                    }
                    if (TileMap.padRows > 0) {
                        GameBoard.bottomMargin = 0;
                    } else {
                        GameBoard.bottomMargin = 72 - HudRenderer.getViewHeight() - 20 + TileMap.padRows * 36;
                    }
                    // The level message is held during the camera travel and released when state 1
                    // ends.
                    GameScreen.showMessageLines(Strings.getText(messageIds[levelIndex]), 3);
                    GameScreen.messageHeld = true;
                }
                // Pixel distance the camera covers, with 36-pixel rows down to the cursor's start
                // row plus half a row. For example, 20 rows gives 15 * 36 + 18 = 558.
                int cellSpan = (TileMap.rowCount - 5) * 36 + 18;
                // The 2000 ms wait is spent first. Only after that does introTime grow.
                if (introWait <= 0) {
                    introTime += delta;
                } else {
                    introWait -= delta;
                }
                if (state == 1) {
                    // focusY = 72 + screenHeight/2 - introTime * cellSpan / 3000. With cellSpan
                    // 558 and screenHeight 320 it runs from 232 at 0 ms to -326 at 3000 ms.
                    // introTime is then clamped to 3000 as state 2 begins.
                    GameBoard.setFocusY(72 - (introTime * cellSpan / 3000 - GameScreen.screenHeight / 2));
                    TileRenderer.drawTiles(0, GameBoard.focusY, 0, 0);
                    if (introTime > 3000) {
                        introTime = 3000;
                        setState(2);
                        GameScreen.messageHeld = false;
                        return;
                    }
                } else {
                    // introTime keeps growing past 3000, so remaining = 6000 - introTime falls
                    // from 3000. The camera retraces state 1's path backwards and keeps going
                    // until the limit check below stops it.
                    int remaining = 3000 - introTime;
                    remaining += 3000;
                    GameBoard.setFocusY(72 - (remaining * cellSpan / 3000 - GameScreen.screenHeight / 2));
                    TileRenderer.drawTiles(0, GameBoard.focusY, 0, GameBoard.bottomMargin);
                    // At the bottom limit the bar slide is prepared in fixed point, and play
                    // continues through state 3. In the first tutorial step, state 7 is used
                    // instead.
                    if (GameBoard.focusY >= TileMap.rowCount * 36 - 72 + HudRenderer.getViewHeight()) {
                        slideOffset = GameScreen.screenHeight << 15;
                        if (GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 0) {
                            setState(7);
                            resultCode = 3;
                        } else {
                            setState(3);
                        }
                        GameScreen.hideMessage();
                        selectionY = GameScreen.screenHeight;
                        return;
                    }
                }
                return;
            }
            // intro skipped: jump straight to the play view
            int cellRange = GameScreen.screenHeight - HudRenderer.getViewHeight() - lineHeight;
            GameBoard.setFocusY(TileMap.rowCount * 36 - 72 - cellRange / 2 - 36 + (HudRenderer.getViewHeight() << 1));
            TileRenderer.drawTiles(0, GameBoard.focusY, 0, GameBoard.bottomMargin);
            // Preview actors exist only when padRows is 0, matching the spawn condition above.
            if (TileMap.padRows == 0) {
                clearActiveSprites();
            }
            setState(5);
            // A skipped intro puts the bar straight at its final y instead of sliding it.
            selectionY = GameScreen.screenHeight - lineHeight - HudRenderer.getViewHeight();
            clearInput();
            GameScreen.clearKeys();
            GameScreen.hideMessage();
            arrowSprites[2].selectSet(1, -1, true);
            return;
        }
        // Slides the bar up while no dialog is open. The fixed-point step is 100 px per second:
        // with delta 50, 50 * 3276800 / 1000 = 163840, which is 5 px. Once selectionY passes the
        // limit the bar snaps there and play starts.
        if (state == 3 && !GameScreen.dialogVisible) {
            int cellRange = GameScreen.screenHeight - HudRenderer.getViewHeight() - lineHeight;
            GameBoard.setFocusY(TileMap.rowCount * 36 - 72 - cellRange / 2 - 36 + (HudRenderer.getViewHeight() << 1));
            int shift = delta * 3276800 / 1000;
            selectionY = (slideOffset -= shift) >> 15;
            int limitY = GameScreen.screenHeight - lineHeight - HudRenderer.getViewHeight();
            if (selectionY < limitY) {
                GameBoard.setFocusY(TileMap.rowCount * 36 - 72 - cellRange / 2 - 36 + (HudRenderer.getViewHeight() << 1));
                setState(4);
                selectionY = GameScreen.screenHeight - lineHeight - HudRenderer.getViewHeight();
                return;
            }
            TileRenderer.drawTiles(0, GameBoard.focusY, 0, GameBoard.bottomMargin);
            return;
        }
        // Waits until the tile scroll has caught up with the focus point, i.e. scrollY equals
        // focusY - screenHeight/2, before play or the tutorial state starts.
        if (state == 5) {
            if (TileRenderer.scrollY == GameBoard.focusY - GameScreen.screenHeight / 2) {
                if (GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 0) {
                    setState(7);
                    resultCode = 4;
                    return;
                }
                setState(4);
            }
            return;
        }
        if (scorePanelActive) {
            scorePanel.advance(delta);
            if (scorePanel.isFinished()) {
                scorePanelActive = false;
                scorePanel.setFrame(0);
            }
        }
        if (running) {
            int moveBits = 0;
            if (pendingKeys != 0) {
                moveBits = pendingKeys;
                pendingKeys = 0;
            }
            // The cursor stays within columns firstCol..lastCol and rows 5 + padRows .. rowCount -
            // 5. An edge arrow switches to set 1 while the cursor sits on that edge.
            int cellX = cursorCell % TileMap.columnCount;
            int cellY = cursorCell / TileMap.columnCount;
            int startX = cellX;
            int startY = cellY;
            if (cellX <= TileMap.firstCol && arrowSprites[1].getSetIndex() == 0) {
                arrowSprites[1].selectSet(1, -1, true);
            }
            if (cellX + 1 > TileMap.lastCol && arrowSprites[3].getSetIndex() == 0) {
                arrowSprites[3].selectSet(1, -1, true);
            }
            if (cellY <= 5 + TileMap.padRows && arrowSprites[0].getSetIndex() == 0) {
                arrowSprites[0].selectSet(1, -1, true);
            }
            if (cellY + 1 >= TileMap.rowCount - 4 && arrowSprites[2].getSetIndex() == 0) {
                arrowSprites[2].selectSet(1, -1, true);
            }
            // A move blocked by the edge starts a 1000 ms arrow display instead. A successful move
            // cancels the display. Moving left resets the right arrow.
            if ((moveBits & 1) != 0) {
                if (cellX > TileMap.firstCol) {
                    cellX--;
                    shakeTime = 0;
                } else if (cellX == TileMap.firstCol) {
                    shakeTime = 1000;
                }
                if (arrowSprites[3].getSetIndex() == 1) {
                    arrowSprites[3].selectSet(0, -1, true);
                }
            }
            if ((moveBits & 2) != 0) {
                if (cellX < TileMap.lastCol) {
                    cellX++;
                    if (arrowSprites[1].getSetIndex() == 1) {
                        arrowSprites[1].selectSet(0, -1, true);
                    }
                    shakeTime = 0;
                } else if (cellX == TileMap.lastCol) {
                    shakeTime = 1000;
                }
            }
            // Each row step also moves the camera focus by 27 px.
            if ((moveBits & 4) != 0) {
                if (cellY > 5 + TileMap.padRows) {
                    cellY--;
                    GameBoard.setFocusY(GameBoard.focusY - 27);
                    if (arrowSprites[2].getSetIndex() == 1) {
                        arrowSprites[2].selectSet(0, -1, true);
                    }
                    shakeTime = 0;
                } else if (cellY == 5 + TileMap.padRows) {
                    shakeTime = 1000;
                }
            }
            if ((moveBits & 8) != 0) {
                if (cellY < TileMap.rowCount - 5) {
                    ++cellY;
                    GameBoard.setFocusY(GameBoard.focusY + 27);
                    if (arrowSprites[0].getSetIndex() == 1) {
                        arrowSprites[0].selectSet(0, -1, true);
                    }
                    shakeTime = 0;
                } else if (cellY == TileMap.rowCount - 5) {
                    shakeTime = 1000;
                }
            }
            // cursorCell is rewritten only when the position changed.
            if (cellX != startX || cellY != startY) {
                cursorCell = cellY * TileMap.columnCount + cellX;
            }
            // The left soft key asks for confirmation, but only while no earlier dialog answer is
            // waiting to be handled.
            if (pressedKey == GameScreen3.softKeyLeft && GameScreen.dialogResult == -1) {
                GameScreen.showDialog(Strings.getText(71), Strings.getText(59));
                GameScreen.dialogKind = 3;
                selectMode = 0;
                clearInput();
            } else if (GameScreen.dialogResult > -1) {
                if (GameScreen.dialogResult == 0 && selectMode == 0) {
                    finished = true;
                    int baseX = GameBoard.colToX(TileMap.columnCount / 2);
                    int pointY = GameBoard.rowToY(TileMap.rowCount - 4) + (Actor.heights[0][6] >> 16);
                    Actor.player = Actor.spawn(LevelData.specialTypes[TileMap.currentIndex], 2, baseX, pointY);
                } else if (GameScreen.dialogResult == 0 && selectMode == 1) {
                    if (GameScreen.welcomeScreen && GameScreen.tutorialIndex == 2) {
                        GameScreen.advanceTutorial(true);
                    }
                    // Selling shows floating text at the actor's horizontal centre in screen
                    // pixels. The fixed-point sum is shifted as a whole because >> binds looser
                    // than + and -. The sale adds 15 to the score and clears the cell.
                    Actor actor = Actor.pool[TileMap.cells[cursorCell]];
                    int scrollXFixed = TileRenderer.scrollX << 15;
                    showMessage(GameBoard.offsetX + (actor.worldX + (Actor.widths[0][actor.type] >> 1) - scrollXFixed >> 15), (actor.getYAt(0) >> 15) - TileRenderer.camY, LevelData.getSellText());
                    score += 15;
                    TileMap.setCell(-1, cursorCell);
                }
                GameScreen.dialogResult = -1;
                setState(4);
                refreshSoftKeys();
                selectMode = -1;
            }
            mainBlock: {
                // Select on an occupied cell asks to sell it for 15. On an empty cell it opens
                // unit selection when UpgradeMenu is idle. In tutorial step 4 an empty cell other
                // than goalCell is refused, and the break then also skips this frame's bubble,
                // arrow and flicker updates.
                if ((moveBits & 0x10) != 0) {
                    if (TileMap.isOccupied(cursorCell)) {
                        GameScreen.showDialog(Strings.getText(71), Strings.format(Strings.getText(58), new String[]{new StringBuffer().append("").append(15).toString()}));
                        GameScreen.dialogKind = 3;
                        selectMode = 1;
                    } else if (UpgradeMenu.selectState == -1) {
                        if (GameScreen.welcomeScreen && GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 4 && cursorCell != goalCell) {
                            break mainBlock;
                        }
                        setState(6);
                    }
                    clearInput();
                }
                cellHasEntity = false;
                // The health bar needs a non-empty cell whose actor overlaps in layer 2. A zero
                // stats[0] hides the bar, which also keeps the division below from running with 0.
                if (TileMap.cells[cursorCell] != -1 && TileMap.overlapsAt(2, cursorCell, -9999)) {
                    if (bubbleState != 1) {
                        bubbleState = 1;
                        cursorSprite.selectSet(bubbleState, -1, true);
                    }
                    cellHasEntity = true;
                    Actor actor;
                    if ((actor = Actor.pool[TileMap.cells[cursorCell]]).stats[0] == 0) {
                        cellHasEntity = false;
                    } else {
                        // The fill is sized to 70% of the cursor width less 2 px of border. For
                        // example, a 48 px cursor gives 33, and timers[0] 50 of stats[0] 100 gives
                        // 50 * 31 / 100 = 15 px.
                        int barMax = cursorSprite.getOffsetWidth() * 70 / 100;
                        barWidth = actor.timers[0] * (barMax - 2) / actor.stats[0];
                        barColor = barColors[actor.getDamageLevel() + 1];
                    }
                } else if (bubbleState != 0) {
                    bubbleState = 0;
                    cursorSprite.selectSet(bubbleState, -1, true);
                }
                for (int i = 0; i < 4; i++) {
                    arrowSprites[i].advance(delta);
                }
                if (GameScreen.welcomeScreen && GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 4 && (flickerTime += delta) >= 500) {
                    flickerTime = 0;
                    flickerOn = !flickerOn;
                }
            }
            if (GameScreen.tutorialPointer != null) {
                GameScreen.tutorialPointer.advance(delta);
            }
            // Recharge is paused in levels 1 and 3 while the welcome tutorial runs. A slot that
            // just finished charging restarts its flash clock.
            if (TileMap.currentIndex != 1 && TileMap.currentIndex != 3 || !GameScreen.welcomeScreen) {
                int length = slotProgress.length;
                for (int i = 0; i < length; i++) {
                    if (slotProgress[i] < LevelData.rechargeTimes[slotIds[i]]) {
                        slotProgress[i] += delta;
                        if (slotProgress[i] >= LevelData.rechargeTimes[slotIds[i]]) {
                            unitFlashTimers[i] = 0;
                            if (GameScreen.welcomeScreen && GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 3) {
                                GameScreen.advanceTutorial(true);
                            }
                        }
                    }
                }
            }
        }
        // In selection, right takes priority over left when both arrived in the same frame.
        if (state == 6) {
            int moveBits = 0;
            if (pendingKeys != 0) {
                moveBits = pendingKeys;
                pendingKeys = 0;
            }
            if ((moveBits & 2) != 0) {
                if (slotIndex < slotIds.length - 1) {
                    ++slotIndex;
                }
            } else if ((moveBits & 1) != 0 && slotIndex > 0) {
                --slotIndex;
            }
            // The buy and refusal branches run only when pressedKey is 0 or the select bit
            // arrived. On any other frame this branch handles key 5, which cancels back to play.
            if (pressedKey != 0 && (moveBits & 0x10) == 0) {
                if (pressedKey == 5) {
                    setState(4);
                    if (GameScreen.welcomeScreen && GameScreen.introStep == 7 && (GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 2 || GameScreen.tutorialIndex == 1 && GameScreen.tutorialStep == 1)) {
                        GameScreen.advanceTutorial(false);
                    }
                }
            } else if (LevelData.prices[slotIds[slotIndex]] <= score && slotProgress[slotIndex] >= LevelData.rechargeTimes[slotIds[slotIndex]]) {
                if (GameScreen.welcomeScreen && GameScreen.introStep == 7) {
                    GameScreen.advanceTutorial(true);
                }
                int cost;
                if ((cost = LevelData.getCost(slotIds[slotIndex], 0)) <= score) {
                    score -= cost;
                }
                Actor actor;
                TileMap.setCell((actor = Actor.spawn(slotIds[slotIndex], 2, GameBoard.colPixel(cursorCell), GameBoard.rowPixel(cursorCell))).poolIndex, cursorCell);
                slotProgress[slotIndex] = 0;
                setState(4);
                slotIndex = 0;
                highlightSprite.selectSet(resolveSlot(slotIds[slotIndex]), 0, false);
                TileMap.alertNearby(actor, cursorCell % TileMap.columnCount);
            } else if (slotProgress[slotIndex] < LevelData.rechargeTimes[slotIds[slotIndex]]) {
                GameScreen.showDialog(Strings.getText(80), Strings.getText(62));
                setState(4);
                if (GameScreen.welcomeScreen && GameScreen.introStep == 7 && GameScreen.tutorialIndex == 1 && GameScreen.tutorialStep == 1) {
                    GameScreen.advanceTutorial(false);
                }
            } else if (LevelData.prices[slotIds[slotIndex]] > score) {
                GameScreen.showDialog(Strings.getText(80), Strings.getText(61));
                setState(4);
                if (GameScreen.welcomeScreen && GameScreen.introStep == 7 && GameScreen.tutorialIndex == 1 && GameScreen.tutorialStep == 1) {
                    GameScreen.advanceTutorial(false);
                }
            }
            // Any movement re-picks the highlight set for the newly selected slot.
            if (moveBits > 0) {
                clearInput();
                highlightSprite.selectSet(resolveSlot(slotIds[slotIndex]), 0, false);
            }
        }
        HudRenderer.advanceCornerTiles(delta);
        if (state == 4) {
            cursorSprite.advance(delta);
            updateDigitTimers(delta);
        }
        // elapsedTime starts at 3000 in initLevel, so the border flashes every 200 ms only after
        // another part of the program lowers it.
        if (elapsedTime < 3000) {
            elapsedTime += delta;
            if ((flashAccum += delta) > 200) {
                flashAccum = 0;
                if (flashState != 1) {
                    flashState = 1;
                } else {
                    flashState = 0;
                }
            }
        } else {
            flashState = 0;
        }
        updateCellOccupants();
        updateSlotTimers(delta);
        updateMessages(delta);
        if (shakeTime > 0) {
            shakeTime -= delta;
        }
        updateBlink(delta);
    }

    /**
     * The countdown runs while not finished, the level has a target, and time remains, toggling
     * blinkOn every 200 ms. When it reaches zero blinkOn stays true and the soft keys are rebuilt.
     * It stays true while expired until finished.
     */
    public static void updateBlink(int delta) {
        if (!finished && hasTarget && countdownTime > 0) {
            countdownTime -= delta;
            if ((blinkAccum += delta) >= 200) {
                blinkAccum = 0;
                blinkOn = !blinkOn;
            }
            if (countdownTime <= 0) {
                blinkOn = true;
                GameScreen.softKeysDirty = true;
                needsRefresh = true;
                return;
            }
        } else {
            if (countdownTime <= 0 && !finished && hasTarget) {
                blinkOn = true;
                return;
            }
            blinkOn = false;
        }
    }

    /**
     * Draws the cursor layer, the column counters, floating texts and the bottom bar, and finally
     * the border flash. Positions come from state set in update, and this method changes only
     * sprite frames and the clip.
     */
    public static void paint(final Graphics graphics) {
        if (showBoard) {
            // The +24 is half of a 48 px column, centring the cursor in its cell.
            int cursorX = GameBoard.screenX(cursorCell) + 24;
            int cursorY = GameBoard.screenY(cursorCell);
            cursorSprite.draw(graphics, cursorX, cursorY);
            if (cellHasEntity) {
                // The bar sits just below the cursor: a 4 px frame at 70% of the cursor width,
                // with a 2 px fill inset by 1 px.
                int barY = cursorY + cursorSprite.getOffsetHeight() - cursorSprite.getOffsetY();
                int barFullWidth = cursorSprite.getOffsetWidth() * 70 / 100;
                int barInset = (cursorSprite.getOffsetWidth() - barFullWidth) / 2;
                graphics.setColor(16777215);
                graphics.fillRect(cursorX - cursorSprite.getOffsetX() + barInset, barY, barFullWidth, 4);
                graphics.setColor(barColor);
                graphics.fillRect(cursorX + 1 - cursorSprite.getOffsetX() + barInset, barY + 1, barWidth, 2);
            }
            if (shakeTime > 0) {
                arrowSprites[0].draw(graphics, cursorX, cursorY);
                arrowSprites[2].draw(graphics, cursorX, cursorY);
                // Side arrows are drawn only when they would not cross the screen edge.
                if (cursorX - arrowSprites[1].getOffsetX() > 0) {
                    arrowSprites[1].draw(graphics, cursorX, cursorY);
                }
                if (cursorX - arrowSprites[3].getOffsetX() + arrowSprites[3].getOffsetWidth() < GameScreen.screenWidth) {
                    arrowSprites[3].draw(graphics, cursorX, cursorY);
                }
            }
            if (GameScreen.welcomeScreen && GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 4) {
                int goalX = GameBoard.screenX(goalCell) + 24;
                int goalY = GameBoard.screenY(goalCell);
                if (flickerOn) {
                    // HudRenderer.fillRectColor can leave the clip changed, so the full-screen
                    // clip is restored after it.
                    HudRenderer.fillRectColor(graphics, -2147418368, goalX - cursorSprite.getOffsetX(), goalY, 48, 36);
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                GameScreen.tutorialPointer.draw(graphics, goalX - GameScreen.tutorialPointer.getOffsetWidth() / 2, goalY + 18);
            }
        }
        if (state > 2 && GameScreen.instance.state == 0) {
            // Each column's counter uses its own animation time, starting at its board x minus the
            // scroll and stepping 48 px per column.
            int slotX = GameBoard.offsetX - TileRenderer.scrollX;
            for (int i = 0; i < cellCount; i++) {
                if (cellFrameIds[i] > -1) {
                    counterSprite.selectSet(cellFrameIds[i], -1, false);
                    counterSprite.advance(slotTimers[i]);
                    counterSprite.draw(graphics, slotX + 24, counterSprite.getOffsetY());
                }
                slotX += 48;
            }
            // Messages and the bar are hidden while a dialog is shown or the welcome tutorial is
            // before intro step 7.
            if ((!GameScreen.welcomeScreen || GameScreen.welcomeScreen && GameScreen.introStep == 7) && state >= 3 && !GameScreen.dialogVisible) {
                for (int i = 0; i < 20; i++) {
                    if (msgAge[i] < 500) {
                        GameScreen.sfont.drawText(graphics, msgTexts[i], msgX[i], msgY[i], Graphics.TOP | Graphics.HCENTER);
                    }
                }
                int x0 = GameBoard.offsetX < 0 ? 0 : GameBoard.offsetX;
                int rowY = selectionY;
                titleBar.selectSet(1, 0, false);
                // Selection darkens the whole screen and draws the bar panel in other colours,
                // with footer frame 1.
                if (state == 6) {
                    HudRenderer.fillRectColor(graphics, -2013265920, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    Panel.drawPanel(graphics, 0, rowY, GameScreen.screenWidth, cellFrame.getOffsetHeight() + 5 + titleBar.getOffsetY(), 16749086, 12798208, 1);
                    footerBar.setFrame(1);
                } else {
                    Panel.drawPanel(graphics, 0, rowY, GameScreen.screenWidth, cellFrame.getOffsetHeight() + 5 + titleBar.getOffsetY(), 1410508, 13660, 1);
                    footerBar.setFrame(0);
                }
                HudRenderer.drawFrame(graphics, 0, rowY, GameScreen.screenWidth, cellFrame.getOffsetHeight() + 5 + titleBar.getOffsetY());
                // The score is centred inside the left area of width scorePanelWidth + 15.
                int barX = scorePanelWidth + 15;
                scorePanel.draw(graphics, x0 + (barX - scorePanelWidth) / 2, rowY);
                int numberX = x0 + (barX - HudRenderer.measureNumber(score, HudRenderer.countDigits(score))) / 2;
                HudRenderer.drawNumber(graphics, HudRenderer.digitFont, score, HudRenderer.countDigits(score), numberX, rowY + scorePanel.getPartY(0) + 5, false);
                int rowY2 = selectionY;
                footerBar.draw(graphics, GameScreen.screenWidth + 10, rowY2);
                killsIcon.draw(graphics, GameScreen.screenWidth, rowY2);
                // The kills/target readout is right aligned. Its start x subtracts the icon width,
                // both number widths, the separator glyph width and 5 px from the screen width.
                int resultX = GameScreen.screenWidth - killsIcon.getOffsetWidth() - HudRenderer.measureNumber(GameBoard.kills, HudRenderer.countDigits(GameBoard.kills)) - HudRenderer.digitFont.getPartX(10) - HudRenderer.measureNumber(GameBoard.targetCount, HudRenderer.countDigits(GameBoard.targetCount)) - 5;
                int resultY = rowY2 + footerOffsetY + footerBar.getOffsetHeight() / 4 - 2;
                HudRenderer.drawNumber(graphics, HudRenderer.digitFont, GameBoard.kills, HudRenderer.countDigits(GameBoard.kills), resultX, resultY, false);
                int afterX = resultX + HudRenderer.measureNumber(GameBoard.kills, HudRenderer.countDigits(GameBoard.kills));
                HudRenderer.digitFont.setFrame(10);
                HudRenderer.digitFont.draw(graphics, afterX, resultY);
                int targetX = afterX + HudRenderer.digitFont.getPartX(10);
                HudRenderer.drawNumber(graphics, HudRenderer.digitFont, GameBoard.targetCount, HudRenderer.countDigits(GameBoard.targetCount), targetX, resultY, false);
                int length = slotIds.length;
                rowY += 5;
                int slotDrawX = x0 + barX;
                // Six cells are always drawn. Only the first slotIds.length of them get icons, and
                // slots past six are not shown.
                for (int i = 0; i < 6; i++) {
                    if (i == slotIndex && state == 6) {
                        cellFrame.setFrame(1);
                    } else {
                        cellFrame.setFrame(0);
                    }
                    cellFrame.draw(graphics, slotDrawX, rowY);
                    if (i < length) {
                        int iconIdx = UpgradeMenu.itemLevel(slotIds[i]) - 1;
                        int price;
                        // A ready slot uses frame 0 plus the flash overlay advanced by its clock.
                        // Otherwise frame 2 is used, with the tutorial pointer drawn in step 3.
                        if ((price = LevelData.prices[slotIds[i]]) <= score && slotProgress[i] >= LevelData.rechargeTimes[slotIds[i]]) {
                            unitSprites[slotIds[i]].setFrame(0);
                            unitSprites[slotIds[i]].draw(graphics, slotDrawX, rowY);
                            unitSprites[flashSpriteIndex].selectSet(0, -1, false);
                            unitSprites[flashSpriteIndex].advance(unitFlashTimers[i]);
                            unitSprites[flashSpriteIndex].draw(graphics, slotDrawX, rowY);
                            if (iconIdx > -1) {
                                iconSprites[iconIdx].setFrame(0);
                                iconSprites[iconIdx].draw(graphics, slotDrawX, rowY - iconSprites[iconIdx].getOffsetY());
                            }
                        } else {
                            if (GameScreen.welcomeScreen && GameScreen.tutorialIndex == 0 && GameScreen.tutorialStep == 3) {
                                GameScreen.tutorialPointer.draw(graphics, slotDrawX + GameScreen.tutorialPointer.getOffsetWidth() / 2, rowY);
                            }
                            unitSprites[slotIds[i]].setFrame(2);
                            unitSprites[slotIds[i]].draw(graphics, slotDrawX, rowY);
                            if (iconIdx > -1) {
                                iconSprites[iconIdx].setFrame(2);
                                iconSprites[iconIdx].draw(graphics, slotDrawX, rowY - iconSprites[iconIdx].getOffsetY());
                            }
                        }
                        if (slotProgress[i] < LevelData.rechargeTimes[slotIds[i]]) {
                            // draw the recharging part of the icon over the disabled one
                            int digitW = unitSprites[0].getOffsetHeight();
                            int fillH = slotProgress[i] * digitW / LevelData.rechargeTimes[slotIds[i]];
                            graphics.setClip(slotDrawX - unitSprites[0].getOffsetX(), rowY - unitSprites[0].getOffsetY(), digitW, digitW - fillH);
                            unitSprites[slotIds[i]].setFrame(1);
                            unitSprites[slotIds[i]].draw(graphics, slotDrawX, rowY);
                            if (iconIdx > -1) {
                                iconSprites[iconIdx].setFrame(1);
                                iconSprites[iconIdx].draw(graphics, slotDrawX, rowY - iconSprites[iconIdx].getOffsetY());
                            }
                            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            graphics.setColor(12970876);
                            graphics.fillRect(slotDrawX - unitSprites[0].getOffsetX(), rowY + (digitW - fillH) - unitSprites[0].getOffsetY(), unitSprites[0].getOffsetWidth() - 1, 1);
                        }
                        // The price is centred under its cell.
                        int countX = slotDrawX + (cellFrame.getOffsetWidth() - HudRenderer.measureNumber(price, HudRenderer.countDigits(price))) / 2;
                        HudRenderer.drawNumber(graphics, HudRenderer.digitFont, price, HudRenderer.countDigits(price), countX, rowY + unitSprites[0].getOffsetHeight() + 5, false);
                    }
                    slotDrawX += cellFrame.getOffsetWidth();
                }
                // The first title tile uses set 1, and set 0 tiles repeat to the right edge.
                titleBar.draw(graphics, 0, selectionY + lineHeight);
                int tileEndX = GameScreen.screenWidth - titleBar.getOffsetWidth();
                int tileWidth = titleBar.getOffsetWidth();
                titleBar.selectSet(0, 0, false);
                for (int tileX = tileWidth; tileX < tileEndX + titleBar.getOffsetWidth(); tileX += titleBar.getOffsetWidth()) {
                    titleBar.draw(graphics, tileX, selectionY + lineHeight);
                }
                if (GameScreen2.helpVisible) {
                    if (GameScreen2.blinkOn) {
                        pauseSprite.setFrame(0);
                    } else {
                        pauseSprite.setFrame(1);
                    }
                    pauseSprite.draw(graphics, 2, GameScreen.screenHeight - 2);
                    final int helpIconIdx;
                    // The help icon sits on the pause sprite at the bottom left when upgrade item
                    // 6 has a level.
                    if ((helpIconIdx = UpgradeMenu.itemLevel(6) - 1) > -1) {
                        iconSprites[helpIconIdx].setFrame(0);
                        iconSprites[helpIconIdx].draw(graphics, 2 + iconSprites[helpIconIdx].getOffsetX(), GameScreen.screenHeight - 2 - GameScreen2.pauseSprite.getOffsetHeight() + iconSprites[helpIconIdx].getOffsetY());
                    }
                }
                if (state == 6) {
                    // The highlight preview appears over the cursor cell only when the selected
                    // slot can be bought now. Corners mark the selected cell, and rowY already
                    // includes the 5 px added above.
                    if (LevelData.prices[slotIds[slotIndex]] <= score && slotProgress[slotIndex] >= LevelData.rechargeTimes[slotIds[slotIndex]]) {
                        int highlightX = GameBoard.offsetX + GameBoard.colPixel(cursorCell) - TileRenderer.scrollX;
                        int highlightY = GameBoard.rowPixel(cursorCell) - TileRenderer.scrollY;
                        GameScreen2.highlightSprite.draw(graphics, highlightX, highlightY);
                    }
                    HudRenderer.drawCorners(graphics, cellFrame.getPartX(1) * slotIndex + barX, rowY, cellFrame.getPartX(0) - cellFrame.getOffsetX(), cellFrame.getPartY(0) - cellFrame.getOffsetY());
                }
            }
        }
        if (flashState == 1) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.drawRect(1, 1, GameScreen.screenWidth - 2, GameScreen.screenHeight - 2);
        }
    }

    /**
     * Indexes 0 to 7 are covered. A clock grows by delta only while it is below the flash sprite's
     * frame count, so it stops once past that value.
     */
    private static void updateDigitTimers(int delta) {
        for (int i = 0; i < 8; i++) {
            if (unitFlashTimers[i] < unitSprites[flashSpriteIndex].getFrameCount()) {
                unitFlashTimers[i] += delta;
            }
        }
    }

    /**
     * Only the upper end is capped, so a result over 9999 is set to 9999. For example, 9950 + 100
     * gives 9999, and negative points are not clamped.
     */
    public static void addScore(int points) {
        if ((score += points) > 9999) {
            score = 9999;
        }
    }

    /**
     * The first pass picks, per column, the first targetable layer 0 actor walked from the tail
     * whose bottom lies above the camera top. Its counter set is type - 8. The second pass places
     * layer 1 actors by column, worldX / 1572864, where 1572864 is 48 << 15.
     */
    private static void updateCellOccupants() {
        for (int i = 0; i < cellCount; i++) {
            cellFrameIds[i] = -1;
            cellOccupants[i] = null;
            for (Actor actor = ObjectGrid.cellTails[0][i]; actor != null; actor = actor.prevInCell) {
                if (LevelData.isTargetable(actor) && actor.getYAt(0) + Actor.heights[0][actor.type] < TileRenderer.camY << 15) {
                    cellOccupants[i] = actor;
                    cellFrameIds[i] = actor.type - 8;
                    break;
                }
            }
        }
        for (Actor actor = ObjectGrid.cellTails[1][0]; actor != null; actor = actor.prevInCell) {
            if (LevelData.isTargetable(actor) && actor.getYAt(0) + Actor.heights[0][actor.type] < TileRenderer.camY << 15) {
                int cell = actor.worldX / 1572864;
                // Type 18 uses its target column while moving in state 0. Otherwise it is clamped
                // into firstCol..lastCol, or shifted one column right when already inside.
                if (actor.type == 18) {
                    if (actor.state == 0 && actor.moveSpeed != 0) {
                        cell = actor.targetX / 1572864;
                    } else if (cell < TileMap.firstCol) {
                        cell = TileMap.firstCol;
                    } else if (cell > TileMap.lastCol) {
                        cell = TileMap.lastCol;
                    } else {
                        cell++;
                    }
                }
                // Per column, the actor with the larger worldY wins.
                if (cellOccupants[cell] == null || cellOccupants[cell].worldY < actor.worldY) {
                    cellOccupants[cell] = actor;
                }
                cellFrameIds[cell] = cellOccupants[cell].type;
                // Types 16 and above use set 7 in state 15 and set 16 otherwise, before the shared
                // -8. For example, type 10 gives 2, and type 20 in state 15 gives -1, which the
                // drawing loop skips.
                if (cellFrameIds[cell] >= 16) {
                    if (cellOccupants[cell].state == 15) {
                        cellFrameIds[cell] = 7;
                    } else {
                        cellFrameIds[cell] = 16;
                    }
                }
                cellFrameIds[cell] -= 8;
            }
        }
    }

    /**
     * A column's clock grows while it shows a counter and keeps its value when the counter goes
     * away. Selection zeroes all clocks, so counter animations restart afterwards.
     */
    private static void updateSlotTimers(final int delta) {
        for (int i = 0; i < cellCount; i++) {
            if (cellFrameIds[i] > -1) {
                slotTimers[i] += delta;
            }
            if (state == 6) {
                slotTimers[i] = 0;
            }
        }
    }

    /**
     * Action 0 is a press and sets both the held and pending bits, action 1 is a release and
     * clears the held bit, and action 3 records a raw key in pressedKey. Keys other than the five
     * mapped digits give mask 0.
     */
    public static void handleKey(int key, int action) {
        if (action == 0 || action == 1) {
            int mappedKey = Strings.mapKey(key);
            int mask = 0;
            switch (mappedKey) {
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;
                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;
                case Canvas.KEY_NUM5:
                    mask = 16;
                    break;
                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;
                case Canvas.KEY_NUM8:
                    mask = 8;
                    break;
            }
            if (action == 0) {
                keyMask |= mask;
                pendingKeys |= mask;
                // The cheat compares the raw key, not the mapped one, and adds 100 through
                // addScore's cap.
                if (GameScreen3.cheatsEnabled && key == Canvas.KEY_NUM0) {
                    addScore(100);
                }
            } else {
                GameScreen2.keyMask &= ~mask;
            }
            // In tutorial step 1 of the first tutorial, any held direction without select flashes
            // all four arrows for 1000 ms and drops the input, so the cursor does not move.
            if (GameScreen.welcomeScreen && GameScreen.tutorialStep == 1 && GameScreen.tutorialIndex == 0 && GameScreen2.keyMask > 0 && (GameScreen2.keyMask & 0x10) == 0) {
                arrowSprites[0].selectSet(1, -1, true);
                arrowSprites[2].selectSet(1, -1, true);
                arrowSprites[1].selectSet(1, -1, true);
                arrowSprites[3].selectSet(1, -1, true);
                shakeTime = 1000;
                clearInput();
            }
        } else if (action == 3) {
            pressedKey = key;
        }
    }

    /**
     * Also clears GameScreen's keys, so neither screen acts on the same key again.
     */
    private static void clearInput() {
        pressedKey = -1;
        keyMask = 0;
        pendingKeys = 0;
        GameScreen.clearKeys();
    }

    /**
     * Soft keys are rebuilt from the current state. The left soft key and help sprite appear in
     * play only while the target is pending and UpgradeMenu is idle.
     */
    public static void refreshSoftKeys() {
        Strings.clearSoftKeys();
        helpVisible = false;
        switch (state) {
            case 1:
            case 2:
                Strings.setSoftKey(14, 3);
                break;
            case 4:
                if (!finished && hasTarget && UpgradeMenu.selectState == -1) {
                    Strings.setSoftKey(GameScreen3.softKeyLeft, 1);
                    helpVisible = true;
                }
                Strings.setSoftKey(9, 0);
                break;
            case 6:
                Strings.setSoftKey(0, 0);
                Strings.setSoftKey(5, 0);
                break;
        }
    }

    /**
     * Overwrites the next ring slot, so after 20 messages the oldest one is replaced even if it is
     * still visible.
     */
    public static void showMessage(int x, int y, String text) {
        msgX[msgIndex] = x;
        msgY[msgIndex] = y;
        msgYFixed[msgIndex] = y << 15;
        msgAge[msgIndex] = 0;
        msgTexts[msgIndex] = text;
        msgIndex = (msgIndex + 1) % 20;
    }

    /**
     * Live texts rise 30 px per second (983040 is 30 << 15). With delta 100 a text moves 3 px, and
     * over its 500 ms life it rises 15 px.
     */
    private static void updateMessages(int delta) {
        for (int i = 0; i < 20; i++) {
            if (msgAge[i] < 500) {
                msgYFixed[i] -= delta * 983040 / 1000;
                msgY[i] = msgYFixed[i] >> 15;
                msgAge[i] += delta;
            }
        }
    }
}

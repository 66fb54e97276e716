/*
 * Runs the front-end of the game on an integer state: update, paintState, handleKey and
 * onStateChange each switch on that state. State 31 goes to a GameScreen instance, while other
 * states go to intro and ending sprite players, a ScrollMenu map, a LevelMenu or the platform info
 * menu. Player progress lives in static fields that saveGame writes to the "gamedata" record and
 * loadGame reads back in the same order, falling back to clearSaveData. Sprites and views are
 * built one step at a time by loadGroupStep and freed by releaseGroup, so each state may only run
 * after its group has been loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3 {
    /**
     * Built in loading group 4 step 4 and drawn only in state 39; the caption starts advancing
     * once the animation passes tick 10000.
     */
    private SpritePlayer endingAnimation;
    private SpritePlayer endingCaption;
	/**
	 * Level within the selected slot; entering state 40 caps it at 9, and result 11 combines it
	 * with the slot as slot * 10 + level.
	 */
	public static int level = 0;
	/**
	 * One unlock count per slot, four slots, written to and read from the save record in index
	 * order.
	 */
	public static int[] unlockedLevels = new int[4];
	public static int selectedSlot = 0;
	/**
	 * loadGame sets selectedSlot and maxSlot to the same saved value, and entering state 38 or 41
	 * from state 50 moves selectedSlot back to maxSlot; only maxSlot is written by saveGame.
	 */
	public static int maxSlot = 0;
	/**
	 * Forty flags, saved and loaded one boolean each, in index order.
	 */
	public static boolean[] achieved = new boolean[40];
	public static byte[] upgradeLevels = new byte[8];
	/**
	 * clearSaveData sets this to -1; menu 0 action 3 is shown only when it is above -1, and
	 * feature 53 reports true while it is still -1.
	 */
	public static int startChoice;
    private ScrollMenu mapView;
    private LevelMenu levelView;
    private SpritePlayer loadingTiles;
    private SpritePlayer loadingGameName;
    private String loadingText;
	/**
	 * Soft key ids registered in the constructor with the key values -2 and 47.
	 */
	public static int softKeyLeft = 800;
	public static int softKeyRight = 801;
    private static final boolean debugEnabled = false;
    /**
     * While false, saveSettings writes nothing and the constructor does not load the "settings"
     * record.
     */
    private static final boolean settingsEnabled = false;
    private GameScreen gameLogic;
	private SpritePlayer introAnimation;
    private SpritePlayer titlePicture;
    private SpritePlayer gameName;
    private Panel backdrop;
    /**
     * Set by the centre key in states 24, 25 and 39 and consumed by the next update; every state
     * change clears it.
     */
    private boolean pendingBack;
    private Panel currentMenu;
    /**
     * Static record of the newest state from onStateChange; update asks for a frame skip whenever
     * it is not 31.
     */
    private static int lastState;
    /**
     * Set by suspend and consumed once by update, which may turn it into a pause result.
     */
    private boolean wasSuspended;
    /**
     * Id of the sound playStateSound last started, so the same sound is not restarted; -1 forces
     * the next call to play again.
     */
    private int lastSound = -1;
    // Key codes of the hidden key sequence
    private static final int[] secretKeys = new int[] { 57, 50, 55, 55 };
    /**
     * When true, saveGame returns without writing anything.
     */
    public static boolean cheatsEnabled;
    /**
     * Ring buffer of the last four mapped keys in state 0; keyIndex counts every key written and
     * picks the slot with modulo 4.
     */
    private int[] recentKeys;
    private int keyIndex;
    private Panel popup;
    /**
     * Counts down by dt in update; at or below zero it releases the popup.
     */
    private int popupTimer;
    private boolean hasMoreGames;
    private boolean hasLeaderboard;
    private boolean isFrench = false;
    private GameMenu platformInfo;
    private boolean soundOn;
    private boolean skipUpdate;
    private OutlinedFont smallFont;
    private OutlinedFont largeFont;
    private OutlinedFont baseFont;
    private boolean largeFontLoaded;
    private boolean finished;
    /**
     * One translucent ARGB tile, allocated on first use from the screen size and refilled with the
     * current fade colour each frame.
     */
    private int[] pixelBuffer;
    private int bufferWidth;
    private int bufferHeight;
    
    private static final int SCROLL_UP = 0;
    private static final int SCROLL_DOWN = 1;
    private static final int SCROLL_DONE = 2;
    /**
     * Gravity added to the scroll speed each update, in fixed point with 15 fractional bits (3584
     * / 32768 is about 0.11 pixels).
     */
    private static final int SCROLL_STEP = 3584;
    /**
     * scrollTarget and scrollOffset use the same 15-bit fixed point; group 4 step 1 sets the
     * target to the screen height and the offset to 0.
     */
    private static int scrollTarget = 0;
    private static int scrollOffset;
    private static int scrollVelocity = 0;
    private static int scrollState;
    
    /**
     * The order matters: GameScreen is created first, then settings and fonts are read, then the
     * saved game is loaded before the soft keys are registered.
     */
    public GameScreen3(DCWars wars, OutlinedFont font1, OutlinedFont font2, OutlinedFont font3) {
        gameLogic = new GameScreen(font1, font2, font3);
        baseFont = font3;
        // Each flag is true only when the matching setting string exists; they later show or hide
        // the "more games" and leaderboard menu items.
        hasMoreGames = Strings.getSetting(6) != null;
        hasLeaderboard = Strings.getSetting(23) != null;
        platformInfo = Strings.getPlatformInfo();
        // A key count of 4 sets the isFrench flag; saveGame checks the same condition and skips
        // saving when it holds.
        isFrench = platformInfo.getKeyCount() == 4;
        soundOn = platformInfo.handleKey(2);
        
        try {
            // If OutlinedFont throws, smallFont stays null.
            smallFont = new OutlinedFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (RuntimeException e) {
            // Ignore font loading error
        }
        
        loadGame();
        lastSound = -1;
        if (settingsEnabled) {
            Strings.loadRecord("settings");
        }        
        Strings.registerKey(softKeyLeft, -2, null, 0);
        Strings.registerKey(softKeyRight, 47, null, 0);
        Panel.clearCache();
    }

    /**
     * Flags a suspension so that the next update either returns the pause result or restarts the
     * state sound.
     */
    public final void suspend() {
        wasSuspended = true;
        lastSound = -1;
    }

    /**
     * Runs one frame of the given state and returns -1 when nothing changes. Otherwise it returns
     * -2, -3, 9 or a result taken from GameScreen, the map view or the level view, and the caller
     * acts on it.
     */
    public final int update(int state, int dt) {
        // Frame skipping is requested during gameplay sub-states, dialogs, the unfinished welcome
        // intro and any state other than 31.
        if (gameLogic.state != 0 || GameScreen.dialogVisible || (GameScreen.welcomeScreen && GameScreen.introStep < 7)) {
            GameMidlet.requestFrameSkip();
        }
        if (lastState != 31) {
            GameMidlet.requestFrameSkip();
        }
        
        // resume sets this so that exactly one update after resuming does nothing and returns 0.
        if (skipUpdate) {
            skipUpdate = false;
            return 0;
        }
        if (wasSuspended) {
            wasSuspended = false;
            // Coming back from a suspension in plain gameplay (sub-state 0, no dialog) returns 9,
            // the same value that gameplay result 1 maps to. Any other state instead forgets the
            // last sound and sets hintState to 1.
            if (state == 31 && gameLogic.state == 0 && !GameScreen.dialogVisible) {
                return 9;
            }
            lastSound = -1;
            GameScreen.hintState = 1;
        }
        // hintState 2 replays the sound for the current state; playStateSound sets hintState back
        // to 0.
        if (GameScreen.hintState == 2) {
            playStateSound(state);
        }
        
        switch (state) {
            case 24:
                // The intro ends either on the centre key or when its animation finishes.
                if (pendingBack || introAnimation.isFinished()) {
                    pendingBack = false;
                    return -2;
                }
                introAnimation.advance(dt);
                break;
            case 25:
                if (pendingBack) {
                    // Skipping forward seeks the intro sprite to its last tick, so later scenes
                    // show its final frame.
                    Panel.introSprite.seekTo(Panel.introSprite.getTotalTicks() - 1);
                    return -2;
                }
                // The scene runs in three phases: intro sprite, then the falling bounce of the
                // title, then the title animation.
                if (scrollState == SCROLL_UP) {
                    Panel.introSprite.advance(dt);
                    if (Panel.introSprite.isFinished()) {
                        scrollState = SCROLL_DOWN;
                    }
                }
                if (scrollState == SCROLL_DOWN) {
                    // The speed grows by SCROLL_STEP each update. When the offset passes the
                    // target, it is clamped and the speed reverses at a third of its size.
                    // Example: a speed of 35840 at impact becomes -11946, then -8362 on the next
                    // update. The bounce ends once the clamp leaves the speed under 3584, which
                    // happens when the impact speed was below 10752.
                    scrollVelocity += SCROLL_STEP;
                    if ((scrollOffset += scrollVelocity) > scrollTarget) {
                        scrollOffset = scrollTarget;
                        scrollVelocity = -(scrollVelocity / 3);
                    }
                    if (Math.abs(scrollVelocity) < SCROLL_STEP && scrollOffset == scrollTarget) {
                        scrollState = SCROLL_DONE;
                    }
                } else if (scrollState == SCROLL_DONE) {
                    // When the title animation has finished, the intro sprite is seeked to its end
                    // again before leaving.
                    if (titlePicture.isFinished()) {
                        Panel.introSprite.seekTo(Panel.introSprite.getTotalTicks() - 1);
                        return -2;
                    }
                    titlePicture.advance(dt);
                }
                break;
            case 26:
                // Tries to open an external page, prints any failure, and always returns -3.
                try {
                    DCWars.openUrl("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -3;
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
                // Any non-zero platform menu action ends these states. Action 4 also sets the
                // isFrench flag, and state 30 leaves with -3 where the others leave with -2.
                int platformAction = platformInfo.update(dt);
                if (platformAction != 0) {
                    isFrench = platformAction == 4;
                    if (state == 30) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 31:
                // Gameplay result 1 is turned into 9. Results 12 and 13 save progress before they
                // are passed on.
                int gameAction = gameLogic.update(dt);
                if (gameAction == 1) {
                    return 9;
                }
                if (gameAction != 0) {
                    if (gameAction == 13 || gameAction == 12) {
                        saveGame();
                    }
                    return gameAction;
                }
                break;
            case 38:
                // Only map results 6 and 20 leave the map state; all others keep it running.
                int menuAction = mapView.update(dt);
                if (menuAction == 6 || menuAction == 20) {
                    return menuAction;
                }
                break;
            case 39:
                if (pendingBack) {
                    pendingBack = false;
                    return -2;
                }
                endingAnimation.advance(dt);
                // The caption begins only once the main ending animation reaches tick 10000.
                if (endingAnimation.getTickPosition() >= 10000) {
                    endingCaption.advance(dt);
                }
                if (endingAnimation.isFinished()) {
                    pendingBack = false;
                    return -2;
                }
                break;
            case 40:
            case 41:
                int menuAction2 = levelView.update(dt);
                if (menuAction2 != 0) {
                    if (menuAction2 == 7) {
                        // Result 7 resets the gameplay start state before the level menu result is
                        // passed on.
                        gameLogic.setStartState();
                    }
                    return menuAction2;
                }
                break;
            default:
                break;
        }
        
        // The popup countdown runs only on updates that reach the end of the switch; states that
        // return early do not age it.
        if (popupTimer > 0) {
            popupTimer -= dt;
            if (popupTimer <= 0 && this.popup != null) {
                this.popup.release();
                this.popup = null;
            }
        }
        return -1;
    }

	/**
	 * Paints white, then the backdrop and the title picture. The picture's y goes from twice the
	 * screen height down to the screen height as scrollOffset rises to scrollTarget.
	 */
	private void drawScene(Graphics g, boolean drawName) {
		g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
       
        int centerX = (Strings.getScreenWidth() >> 1);
        
        backdrop.drawBackdrop(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Subtraction binds tighter than the shift, so the fixed-point distance still to fall is
        // turned into pixels by shifting 15 bits.
        titlePicture.draw(g, centerX, GameScreen.screenHeight + (scrollTarget - scrollOffset >> 15));
        if (drawName) {
            gameName.draw(g, centerX, 4 + gameName.getOffsetY());
        }
    }

    /**
     * Draws the given state. States 24 and 65536 draw nothing, and states 27 and 34 to 37 fill
     * black.
     */
    public final void paintState(int state, Graphics g) {
        switch (state) {
            case 24:
                return;
            case 25:
                drawScene(g, true);
                return;
            case 26:
                clearScreen(g);
                return;
            case 27:
            case 34:
            case 35:
            case 36:
            case 37:
                g.setColor(0);
                g.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
                break;
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
                clearScreen(g);
                platformInfo.paint(g);
                return;
            case 31:
                gameLogic.paint(g);
                return;
            case 38:
                mapView.paint(g);
                return;
            case 39:
                // From tick 9000 the title scene, without the game name, replaces the centred
                // ending animation.
                if (endingAnimation.getTickPosition() >= 9000) {
                    drawScene(g, false);
                } else {
                    endingAnimation.draw(g, Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1);
                }
                int ticks = endingAnimation.getTickPosition();
                // Two fades are covered: white during ticks 0 to 999, and colour 6400 during ticks
                // 9000 to 10000, which are rebased to 0 to 1000. Inside that branch ticks is
                // reduced by 9000, so the caption check below passes only once the real position
                // is past 10000.
                if (ticks < 1000 || (ticks >= 9000 && ticks <= 10000)) {
                    int color = 16777215;
                    if (ticks >= 9000) {
                        ticks -= 9000;
                        color = 6400;
                    }
                    // Opacity falls as the fade runs, e.g. rebased tick 250 gives 750, which
                    // scales to 191 in the alpha byte.
                    int alpha = 1000 - ticks;
                    int width = Strings.getScreenWidth();
                    int height = Strings.getScreenHeight();
                    // Translucent tile reused to cover the whole screen
                    if (pixelBuffer == null) {
                        // Each tile is a quarter of the screen plus the remainder, e.g. a width of
                        // 130 gives 32 + 2 = 34. The last column may overrun the screen, and the
                        // clip set below cuts it off.
                        bufferWidth = width >> 2;
                        bufferWidth += width % bufferWidth;
                        bufferHeight = height >> 2;
                        bufferHeight += height % bufferHeight;
                        pixelBuffer = new int[bufferWidth * bufferHeight];
                    }
                    // Shift binds tighter than & and |, so this is the RGB part OR'd with the
                    // alpha scaled from 0–1000 to 0–255 in the top byte.
                    int argb = color & 0xffffff | alpha * 255 / 1000 << 24;
                    int length = pixelBuffer.length;
                    while (--length >= 0) {
                        pixelBuffer[length] = argb;
                    }
                    g.setClip(0, 0, width, height);
                    for (int y = 0; y < height; y += bufferHeight) {
                        for (int x = 0; x < width; x += bufferWidth) {
                            g.drawRGB(pixelBuffer, 0, bufferWidth, x, y, bufferWidth, bufferHeight, true);
                        }
                    }
                }
                if (ticks >= 10000) {
                    endingCaption.draw(g, GameScreen.screenWidth >> 1, 2);
                }
                return;
            case 40:
            case 41:
                levelView.paint(g);
                return;
            case 65536:
                return;
            default:
                break;
        }
    }

    /**
     * Runs when a state is entered: it clears pendingBack, does the setup for the new state, saves
     * settings when leaving state 4, plays the state's sound, and records the panel and state.
     */
    public final void onStateChange(int oldState, int newState, Panel panel) {
        pendingBack = false;
        switch (newState) {
            case 4:
                if (oldState == 23) {
                    // Returning to state 4 from state 23 selects item 5.
                    panel.setSelected(5);
                }
                break;
            case 25:
                // Music track 14 on channel 3 is restarted only if it is not already playing.
                if (Strings.getCurrentTrack(3) != 14) {
                    Strings.stopMusic();
                    Strings.playMusic(14, 3);
                }
                break;
            case 37:
                // Progress is saved before the midlet is flagged as destroyed.
                saveGame();
                GameMidlet.getInstance().destroyed = true;
                break;
            case 38:
                if (oldState == 50) {
                    selectedSlot = maxSlot;
                }
                // The map view is shown with the current slot selected and its scroll updated to
                // match.
                mapView.setSelected(selectedSlot);
                mapView.show();
                mapView.updateScroll();
                break;
            case 39:
                Strings.stopMusic();
                Strings.playMusic(14, 3);
                break;
            case 40:
                if (oldState == 41 || oldState == 38) {
                	// Coming from the map or state 41 takes the level from the slot's unlock
                	// count. The cap below keeps it at 9 or less, so a slot with 10 unlocks opens
                	// on level 9.
                	level = unlockedLevels[selectedSlot];
                }
                if (level >= 10) {
                    level = 9;
                }
                levelView.setState((byte) 1);
                break;
            case 41:
                if (oldState == 50) {
                    selectedSlot = maxSlot;
                }
                levelView.setState((byte) 0);
                break;
            default:
                break;
        }
        if (oldState == 4) {
            saveSettings();
        }
        
        playStateSound(newState);
        currentMenu = panel;
        lastState = newState;
    }

    /**
     * Sends a key event to the view that owns the state. In states 24, 25 and 39 the centre key,
     * meaning key 5 on event 0 or a kind-0 key on event 3, requests skipping the scene.
     */
    public final void handleKey(int state, int keyCode, int event) {
        int key = Strings.mapKey(keyCode);
        boolean isCenter = (event == 0 && key == Canvas.KEY_NUM5) ||
                          (event == 3 && Strings.getKind(keyCode) == 0);
        
        switch (state) {
            case 0:
            	// Only active when setting 16 exists. Each key press is written to the ring at
            	// keyIndex % 4, then slots keyIndex+1 to keyIndex+4 (mod 4) are read from oldest
            	// to newest. Example: keyIndex 5 writes slot 1 and compares slots 2, 3, 0, 1 with
            	// secretKeys in order.
            	if (event == 0 && Strings.getSetting(16) != null) {
                    if (recentKeys == null) {
                        recentKeys = new int[secretKeys.length];
                    }
                    recentKeys[keyIndex % secretKeys.length] = key;

                    boolean matchFailed = false;
                    for (int i = 0; i < secretKeys.length && !matchFailed; i++) {
                        int expected = secretKeys[i];
                        int actual = recentKeys[(keyIndex + i + 1) % secretKeys.length];
                        if (actual != expected) {
                            matchFailed = true;
                        }
                    }
                    
                    if (!matchFailed) {
                        gameLogic.enableCheats();
                        // The popup takes three quarters of the screen, minus the soft key bar in
                        // height, and is centred. Example: 240x320 with a 20-pixel bar gives
                        // 180x220 at (30, 50).
                        int popupWidth = Strings.getScreenWidth() - (Strings.getScreenWidth() >> 2);
                        int popupHeight = Strings.getScreenHeight() - (Strings.getScreenHeight() >> 2) - Strings.getSoftKeyHeight();
                        int popupX = Strings.getScreenWidth() - popupWidth >> 1;
                        int popupY = Strings.getScreenHeight() - popupHeight >> 1;
                        popupTimer = 2000;
                        popup = new Panel();
                        popup.setLayout(1, 1, 3);
                        popup.addItem(0, 1, Strings.getText(27), null, -1);
                        popup.setSoftKey(1, 0);
                        popup.setStyle(4);
                        popup.setBounds(popupX, popupY, popupWidth, popupHeight);
                    }
                    keyIndex++;
                }
                break;
            case 8:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
                platformInfo.pointerPressed(keyCode, event);
                return;
            case 24:
            case 25:
            case 39:
                if (isCenter) {
                    pendingBack = true;
                    return;
                }
                break;
            case 26:
                return;
            case 27:
            case 31:
            case 34:
            case 35:
            case 36:
                gameLogic.onKey(keyCode, event);
                return;
            case 38:
                mapView.keyEvent(keyCode, event);
                return;
            case 40:
            case 41:
                levelView.handleKey(keyCode, event);
                return;
            case 65536:
                return;
            default:
                break;
        }
    }

    /**
     * Reports menu features by id; ids that are not listed report false.
     */
    public final boolean isFeatureEnabled(int featureId) {
        switch (featureId) {
            case 42:
                return false;
            case 43:
                return soundOn;
            case 44:
                return Platform.supported;
            case 45:
                return platformInfo.handleKey(3);
            case 46:
                return platformInfo.handleKey(5);
            case 47:
                return false;
            case 48:
                return false;
            case 49:
                return true;
            case 50:
                return true;
            case 51:
                return true;
            case 52:
                // Feature 52 needs levelIndex 39 and more than nine levels unlocked in the last
                // slot.
                return GameScreen2.levelIndex == 39 && unlockedLevels[3] > 9;
            case 53:
                return startChoice == -1;
            case 54:
                return true;
            default:
                return false;
        }
    }
    
    public final void renderOverlays(int state, Graphics g, Panel panel) {
        clearScreen(g);
        panel.paint(g);
        
        // The popup is drawn on top only in state 0, where update's timer removes it.
        if (state == 0 && popup != null) {
            popup.paint(g);
        }
    }

    /**
     * Clears the screen with white background.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
    }

    /**
     * Handles a menu result. Results 26, 28, 29, 30, 15 and 22 set sound and return only when
     * Platform.supported; the reset results wipe progress.
     */
    public final void onStateChanged(int result) {
    	switch(result) {
    	case 2:
    		return;
    	case 4:
    		// Result 4 stores the chosen menu item as the start choice and saves it right away.
    		startChoice = currentMenu.getSelected();
    		saveGame();
    		return;
    	case 11:
            // The level index packs slot and level in base 10, e.g. slot 2 with level 7 gives 27.
            level = unlockedLevels[selectedSlot];
            saveGame();
            GameScreen2.levelIndex = selectedSlot * 10 + level;
            return;
    	case 12:
    		saveGame();
    		return;
    	case 14:
    		GameScreen.reset();
    		return;
    	case 26: case 28: case 30:
    		if (Platform.supported) {
    			setSoundEnabled(true);
    			return;
    		}
    		// falls through when sound is unsupported
    	case 29:
    		if (Platform.supported) {
    			setSoundEnabled(false);
    			return;
    		}
    	case 15: case 22:
    		if (Platform.supported) {
                // Result 22 reads toggle 0 and result 15 reads toggle 1, matching the toggles
                // setupMenuItems fills for menus 4 and 10. Sound 131074 then plays and settings
                // are saved.
                int position = result == 22 ? 0 : 1;
                setSoundEnabled(currentMenu.getToggle(position) != 0);
                Strings.playSound(131074, 1);
                saveSettings();
                return;
            }
    	case 16: case 17: case 18:
    	case 23: case 24: case 25:
    	case 27:
    		clearSaveData();
            return;
    	case 19:
    		// After a restart, lastSound is cleared so the next playStateSound starts its sound
    		// again.
    		gameLogic.restart();  
    		Strings.stopSound();
            lastSound = -1;
            return;
    	case 21:
    		// The cleared progress is then written out through saveGame.
    		clearSaveData();
    		saveGame();
    		break;
    	default:
            break;
    	}
    }

    /**
     * Returns the text for a menu item, swapping or formatting it in a few cases. An empty
     * resolved string becomes null.
     */
    public final String getTextForItem(int menuId, int textId, int index) {
        if (menuId == 3) {
            // In menu 3 the first item uses text 26 when the isFrench flag is set.
            if (index == 0 && isFrench) {
                textId = 26;
            }
        } else if (menuId == 0) {
            if (index == 0) {
                return platformInfo.getTitle();
            }
        } else if (textId != -2 || (menuId != 4 || index != 3) && (menuId != 10 || index != 3)) {
            if (textId == 54) {
                if (hasLeaderboard) {
                    return Strings.format(Strings.getText(textId), new String[]{Strings.getLeaderboardName()});
                }
            } else if (textId == -2) {
                return Strings.format(Strings.getText(textId), new String[]{(new StringBuffer()).append(index).append("").toString()});
            }
        }
        String text = Strings.getText(textId);
        if (text != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Phase 1 gives menus 7 and 8 the small font. Phase 2 sets the sound toggle from the current
     * volume: toggle 0 in menu 4, toggle 1 in menu 10.
     */
    public final void setupMenuItems(int state, Panel panel, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (state) {
                    case 7:
                    case 8:
                        if (Platform.supported) {
                        	panel.setFonts(null, smallFont, smallFont);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                boolean enabled = Strings.getSoundVolume() != 0;
                switch (state) {
                    case 4:
                        if (Platform.supported) {
                            panel.setToggle(0, enabled ? 1 : 0);
                        }
                        break;
                    case 10:
                        if (Platform.supported) {
                            panel.setToggle(1, enabled ? 1 : 0);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    public final boolean isNotNine(int value) {
        return value != 9;
    }

    public final boolean isAllowedPair(int group, int otherGroup) {
        // A pair is allowed when either group is 1.
        return otherGroup == 1 || group == 1;
    }

    /**
     * Number of load steps for each resource group. Group 0 needs one step until the large font is
     * loaded, and group 2 takes one step per GameScreen item.
     */
    public final int getGroupLoadSteps(int group) {
        switch (group) {
            case 0:
                return largeFontLoaded ? 0 : 1;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 2;
            case 7:
                return 100;
            case 2 :
                return GameScreen.getItemCount();
            default:
                return 0;
        }
    }

    public final void loadGroupStep(int group, int step) {
        switch (group) {
            case 0:
                if (step == 0) {
                    // baseFont is assigned first, so a failure of the outlined font leaves the
                    // large font as the base font.
                    largeFont = baseFont;
                    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    try {
                        largeFont = new OutlinedFont(font, 0, 0xFF0000);
                    } catch (RuntimeException e) {
                    }
                    largeFontLoaded = true;
                }
                return;
            case 2:
                gameLogic.onItemSelected(step);
                return;
            case 3:
                // Group 3 builds the platform screens on step 0, and only when sound was on at
                // start-up.
                if (step == 0 && soundOn) {
                    platformInfo.buildScreens();
                }
                if (step != 1 && step == 2) {
                    return;
                }
                break;
            case 4:
                if (step == 0) {
                    introAnimation = new SpritePlayer(ImageLoader.load(131081, false), false);
                    return;
                }
                if (step == 1) {
                    titlePicture = new SpritePlayer(ImageLoader.load(131082, false), false);
                    gameName = new SpritePlayer(ImageLoader.load(getGameNameId(), false), false);
                    backdrop = new Panel();
                    backdrop.setStyle(3);
                    // Starts the title fall one screen height away, in fixed point: a height of
                    // 320 gives a target of 320 << 15 = 10485760.
                    scrollTarget = GameScreen.screenHeight << 15;
                    scrollOffset = 0;
                    scrollState = SCROLL_UP;
                    Panel.introSprite.selectSet(0, 1, false);
                    return;
                }
                if (step == 2) {
                    if (Platform.supported) {
                        Strings.loadSound(131073);
                        Strings.loadSound(131074);
                    }
                    return;
                }
                if (step == 3) {
                	// Loading-screen resources; paintProgress switches to them once group 4 has
                	// been released.
                	loadingTiles = new SpritePlayer(ImageLoader.load(new int[]{262223, 262224, 262225}, true), false);
                    loadingGameName = new SpritePlayer(ImageLoader.load(getGameNameId(), true), false);
                    loadingText = Strings.getText(232);
                    HudRenderer.loadTiles();
                    HudRenderer.loadFont();
                    return;
                }
                if (step == 4) {
                    endingAnimation = new SpritePlayer(ImageLoader.load(262353, false), false);
                    int imageId;
                    // The ending caption image follows the same choice as the game name image.
                    if (getGameNameId() == 131084) {
                        imageId = 262362;
                    } else {
                        imageId = 262354;
                    }
                    endingCaption = new SpritePlayer(ImageLoader.load(imageId, false), false);
                    return;
                }
                break;
            case 5:
                if (step == 0) {
                	// Step 0 creates both views. Every step, including step 0, then calls init on
                	// both views, with the step number passed to the level view.
                	mapView = new ScrollMenu();
                }
                if (mapView != null) {
                    mapView.init();
                }
                if (step == 0) {
                	levelView = new LevelMenu();
                }
                levelView.init(step);
                break;
            default:
                break;
        }
    }

    /**
     * Frees a resource group. Releasing group 4 also sets finished, which switches paintProgress
     * to the tile bar; the loading tiles themselves are kept.
     */
    public final void releaseGroup(int group) {
        switch (group) {
            case 0:
                largeFont = null;
                largeFontLoaded = false;
                return;
            case 2:
                GameScreen.releaseResources();
                return;
            case 4:
                introAnimation.release();
                introAnimation = null;
                // The title and ending sprites are released only when present, each set as a pair.
                if (titlePicture != null) {
                    titlePicture.release();
                    titlePicture = null;
                    gameName.release();
                    gameName = null;
                    backdrop = null;
                }
                if (endingAnimation != null) {
                    endingAnimation.release();
                    endingAnimation = null;
                    endingCaption.release();
                    endingCaption = null;
                }
                finished = true;
                return;
            case 5:
            	mapView.dispose();
            	mapView = null;
            	break;
            default:
                break;
        }
    }

    /**
     * Number of steps to prepare a state node; node 31 uses the resume state value reported by
     * GameScreen.
     */
    public final int getNodeLoadSteps(int node) {
        switch (node) {
            case 26:
            case 27:
            case 30:
            case 36:
                return 100;
            case 31:
                return GameScreen.getResumeState();
            default:
                return 0;
        }
    }

	/**
	 * Turning music on restarts sound playback and clears lastSound. Turning it off only resets
	 * the midlet's frame timing.
	 */
	public final void toggleMusic(boolean enable) {
    	if (enable) {
    		if (Platform.supported) {
                Strings.stopSound();
                Strings.resumeSound();
                lastSound = -1;
                return;
            }
    	} else {
    		GameMidlet.getInstance().resetFrameTimes();
    	}
	}

	/**
	 * Step 1 of nodes 26, 27 and 30 does the node's work; nodes 31 and 36 pass every step to
	 * GameScreen.onAction.
	 */
	public final void loadNodeStep(int node, int step) {
        switch (node) {
            case 26:
                if (step == 1) {
                    Strings.getText(-2);
                    return;
                }
                break;
            case 27: case 30:
                if (step == 1) {
                    platformInfo.handleKey(4);
                    platformInfo.buildScreens();
                    return;
                }
                break;
        	case 31: case 36:
                gameLogic.onAction(step);
                break;
            default:
                break;
        }
    }
    
	/**
	 * Chooses image 131084 when text 1 equals "fr", otherwise 131083.
	 */
	public static int getGameNameId() {
        int id = 131083;
        if (Strings.getText(1).compareTo("fr") == 0) {
            id = 131084;
        }
        return id;
    }
	
	/**
	 * Sets music and sound volume together: 3 when on, 0 when off.
	 */
	public static void setSoundEnabled(boolean enable) {
        if (Platform.supported) {
            int soundState = enable ? 3 : 0;
            Strings.setMusicVolume(soundState);
            Strings.setSoundVolume(soundState);
        }
    }
	
	/**
	 * Picks the sound for a state and starts it only when it differs from lastSound; when no sound
	 * applies, playback is stopped. hintState is cleared first, even when sound is unsupported.
	 */
	private void playStateSound(int state) {
        GameScreen.hintState = 0;
        if (!Platform.supported) {
            return;
        }
        int sound = -1;
        int loops = -1;
        
        switch (state) {
            case 0: case 1: case 2: case 3: case 5:
            case 15: case 16: case 17: case 18: case 19:
            case 22: case 25: case 38: case 39:
            case 40: case 41:
                sound = 131073;
                break;
            case 31:
                // In gameplay sub-state 2 the sound follows the upgrade menu. Screen mode 5 uses
                // the menu sound, select states 0 and 1 use their own sounds with loops 0, and any
                // other select state stops sound.
                if (gameLogic.state == 2) {
                    if (UpgradeMenu.screenMode == 5) {
                        sound = 131073;
                        break;
                    } else if (UpgradeMenu.selectState == 0) {
                        sound = 131077;
                        loops = 0;
                        break;
                    } else if (UpgradeMenu.selectState == 1) {
                        sound = 131078;
                        loops = 0;
                        break;
                    } else {
                        break;
                    }
                }
                // Outside the upgrade screen, levels 4, 5, 7 and 9 use sound 131076 and all other
                // levels use 131075.
                if (level != 4 && level != 5 && level != 7 && level != 9) {
                    sound = 131075;
                    break;
                }
                sound = 131076;
                break;
            default:
                break;
        }
        if (sound == -1) {
            Strings.stopSound();
        } else if (sound != lastSound) {
            Strings.playSound(sound, loops);
        }
        lastSound = sound;
    }

	  private static void saveSettings() {
	        if (settingsEnabled) {
	            byte[] data = new byte[4];
	            Strings.saveRecord("settings", data, 1);
	        }
	    }

	    /**
	     * Resets the progress fields of this class, the GameScreen unlocks, the notice flags and
	     * the upgrade cap (2). It then stores a null "gamedata" record with mode 1.
	     */
	    private static void clearSaveData() {
	    	 for (int i = 0; i < 4; i++) {
	             unlockedLevels[i] = 0;
	         }
	         selectedSlot = 0;
	         maxSlot = 0;
	         level = 0;
	         
	         GameScreen.resetUnlocks();         
	         for (int i = 0; i < 40; i++) {
	             achieved[i] = false;
	         }
	         startChoice = -1;
	         GameScreen.finalLevelNoticeShown = false;
	         GameScreen.allLevelsNoticeShown = false;
	         UpgradeMenu.maxUpgrades = 2;
	         Strings.saveRecord("gamedata", null, 1);
	    }

    /**
     * Writes a leading 0 byte, 4 unlock ints, maxSlot, level, the GameScreen block, 40 achievement
     * booleans, startChoice, two notice booleans and the upgrade cap. loadGame reads in exactly
     * this order, so both methods must change together.
     */
    private static void saveGame() {
        if (Strings.getPlatformInfo().getKeyCount() == 4) {
            return;
        }
        if (cheatsEnabled) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.write(0);
            
        	for (int i = 0; i < 4; i++) {
                dos.writeInt(unlockedLevels[i]);
            }
            
        	dos.writeInt(maxSlot);
        	dos.writeInt(level);
        	
        	GameScreen.save(dos);
            
            for (int i = 0; i < 40; i++) {
                dos.writeBoolean(achieved[i]);
            }
            dos.writeInt(startChoice);
            dos.writeBoolean(GameScreen.finalLevelNoticeShown);
            dos.writeBoolean(GameScreen.allLevelsNoticeShown);
            dos.writeInt(UpgradeMenu.maxUpgrades);
            // Closing flushes the data stream into the byte array before it is stored.
            dos.close();
            Strings.saveRecord("gamedata", baos.toByteArray(), 0);
        } catch (IOException e) {
            // Ignore save errors
        }
    }

    /**
     * Reads the record in saveGame's order after discarding the leading byte. A missing record, or
     * any exception during reading, ends in clearSaveData.
     */
    private void loadGame() {
        byte[] data = Strings.loadRecord("gamedata");
        if (data != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                dis.read();                
                for (int i = 0; i < 4; i++) {
                    unlockedLevels[i] = dis.readInt();
                }                
                // Only maxSlot is stored, so the selected slot always starts as the highest one.
                maxSlot = selectedSlot = dis.readInt();
                level = dis.readInt();                
                GameScreen.load(dis);                
                for (int i = 0; i < 40; i++) {
                    achieved[i] = dis.readBoolean();
                }
                startChoice = dis.readInt();
                GameScreen.finalLevelNoticeShown = dis.readBoolean();
                GameScreen.allLevelsNoticeShown = dis.readBoolean();
                UpgradeMenu.maxUpgrades = dis.readInt();
                return;
            } catch (Exception e) {
                // Ignore load errors
            }
        }
        clearSaveData();
    }

    /**
     * Makes the next update return 0 without doing anything.
     */
    public final void resume() {
        skipUpdate = true;
    }
    
    /**
     * Decides whether a menu command is shown. Menu 0 depends on the more-games and leaderboard
     * settings, the platform title and a saved start choice; menus 4 and 10 show only their sound
     * item, and only when Platform.supported. Pairs that are not listed default to true.
     */
    private boolean isActionEnabled(int menuType, int actionId) {
        switch (menuType) {
            case 0:
                if (actionId == 8) {
                    return hasMoreGames;
                }
                if (actionId == 1) {
                    return false;
                }
                if (actionId == 7) {
                    return false;
                }
                if (actionId == 0) {
                    return platformInfo.getTitle() != null;
                }
                if (actionId == 12) {
                    return false;
                }
                if (actionId == 5) {
                    return false;
                }
                if (actionId == 10) {
                    return hasLeaderboard;
                }
                if (actionId == 3) {
                    return startChoice > -1;
                }
                if (actionId == 4) {
                    return true;
                }
                if (actionId == 2) {
                    return false;
                }
                break;
            case 2:
                if (actionId == 4) {
                    return true;
                }
                if (actionId == 6) {
                    return true;
                }
                break;
            case 4:
                if (actionId == 0) {
                    return Platform.supported;
                }
                if (actionId == 1) {
                    return false;
                }
                if (actionId == 2) {
                    return false;
                }
                if (actionId == 4) {
                    return false;
                }
                if (actionId == 3) {
                    return false;
                }
                break;
            case 10:
                if (actionId == 1) {
                    return Platform.supported;
                }
                if (actionId == 2) {
                    return false;
                }
                if (actionId == 4) {
                    return false;
                }
                if (actionId == 3) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void addEntry(Panel panel, int mode, int count, int align) {
        panel.setLayout(mode, count, align);
    }

    public final void addLabel(Panel panel, String text, SpritePlayer sprite, int align) {
        panel.setTitle(sprite == null ? text : null, sprite, align);
    }

    public final void addImageLabel(Panel panel, String label, Image bitmap, int align) {
        panel.setTitleImage(bitmap == null ? label : null, bitmap, align);
    }

    public final void addPair(Panel panel, int command, int pos) {
        panel.setSoftKey(command, pos);
    }

    /**
     * Adds the item only when isActionEnabled allows it, as a sprite item when a sprite is given,
     * otherwise with bitmaps.
     */
    public final void addTextItem(int menuType, Panel panel, int command, int kind, String text, SpritePlayer sprite, Image[] bitmaps, int result) {
        if (isActionEnabled(menuType, command)) {
            if (sprite != null) {
                panel.setItem(command, kind, text, sprite, result);
            } else {
                panel.addItem(command, kind, text, bitmaps, result);
            }
            if (menuType == 0) {
            	boolean highlighted = false;
                // Item 0 of menu 0 gets custom timings and the large font when the isFrench flag
                // is set.
                if (command == 0) {
                    if (isFrench) {
                        highlighted = true;
                    }
                }
                if (highlighted) {
                	panel.setTimings(command, new int[] { 300, 300, 300, 300, 1000, 300 });
                	panel.setItemFont(command, largeFont);
                }
            }
        }
    }

    public final void addTextItems(int menuType, Panel panel, int command, String text, SpritePlayer spriteA, Image[] imagesA, String[] textB, SpritePlayer spriteB, Image[] imagesB, int result) {
        if (isActionEnabled(menuType, command)) {
            // A sprite choice is used when either side has a sprite; otherwise both image arrays
            // are passed.
            if (spriteA == null && spriteB == null) {
                panel.addChoice(command, text, imagesA, textB, imagesB, result);
            } else {
                panel.addSpriteChoice(command, text, spriteA, textB, spriteB, result);
            }
        }
    }

    public final void addValue(Panel panel, int style) {
        panel.setStyle(style);
    }

    /**
     * Panels fill the screen unless their style is 4 or 5. Those are sized to their preferred size
     * and centred in the area above the soft keys, e.g. 200x100 on 240x300 sits at (20, 100).
     */
    public final void layoutPanel(Panel panel) {
        int screenWidth = Strings.getScreenWidth();
        int screenHeight = Strings.getScreenHeight();
        int x = 0;
        int y = 0;
        
        boolean isModal = panel.getStyle() == 4 || panel.getStyle() == 5;
        
        if (isModal) {
            int containerWidth = Strings.getScreenWidth();
            int containerHeight = Strings.getScreenHeight() - Strings.getSoftKeyHeight();
            
            // Calculate preferred size
            int preferredWidth = panel.getPreferredWidth(containerWidth);
            int preferredHeight = panel.layoutHeight(preferredWidth, containerHeight);
            
            screenWidth = preferredWidth;
            screenHeight = preferredHeight;
            
            x = containerWidth - screenWidth >> 1;
            y = containerHeight - screenHeight >> 1;
        }
        panel.setBounds(x, y, screenWidth, screenHeight);
    }

    public final boolean isReturnable(int state) {
        switch (state) {
            // Intro, title, ending and menus 7 and 8 report false; every other state reports true.
            case 7:
            case 8:
            case 24:
            case 25:
            case 39:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the loading screen. Before group 4 is released it is a centred bar; afterwards it is
     * the game name, a text line and a row of tiles. Clearing lastSound makes the first state
     * sound after loading play again.
     */
    public final void paintProgress(Graphics g, int progress) {
        int screenWidth = Strings.getScreenWidth();
        int screenHeight = Strings.getScreenHeight();
        lastSound = -1;
        
        if (finished) {
            Panel.drawPanel(g, 0, 0, screenWidth, screenHeight, 1122304, 5595920, 1);
            
            loadingGameName.draw(g, screenWidth / 2, loadingGameName.getOffsetY() + 4);
            
            loadingTiles.selectSet(0, 0, false);
            
            int tileWidth = loadingTiles.getOffsetWidth();
            // Tiles fill as many whole widths as fit, centred. Example: width 240 with 16-pixel
            // tiles gives 15 tiles, and progress 40 gives filledCount 6, so tiles 0 to 6 are drawn
            // filled.
            int tileCount = screenWidth / tileWidth;
            int filledCount = tileCount * progress / 100;
            
            int startX = (screenWidth - tileCount * tileWidth) / 2;
            
            int textX = (screenWidth - baseFont.measureWidth(loadingText)) / 2;
            
            // Set 2 is selected here so that its offset is the one used to place the bar below the
            // text.
            loadingTiles.selectSet(2, 0, false);
            int textY = (screenHeight - baseFont.getHeight()) / 2;
            baseFont.drawText(g, loadingText, textX, textY, Graphics.TOP | Graphics.LEFT);
            
            int contentHeight = 4 + (baseFont.getHeight() << 1) + loadingTiles.getOffsetY();
            int barY = textY + contentHeight;
            
            for (int i = 0; i < tileCount; i++) {
                if (i <= filledCount) {
                    // The filled tile at the middle index uses set 2 instead of set 1.
                    if (i == tileCount / 2) {
                        loadingTiles.selectSet(2, 0, false);
                    } else {
                        loadingTiles.selectSet(1, 0, false);
                    }
                } else {
                    loadingTiles.selectSet(0, 0, false);
                }
                loadingTiles.draw(g, startX, barY);
                startX += loadingTiles.getOffsetWidth();
            }
            return;
        }
        
        Panel.drawPanel(g, 0, 0, screenWidth, screenHeight, 1122304, 5595920, 1);
        
        // Half-width bar, at least 10 pixels tall, centred. At 240x320 and progress 50 it sits at
        // (60, 155) with a fill 58 pixels wide.
        int barWidth = screenWidth >> 1;
        int barHeight = Math.max(screenHeight >> 6, 10);
        int barX = screenWidth - barWidth >> 1;
        int barY = screenHeight - barHeight >> 1;
        int fillWidth = (barWidth - 4) * progress / 100;
        
        // Outer border
        g.setColor(0xFFFF00);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        
        // Inner fill
        g.setColor(0xCC6600);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}

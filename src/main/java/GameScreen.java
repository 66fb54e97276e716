/*
 * Runs the in-game screen as a small state machine: state 0 shows the board, 1 plays a story
 * sequence, and 2 hands input and drawing to UpgradeMenu. update advances it, paint draws it in
 * layers, and onKey feeds it key bits and soft-key codes. Most data sits in static fields shared
 * with GameScreen2, GameBoard, TileMap and UpgradeMenu, so dialogs, messages, tutorial strips and
 * story sequences can be queued from anywhere and animated by update. A state change is requested
 * through nextState and applied by changeState, either directly or on the next update. Assets load
 * stepwise through onItemSelected, and unlock and upgrade progress is saved and loaded as 16
 * bytes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	// bit mask of the keys currently held down
	public static int keyState;
	/**
	 * Raw code of the last key reported by onKey with input 3, or -1. It is compared against the
	 * same codes used with Strings.setSoftKey (2, 7, 14, 15) and against 9, and clearKeys resets
	 * it on every processed update.
	 */
	private static int lastKey = -1;

	public int state;
	/**
	 * A nextState of -1 means no change is pending. elapsedTime collects frame time until at least
	 * 16 ms have passed.
	 */
	private int nextState, elapsedTime;

	public static Panel panel;

	/**
	 * dialogKind is -1 for showDialog boxes, the animID (0 to 2) for startStep panels, and 3 for a
	 * two-choice dialog. dialogResult becomes 0 or 1 when a kind 3 dialog is answered.
	 */
	public static boolean dialogVisible;
	public static int dialogKind;
	public static int dialogResult;

	/**
	 * frameImage and iconImage are shared by the story sequence, the tutorial panel and the unlock
	 * banner, so whichever flow ends releases and nulls them. pX and pY are the panel's top-left
	 * corner as computed by startStep or showDialog.
	 */
	private static SpritePlayer frameImage, iconImage;
	private static int pX, pY;

	/**
	 * Parallel to unlockIcons and indexed by unit unlock index; onItemSelected fills one icon per
	 * loading step.
	 */
	private static int[] UNLOCK_ICON_IDS = new int[] {262187, 262179, 262181, 262185, 262183, 262177, 262173, 262175};
	private static SpritePlayer[] unlockIcons = new SpritePlayer[UNLOCK_ICON_IDS.length];

	public static boolean softKeysDirty;

	public static GameScreen instance;

	public static int screenWidth, screenHeight;

	public static OutlinedFont sfont;

	public static boolean[] unitUnlocked;
	public static boolean finalLevelNoticeShown, allLevelsNoticeShown;

	public static boolean drawBoardUnderDialog;

	/**
	 * Indexed like unitUnlocked: the text shown when that unit unlocks.
	 */
	private static final int[] UNLOCK_TEXT_IDS = new int[]{141, 149, 153, 157, 161, 145, 164, 167};

	/**
	 * A level listed here gets the tutorial. Its position in this array becomes tutorialIndex,
	 * which selects the row in TUTORIAL_TEXT_IDS and TUTORIAL_STEPS.
	 */
	private static final int[] TUTORIAL_LEVELS = new int[]{0, 1};

	public static int hintState;

	public static boolean prizeLocked;
	public static boolean pendingShow;

	/**
	 * True while the index 6 unlock banner counts down. In that case the first key only ends the
	 * countdown and does not close the banner.
	 */
	private static boolean countdownBanner;

	private static String[] messageLines;

	/**
	 * messageState is -1 when hidden and 2 while shown. messageKind is 1 for the level-done text,
	 * 2 for the lost text, and decides what follows once the message expires.
	 */
	private static int messageState, messageTime, messageHeight, messageWidth, messageX, messageY, messageKind;

	/**
	 * While held, messageTime is pinned at 101, which keeps the text drawn (it needs more than
	 * 100) and stops the 2500 ms expiry.
	 */
	public static boolean messageHeld;

	/**
	 * One row per storyIndex and one entry per step: 0 slides the frame in from the left, any
	 * other value from the right, and 2 also picks icon set 1. Each row has the same length as the
	 * matching STORY_TEXT_IDS row.
	 */
	private static int STORY_DIRS[][] = new int[][]{
		{1,0},{1},{1,0},{0,1},{1},{0,1},
		{0,1},{1},{0,1},{0,1},{1},{0,1,0,2}
	};

	private static int STORY_TEXT_IDS[][] = new int[][]{
		{185,186},{85},{187,188},{189,190},{85},{191,192},
		{193,194},{85},{195,196},{197,198},{85},{199,200,201,202}
	};

	private static int[][] STORY_IMAGE_IDS;

	private static int storyIndex;

	/**
	 * activeStep indexes the current story row and introPhase runs from 0 to 6. The panel and
	 * frame positions are 17.15 fixed point, so >> 15 gives pixels.
	 */
	private int activeStep, introPhase, panelX, panelY, panelHeight, frameX;

	private static int introMode;

	private String[] storyTexts;

	private int blinkCounter;

	/**
	 * The level index for each storyIndex. openIntro maps positions 0, 3, 6, 9 (levels 0, 10, 20,
	 * 30) to kind 0, positions 1, 4, 7, 10 (levels 4, 14, 24, 34) to kind 2, and positions 2, 5,
	 * 8, 11 (levels 9, 19, 29, 39) to kind 1.
	 */
	private static int[] STORY_LEVELS = new int[] { 0,4,9,10,14,19,20,24,29,30,34,39 };

	private static final int[][] TUTORIAL_TEXT_IDS;
	/**
	 * Each value becomes introStep at that tutorial step: 0 plays the full panel animation from
	 * the start, while 7 jumps straight to the scrolling text strip.
	 */
	private static final int[][] TUTORIAL_STEPS;

	public static boolean welcomeScreen;
	public static boolean tutorialDone;

	public static int introStep;
	public static int tutorialStep;
	public static int tutorialIndex;

	public static boolean tutorialActive;

	/**
	 * Tutorial counterparts of the story panel fields, also in 17.15 fixed point.
	 */
	private int introX, introY, introHeight, introFrameX;

	private static String[] tutorialTexts;

	/**
	 * totalTextWidth is the strip's text width in pixels, and -1 hides the strip. scrollX is fixed
	 * point, and scrollDelay is the milliseconds left before scrolling starts.
	 */
	private static int totalTextWidth;
	private static int scrollX;
	private static int scrollDelay;

	public static SpritePlayer tutorialPointer;

	/**
	 * burstDelays holds one delay per burst; a negative delay counts up by delta, and the burst
	 * stays idle until it reaches 0. celebrationBursts is indexed [burst][particle][field], with
	 * fields x, y, vx, vy, age in ms (-1 when dead), lifetime in ms, and a value set to 0, 1 or 3.
	 */
	private int[] burstDelays;

	private int[][][] celebrationBursts;

	/**
	 * Wall-clock time in milliseconds at which the celebration stops.
	 */
	private long finishTime;

	public static boolean showCelebration;

	private static SpritePlayer particleSprite;

	static {
		STORY_IMAGE_IDS = new int[][] {
			{262247, 196651},
			{262247, 196651},
			{262247, 196651},
			{262247, 131115},
			{262247, 131115},
			{262247, 131115},
			{262247, 262221},
			{262247, 262221},
			{262247, 262221},
			{262247, 262222},
			{262247, 262222},
			{262247, 262222, 262338}
		};

		TUTORIAL_TEXT_IDS = new int[][] {
			{203, 204,205,208,206},{204,207}
		};

		TUTORIAL_STEPS = new int[][]{
			{0,7,7,7,7},{7,7}
		};

		showCelebration = false;
	}

	/**
	 * Builds the square-root table and reads the screen size before GameBoard.resize and the panel
	 * setup, because both depend on them. The new object is stored as the static instance.
	 */
	public GameScreen(final OutlinedFont smallFont, final OutlinedFont largeFont, final OutlinedFont sFont) {
		instance = this;

		sfont = sFont;

		HudRenderer.buildSqrtTable();

		screenWidth = Strings.getScreenWidth();
		screenHeight = Strings.getScreenHeight();

		GameBoard.resize();

		panel = new Panel();
		panel.setLayout(1, 3, 3);
		panel.ensureCapacity(5);
		panel.setFonts(sfont, sfont, sfont);
		panel.color = 659854;

		drawBoardUnderDialog = true;
	}

	/**
	 * Counts the loading steps that onItemSelected walks through: shop rows, HUD slots, 39 actor
	 * types, 8 unlock icons and 8 final steps. For example, 3 shop rows and 4 slots give
	 * 3+4+39+8+8 = 62. It also forgets the loaded map.
	 */
	public static int getItemCount() {
		TileMap.currentIndex = -1;
		drawBoardUnderDialog = true;

		return UpgradeMenu.rowCapacity() + GameScreen2.computeMaxSlots() + 39 + UNLOCK_ICON_IDS.length + 8;
	}

	/**
	 * Returns 0 when the loaded tile map is the current level, and 5 otherwise. Because
	 * getItemCount sets currentIndex to -1, a call made after it returns 5.
	 */
	public static int getResumeState() {
		drawBoardUnderDialog = true;

		if(TileMap.currentIndex == GameScreen2.levelIndex)
			return 0;
		else
			return 5;
	}

	/**
	 * Covers the later loading steps in larger chunks. Action 3 loads the story images with true
	 * where onItemSelected passes false. Action 4 places the camera and applies the starting state
	 * immediately.
	 */
	public final void onAction(final int action) {
		if(action == 0) {
			dialogResult = -1;
			Actor.initPool();

			welcomeScreen = false;
			tutorialDone = true;
			tutorialActive = false;
		} else if(action == 1) {
			TileMap.load(GameScreen2.levelIndex);
		} else if(action == 2) {
			GameScreen2.restartLevel();
		} else if(action == 3) {
			hideMessage();
			if(openIntro(0) || openIntro(2) || openIntro(1)) {
				if(frameImage != null) {
					frameImage.release();
					iconImage.release();
				}
				frameImage = new SpritePlayer(
						ImageLoader.load(
								STORY_IMAGE_IDS[storyIndex],
								true
						),
					false);
				iconImage = new SpritePlayer(
						ImageLoader.load(
								new int[]{262237,262242},
								true),
				false);
			}
		} else if(action == 4) {
			// The focus is the map height without padding rows, at 36 per row, minus 72. For
			// example, 20 rows with 2 pad rows gives 18*36-72 = 576.
			GameBoard.setFocusY(((TileMap.rowCount - TileMap.padRows) * 36) - 72);

			if(TileMap.padRows == 0)
				TileRenderer.centerOn(0, GameBoard.focusY, 0, 72);
			else
				TileRenderer.centerOn(0, GameBoard.focusY, 0, 0);

			softKeysDirty = true;
			GameScreen2.blinkOn = true;
			showCelebration = false;

			setStartState();

			GameScreen2.setState(1);
			changeState();
			Strings.clearSoftKeys();

			UpgradeMenu.selectState = -1;
			blinkCounter = 0;
		}
	}

	/**
	 * The itemID falls through consecutive ranges. With shopCount 3 and hudSteps 4, id 5 loads HUD
	 * step 2, id 10 loads actor type 3, id 48 loads unlock icon 2 (48-3-4-39), and id 54 is final
	 * step 0.
	 */
	public final void onItemSelected(final int itemID) {
		// Item 0 also marks the current level's map as loaded and cancels the tutorial flags,
		// before it falls into the shop range.
		if(itemID == 0) {
			TileMap.currentIndex = GameScreen2.levelIndex;
			welcomeScreen = false;
			tutorialDone = true;
			tutorialActive = false;
			blinkCounter = 0;
		}

		final int shopCount = UpgradeMenu.rowCapacity();
		if(itemID < shopCount) {
			UpgradeMenu.loadStage(itemID);
			return;
		}

		final int hudStep = itemID - shopCount;
		final int hudSteps = GameScreen2.computeMaxSlots();
		if(hudStep < hudSteps) {
			GameScreen2.loadSprites(hudStep);
			return;
		}

		final int actorType = hudStep - hudSteps;
		if(actorType < 39) {
			Actor.loadSprites(actorType);
			return;
		}

		final int unlockIndex = actorType - 39;
		if(unlockIndex < UNLOCK_ICON_IDS.length) {
			unlockIcons[unlockIndex] = new SpritePlayer(
					ImageLoader.load(UNLOCK_ICON_IDS[unlockIndex], false),
				 false);
			return;
		}

		final int step = unlockIndex - UNLOCK_ICON_IDS.length;

		if(step == 0) {
			if(openIntro(0) || openIntro(2) || openIntro(1)) {
				if(frameImage != null) {
					frameImage.release();
					iconImage.release();
				}
				frameImage = new SpritePlayer(
					ImageLoader.load(STORY_IMAGE_IDS[storyIndex], false),
				false);

				iconImage = new SpritePlayer(
					ImageLoader.load(new int[]{262237,262242}, false),
				false);
			}
		} else if(step == 1) {
			dialogResult = -1;
			Actor.initPool();
		} else if(step == 2) {
			TileMap.load(GameScreen2.levelIndex);
		} else if(step == 3) {
			GameScreen2.restartLevel();
		} else if(step == 4) {
			hideMessage();
		} else if(step == 5) {
			GameBoard.setFocusY(((TileMap.rowCount - TileMap.padRows) * 36) - 72);
			if(TileMap.padRows == 0)
				TileRenderer.centerOn(0, GameBoard.focusY, 0, 72);
			else
				TileRenderer.centerOn(0, GameBoard.focusY, 0, 0);
		} else if(step == 7) {
			// The particle sprite is loaded once and kept until releaseResources.
			if(particleSprite == null)
				particleSprite = new SpritePlayer(ImageLoader.load(131147, false), false);

			showCelebration = false;
		}
	}

	public static void releaseResources() {
		TileMap.unload();

		GameScreen2.unloadSprites();
		Actor.releaseSprites();

		Actor.shutdown();
		UpgradeMenu.release();

		if(particleSprite != null) {
			particleSprite.release();
			particleSprite = null;
		}
	}

	/**
	 * Applies nextState, then copies it into state, resets nextState to -1, clears keys and
	 * rebuilds the soft keys for the new state.
	 */
	private void changeState() {
		switch(nextState) {
			case 0: {
				welcomeScreen = false;
				tutorialIndex = -1;

				boolean found = false;
				for(int i = 0; i < TUTORIAL_LEVELS.length; i++) {
					if(TUTORIAL_LEVELS[i] == GameScreen2.levelIndex && !tutorialDone) {
						tutorialIndex = i;
						if(tutorialStep < 2)
							AttackPlanner.active = false;
						found = true;
						break;
					}
				}

				// tutorialStep starts at -1 because advanceTutorial increments it to 0 first.
				if(found) {
					tutorialStep = -1;

					if(frameImage == null) {
						frameImage = new SpritePlayer(
							ImageLoader.load(
								262247,
								true),
							false);

						iconImage = new SpritePlayer(
							ImageLoader.load(
								262237,
								true),
							false);
					}

					final int len = TUTORIAL_TEXT_IDS[tutorialIndex].length;

					if(tutorialIndex == 0) {
						if(tutorialPointer == null)
							tutorialPointer = new SpritePlayer(
								ImageLoader.load(
									262210,
									true),
								true);
					}

					tutorialTexts = new String[len];
					for(int i = 0; i < len; i++)
						tutorialTexts[i] = Strings.getText(TUTORIAL_TEXT_IDS[tutorialIndex][i]);

					// This must run before introY is computed, since advanceTutorial may call
					// startStep, and startStep sets pY.
					advanceTutorial(true);

					// The panel starts one screen width off the left edge. Its vertical start is
					// the panel's centre, so it can open outward from there.
					introX = -screenWidth << 15;
					introY = (pY + (panel.getHeight() / 2)) << 15;
					introHeight = 0;
					introFrameX = introX;
					AttackPlanner.active = false;
					tutorialActive = true;
				}
				break;
			}
			// Loads every step text for this storyIndex and lays out the first step before the
			// panel position is taken from the new pY.
			case 1: {
				blinkCounter = 0;
				activeStep = 0;
				introPhase = 0;

				// Start step text
				storyTexts = new String[STORY_DIRS[storyIndex].length];
				for(int i = 0; i < STORY_DIRS[storyIndex].length; i++) {
					storyTexts[i] = Strings.getText(STORY_TEXT_IDS[storyIndex][i]);
				}
				startStep(storyTexts[activeStep], STORY_DIRS[storyIndex][activeStep]);

				// Start move-in text
				panelX = -screenWidth << 15;
				panelY = (pY + (panel.getHeight() / 2)) << 15;
				panelHeight = 0;
				if(STORY_DIRS[storyIndex][activeStep] == 0) {
					frameX = panelX;
				}
				else {
					// This places the frame two screen widths to the right: with screenWidth 240,
					// panelX is -240<<15, so frameX is 480<<15.
					frameX = -panelX << 1;
				}

				nextState = 1;

				// Centres the view about five rows above the bottom of the unpadded map.
				GameBoard.setFocusY((TileMap.rowCount - 5 - TileMap.padRows) * 36 + 18 + 72 - screenHeight / 2);
				if(TileMap.padRows == 0)
					TileRenderer.centerOn(0, GameBoard.focusY, 0, 72);
				else
					TileRenderer.centerOn(0, GameBoard.focusY, 0, 0);
				break;
			}
			case 2: {
				// Enters the upgrade menu. The sound follows the outcome that update stored in
				// selectState: 0 after a completed level, 1 after a loss.
				UpgradeMenu.enterScreen();
				Strings.clearSoftKeys();

				if(UpgradeMenu.selectState == 0) {
					Strings.playSound(131077, 1);
				} else if(UpgradeMenu.selectState == 1) {
					Strings.playSound(131078, 1);
				}
				break;
			}
		}

		state = nextState;
		nextState = -1;

		clearKeys();
		showSoftKeys();
	}

	/**
	 * Returns non-zero only when UpgradeMenu.update does or when soft key 9 is pressed; otherwise
	 * it returns 0. A pending state change uses up the whole call.
	 */
	public final int update(int delta) {
		if(nextState != -1) {
			changeState();
			return 0;
		}

		if(softKeysDirty) {
			showSoftKeys();

			softKeysDirty = false;
		}

		elapsedTime += delta;
		// Short frames are accumulated: calls of 10 ms and then 10 ms skip the first and run the
		// second with delta 20. Delta is capped at 333 ms, so a long stall cannot teleport the
		// animations.
		if(elapsedTime < 16) {
			return 0;
		} else {
			if(elapsedTime > 333) {
				delta = 333;
			} else {
				delta = elapsedTime;
			}
			elapsedTime = 0;
		}

		// update particles
		HudRenderer.updateParticles(delta);

		if(state == 2) {
			final int reveal = UpgradeMenu.update(delta);
			if(reveal != 0) {
				return reveal;
			}
			clearKeys();
		}

		if(!dialogVisible) {
			if(state == 1) {

				// Soft key 14 (installed for multi-step stories) skips the rest of the sequence.
				if(lastKey == 14) {
					finishSequence();
					if(hintState == 1) {
						hintState = 2;
					}
				}

				// On the last step, once the frame leaves, the soft keys are removed so the skip
				// key cannot fire again.
				if(STORY_DIRS[storyIndex].length - 1 == activeStep && (introPhase >= 4 && (Strings.getSoftKeyAction(1) != -1 || Strings.getSoftKeyAction(3) != -1))) {
					Strings.clearSoftKeys();
				}

				switch(introPhase) {
				case 0: // move right
					// The speed is 24576 per ms in 17.15 fixed point, which is 0.75 px per ms;
					// with delta 20 the panel moves 15 pixels.
					panelX += delta * 24576;
					if(panelX > 0) {
						panelX = 0;
						introPhase = 1;
					}
					break;

				case 1: { // open the panel
					// The height grows at full speed while the top rises at half speed, so the
					// panel opens about its centre until its top reaches pY.
					panelY -= delta * 24576 / 2;
					panelHeight += delta * 24576;

					final int y = pY << 15;

					if(panelY < y) {
						panelY = y;
						panelHeight = panel.getHeight() << 15;
						introPhase = 2;
					}
					break;
				}

				case 2: // slide the frame in
					if(STORY_DIRS[storyIndex][activeStep] == 0) {
						frameX += delta * 24576;
						if(frameX > 0) {
							frameX = 0;
							introPhase = 3;
							showSoftKeys();
						}
					}
					else {
						frameX -= delta * 24576;
						if(frameX < screenWidth << 15) {
							frameX = screenWidth << 15;
							introPhase = 3;
							showSoftKeys();
						}
					}
					break;

				case 3: // update panel: Wait for OK
					panel.advance(delta);

					// Bit 0x10 is key 5 as set in onKey; soft key 15 is the OK key installed by
					// showSoftKeys.
					if((keyState & 0x10) != 0 || lastKey == 15) {
						introPhase = 4;

						if(hintState == 1) {
							hintState = 2;
						}

						showSoftKeys();
					}
					break;

				case 4: // slide the frame out
					if(STORY_DIRS[storyIndex][activeStep] == 0) {
						frameX -= delta * 24576;
						if(frameX < -(screenWidth << 15)) {
							introPhase = 5;
						}
					} else {
						frameX += delta * 24576;
						if(frameX > 2 * screenWidth << 15) {
							introPhase = 5;
						}
					}
					break;

				case 5: // close the panel
					panelY += delta * 24576 / 2;
					panelHeight -= delta * 24576;

					if(panelHeight <= 0) {
						panelHeight = 0;
						// Shift binds looser than +, so this is (pY + height/2) << 15, the same
						// reset point used when the sequence starts.
						panelY = pY + (panel.getHeight() / 2) << 15;

						// A further step reopens the panel in phase 1, with the frame parked off
						// the side its direction needs; after the last step the panel leaves in
						// phase 6.
						if(activeStep < STORY_DIRS[storyIndex].length - 1) {
							// Start next text
							activeStep++;
							startStep(storyTexts[activeStep], STORY_DIRS[storyIndex][activeStep]);

							// Start move-in text
							if(STORY_DIRS[storyIndex][activeStep] == 0) {
								frameX = -screenWidth << 15;
							}
							else {
								frameX = 2 * screenWidth << 15;
							}
							introPhase = 1;
						}
						else {
							introPhase = 6;
						}
					}
					break;

				case 6: // move left
					panelX -= delta * 24576;
					// -screenWidth << 15 shifts the negated width, so the sequence finishes once
					// the panel is a full screen off the left edge.
					if(panelX < -screenWidth << 15) {
						finishSequence();
					}
					break;
				}

				if(introMode == 1 && blinkCounter < 15) {
					++blinkCounter;
				}
			} else {
				// Soft key 9 is reported to the caller as 1.
				if (lastKey == 9) {
					clearKeys();
					return 1;
				}

				if(welcomeScreen) {
					// The first tutorial step pauses GameScreen2 while that screen is in state 4;
					// advanceTutorial resumes it on later steps.
					if(tutorialIndex == 0 && tutorialStep == 0 && GameScreen2.state == 4) {
						GameScreen2.running = false;
						GameScreen2.blinkOn = false;
					}

					if (lastKey == 14) {
						clearOptionalMenuGraphics();
					}

					if(tutorialStep < 2)
						AttackPlanner.active = false;

					switch(introStep) {
						case 0: // move right
							introX += delta * 24576;
							if(introX > 0) {
								introX = 0;
								introStep = 1;
							}
							break;

						case 1: { // open the panel
							introY -= delta * 24576 / 2;
							introHeight += delta * 24576;

							final int y = pY << 15;
							if(introY < y) {
								introY = y;
								introHeight = panel.getHeight() << 15;
								introStep = 2;
							}
							break;
						}

						case 2: // slide the frame in
							introFrameX += delta * 24576;
							if(introFrameX > 0) {
								introFrameX = 0;
								introStep = 3;
								showSoftKeys();
							}
							break;

						case 3: // update panel: Wait for OK
							panel.advance(delta);

							if((keyState & 0x10) != 0 || lastKey == 15) {
								introStep = 4;
								// Confirming the tutorial panel moves GameScreen2 into its stored
								// resultCode state.
								GameScreen2.setState(GameScreen2.resultCode);
								clearKeys();
								showSoftKeys();

								if(hintState == 1) {
									hintState = 2;
								}
							}
							break;

						case 4: // slide the frame out
							introFrameX -= delta * 24576;
							if(introFrameX < -(screenWidth << 15)) {
								introStep = 5;
							}
							break;

						case 5: // close the panel
							introY += delta * 24576 / 2;
							introHeight -= delta * 24576;

							if(introHeight <= 0) {
								introHeight = 0;
								introY = pY + (panel.getHeight() / 2) << 15;
								introStep = 6;
							}
							break;

						case 6: // move left
							introX -= delta * 24576;
							if(introX < -screenWidth << 15) {
								introStep = 7;
								showSoftKeys();
								// Once the panel is off screen, the next tutorial step begins. It
								// either shows the scrolling strip or starts another panel.
								advanceTutorial(true);
							}
							break;

						case 7: // slide text across the screen
							if(totalTextWidth > Strings.getScreenWidth()) {
								if(scrollDelay > 0) {
									scrollDelay -= delta;
									break;
								}
								// 50 pixels per second in 17.15 fixed point
								scrollX -= delta * 1638400 / 1000;
								// The text wraps back to the right edge once its right end passes
								// the left edge; for example, a 300 px text wraps when scrollX >>
								// 15 reaches -300.
								if((scrollX >> 15) + totalTextWidth <= 0) {
									scrollX = screenWidth << 15;
								}
							}
							break;
					}
				}

				if(state < 2) {
					GameBoard.update(delta);
					GameScreen2.update(delta);

					// Win and loss are checked only while no message is showing and no menu result
					// is pending, so each is reported once.
					if(messageState == -1 &&
					   UpgradeMenu.selectState == -1) {
						if(GameBoard.isLost()) {
							showMessageLines(Strings.getText(73), 2);
							UpgradeMenu.selectState = 1;

							GameBoard.active = false;

							GameScreen2.running = false;
							GameScreen2.blinkOn = false;
						} else if(GameBoard.isDone()) {
							showMessageLines(Strings.getText(72), 1);

							// An empty lane adds a three-second celebration of 5 bursts of 10
							// particles each, with randomly staggered starts.
							if(GameBoard.isLaneEmpty()) {
								finishTime =
									System.currentTimeMillis() + 3000;

								burstDelays = new int[5];
								celebrationBursts = new int[5][10][7];

								for(int i = 0; i < celebrationBursts.length; i++) {
									initBurst(celebrationBursts[i]);
									burstDelays[i] =
										HudRenderer.nextRandom(500);
								}

								showCelebration = true;
							}

							// choice stays 1 only when the finished level is the highest unlocked
							// in the selected slot (slot*10 + unlocked level); for example, slot 1
							// with 3 unlocked needs level 13.
							UpgradeMenu.choice = 1;
							if(TileMap.currentIndex != GameScreen3.unlockedLevels[GameScreen3.selectedSlot] + (GameScreen3.selectedSlot * 10))
								UpgradeMenu.choice = 0;

							GameBoard.active = false;

							GameScreen2.running = false;
							GameScreen2.blinkOn = false;
							UpgradeMenu.selectState = 0;
						}

						if(UpgradeMenu.selectState != -1) {
							softKeysDirty = true;
						}
					}

					if(messageState > -1) {
						// A shown message expires after 2500 ms unless held.
						if(messageState == 2) {
							if(!messageHeld) {
								messageTime += delta;
								if(messageTime >= 2500) {
									messageTime = 0;
									messageState = -1;
								}
							} else {
								messageTime = 101;
							}
						}

						if (messageKind == 4 && messageState == -1) {
							GameScreen2.countdownTime = 3000;
						}

						// After expiry, a kind 1 message moves to a kind 1 or kind 2 story if this
						// level has one, and otherwise enters the menu; kind 2 always enters the
						// menu. The story start waits for the next update, while the menu change
						// is applied at once.
						if(messageState == -1) {
							if(messageKind == 1) {
								if(openIntro(1)) {
									nextState = 1;
								} else if(openIntro(2)) {
									nextState = 1;
								}
								else {
									nextState = 2;
									this.changeState();
								}
							} else if(messageKind == 2) {
								nextState = 2;
								this.changeState();
							}
						}
					}
				}
			}

			if(showCelebration) {
				final int maxX = screenWidth >> 3;

				for(int p = 0; p < celebrationBursts.length; p++) {
					if(burstDelays[p] < 0) {
						burstDelays[p] += delta;
						continue;
					}

					final int[][] particles = celebrationBursts[p];

					boolean alive = false;
					for(int b = 0; b < particles.length; b++) {
						final int[] particle = particles[b];
						if(particle[4] == -1)
							continue;

						particle[4] += delta;

						if(particle[4] > particle[5]) {
							particle[4] = -1;
							continue;
						}

						// A particle dies once it moves more than an eighth of the screen width
						// beyond the screen bounds, or when its age passes its lifetime.
						if(particle[0] < -maxX ||
						   particle[0] > HudRenderer.toFixed(screenWidth + maxX) ||
						   particle[1] < -maxX ||
						   particle[1] > HudRenderer.toFixed(Strings.getScreenHeight() + maxX)) {
							particle[4] = -1;
							continue;
						} else {
							alive = true;
						}

						// Velocity is scaled per 20 ms, so movement stays proportional to the
						// elapsed time.
						final int weight = HudRenderer.fixedDiv(delta, 20);

						particle[0] += HudRenderer.fixedMul(particle[2], weight);
						particle[1] += HudRenderer.fixedMul(particle[3], weight);

						particle[2] = HudRenderer.fixedMul(particle[2], 32768);
						particle[3] = HudRenderer.fixedMul(particle[3], 32768);

						// apply gravity
						particle[3] += HudRenderer.fixedDiv(1, 100);
					}

					// When every particle of a burst has died, the burst is rebuilt and made to
					// wait a random delay before it shows again.
					if(!alive) {
						initBurst(particles);
						burstDelays[p] = -HudRenderer.nextRandom(500);
					}
				}

				if(System.currentTimeMillis() > finishTime)
					showCelebration = false;
			}
			clearKeys();
		} else {
			GameScreen2.updateBlink(delta);
			if(GameScreen2.countdownTime <= 0) {
				GameScreen2.blinkOn = false;
			}

			panel.advance(delta);

			// In dialog mode, key 5 or any reported soft key closes the dialog.
			final boolean pressed = ((keyState & 0x10) != 0);
			if(pressed || lastKey > -1) {
				// a key pressed while the countdown is still running only hides the sheet
				if(countdownBanner && GameScreen2.countdownTime > 0) {
					countdownBanner = false;
					clearKeys();
					GameScreen2.countdownTime = 0;

					softKeysDirty = true;

					return 0;
				}

				// For a two-choice dialog, soft key 2 or key 5 gives result 0, and soft key 7
				// gives 1. These match the keys showSoftKeys installs for kind 3.
				if(dialogKind == 3) {
					if(lastKey == 2 || pressed) {
						dialogResult = 0;
					} else if(lastKey == 7) {
						dialogResult = 1;
					}
				}

				dialogVisible = false;
				softKeysDirty = true;

				if(hintState == 1) {
					hintState = 2;
				}

				// Level 4 turns blinking back on and restores the game soft keys after a dialog.
				if(GameScreen2.levelIndex == 4) {
					GameScreen2.blinkOn = true;
					GameScreen2.refreshSoftKeys();
				}
				clearKeys();
			}
		}

		return 0;
	}

	/**
	 * Draws back to front: a white clear, then the board, celebration, HUD and message box, then
	 * the story or menu overlay, then the tutorial, and finally the dialog banner on top.
	 */
	public final void paint(final Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if(!dialogVisible || drawBoardUnderDialog) {
			GameBoard.draw(g);
			if(showCelebration && state == 0) {
				paintCelebration(g);
			}

			GameScreen2.paint(g);

			if(messageState == 2 &&
			   state != 1) {
				if(messageKind == 4) {
					Panel.drawPanel(
							g,
							messageX,
							messageY,
							messageWidth,
							messageHeight,
							0x0C2E67, 0x3D65A9, 1);

				}
				else {
					Panel.drawPanel(
							g,
							messageX,
							messageY,
							messageWidth,
							messageHeight,
							0x03354B, 0x068BB0, 1);
				}

				HudRenderer.drawFrame(
					g,
					messageX,
					messageY,
					messageWidth,
					messageHeight
				);

				// The box appears first; its text is drawn only after 100 ms.
				if(messageState == 2 && messageTime > 100) {
					int lY = messageY + 4;

					for(int i = 0, l = messageLines.length; i < l; i++) {
						final int x = (screenWidth - sfont.measureWidth(messageLines[i])) / 2;
						sfont.drawText(g, messageLines[i], x, lY, Graphics.TOP | Graphics.LEFT);
						lY += sfont.getHeight();
					}
				}
			}
		}

		if(state == 1) {
			// scroll the panel across the screen
			final int frameLeft = frameX >> 15;
			final int h = panelHeight >> 15;
			final int top = panelY >> 15;
			final int left = panelX >> 15;

			frameImage.draw(g, frameLeft, pY);
			if(h > 1) {
				if(dialogKind == 0) {
					Panel.drawPanel(
						g,
						0,
						top,
						screenWidth,
						h,
						0x0C2E67, 0x3D65A9, 1);

				}
				else {
					Panel.drawPanel(
						g,
						0,
						top,
						screenWidth,
						h,
						0x790606, 0xCA0000, 1);
				}
			}
			HudRenderer.drawFrame(
					g,
					left - 20,
					top,
					screenWidth + 40,
					h
				);

			// Paint text
			if(introPhase == 3) {
				panel.draw(g, pX, pY);
				if(dialogKind == 0) {
					iconImage.draw(
							g,
							frameImage.getOffsetWidth() / 6,
							top
						);
				}
				else {
					iconImage.draw(
						g,
						screenWidth,
						top
					);
				}
			}
		} else if (state == 2) {
			HudRenderer.fillRectColor(g, 0x80000000, 0, 0, screenWidth, screenHeight);

			if(showCelebration) {
				paintCelebration(g);
			}

			UpgradeMenu.paint(g);
		}

		if(welcomeScreen) {
			if(introStep == 7 && totalTextWidth > -1) {
				final int lineH = sfont.getHeight();
				// The strip is centred vertically above the HUD line. If its bottom would reach 18
				// pixels above the goal cell's screen row, it is lifted to end 5 pixels higher: y
				// 150, height 20 and limit 160 give y = 150-15 = 135.
				int y = (Strings.getScreenHeight() - GameScreen2.lineHeight - lineH) >> 1;
				final int limit = GameBoard.screenY(GameScreen2.goalCell) - 18;
				// keep the text above the given row
				if(y + lineH >= limit) {
					y -= y + lineH - limit + 5;
				}

				HudRenderer.drawFrame(g, -20, y, screenWidth + 40, lineH);
				Panel.drawPanel(g, 0, y, screenWidth, lineH, 0x0C2E67, 0x3D65A9, 1);
				sfont.drawText(
						g,
						tutorialTexts[tutorialStep],
						scrollX >> 15,
						y,
						Graphics.TOP | Graphics.LEFT
					);
			}
			else {
				final int frameLeft = introFrameX >> 15;
				final int dH = introHeight >> 15;
				final int dY = introY >> 15;
				final int dX = introX >> 15;

				frameImage.draw(g, frameLeft, pY);

				if(dH > 1) {
					if(dialogKind == 0) {
						Panel.drawPanel(
							g,
							0,
							dY,
							screenWidth,
							dH,
							0x0C2E67, 0x3D65A9, 1);
					}
					else {
						Panel.drawPanel(
							g,
							0,
							dY,
							screenWidth,
							dH,
							0x790606, 0xCA0000, 1);
					}
				}
				HudRenderer.drawFrame(
						g,
						dX - 20,
						dY,
						screenWidth + 40,
						dH
					);
				if(introStep == 3) {
					panel.draw(g, pX, pY);

					if(dialogKind == 0) {
						iconImage.draw(
								g,
								frameImage.getOffsetWidth() / 6,
								dY
							);
					}
					else {
						iconImage.draw(
							g,
							screenWidth,
							dY
						);
					}
				}
			}
		}

		if(dialogVisible) {
			paintBanner(g);

			if(GameScreen2.helpVisible) {
				if(GameScreen2.blinkOn) {
					GameScreen2.pauseSprite.setFrame(0);
				}
				else {
					GameScreen2.pauseSprite.setFrame(1);
				}

				GameScreen2.pauseSprite.draw(
					g,
					2,
					screenHeight - 2
				);
			}
		}
	}

	/**
	 * Shows the unlock notice for the unit this level unlocks, if any (-1 means none), and only
	 * the first time, since the flag is set afterward. unitUnlocked must already exist via
	 * resetUnlocks or load. Index 6 uses the story-style banner with a 3-second countdown; the
	 * other indices use a dialog with their icon.
	 */
	public static void checkUnlockScreen() {
		final byte unlockIndex = LevelData.unlockedUnits[GameScreen2.levelIndex];

		if(unlockIndex > -1 && !unitUnlocked[unlockIndex]) {
			if(unlockIndex == 6) {
				if(frameImage == null) {
					frameImage = new SpritePlayer(
						ImageLoader.load(
							262247,
							true
						),
					false);

					iconImage = new SpritePlayer(
						ImageLoader.load(
							262237,
							true
						),
					false);
				}

				startStep(Strings.getText(UNLOCK_TEXT_IDS[unlockIndex]), 0);
				GameScreen2.countdownTime = 3000;
				dialogVisible = true;
				countdownBanner = true;
			} else {
				showDialog(Strings.getText(60),
					Strings.getText(UNLOCK_TEXT_IDS[unlockIndex]),
					unlockIcons[unlockIndex]
				);
			}
			unitUnlocked[unlockIndex] = true;
		}
	}

	/**
	 * Lays out a one-text story or tutorial panel and positions it. frameImage and iconImage must
	 * already be loaded. The animID also becomes dialogKind, which picks the colours and side in
	 * paint and paintBanner.
	 */
	private static void startStep(final String text, final int animID) {
		panel.setTitle(null, null, 3);
		panel.setItem(0, 1, text, null, 0);
		panel.setItem(1, 1, null, null, 0);
		panel.setItem(2, 1, null, null, 0);

		frameImage.selectSet(animID, 0, false);
		if(introMode == 1 &&
			animID == 1) {
			frameImage.setFrame(1);
		}
		int icoID = animID;
		if (animID == 2) {
			icoID = 1;
		}
		iconImage.selectSet(icoID, 0, false);

		final int pW = screenWidth * 9 / 10;
		panel.setSize(pW, screenHeight);

		// The height is limited to a quarter of the screen or room for two header sprites and two
		// text lines, whichever is larger.
		final int maxH =
			Math.max(
				screenHeight / 4,
				(Panel.headerSprite.getOffsetHeight() << 1) +
				(sfont.getHeight() << 1)
			);
		final int pH = panel.layoutHeight(pW, maxH);

		pX = (screenWidth - pW) / 2;
		// The panel is centred in the space left after the frame's height, then lifted above the
		// soft keys. For example, a screen of 320, a panel of 80 and a frame of 60 give
		// (320-80+60)/2 = 150.
		pY = (screenHeight - pH);
		pY += frameImage.getOffsetHeight();

		pY >>= 1;
		if(pY + pH > screenHeight - Strings.getSoftKeyHeight()) {
			pY -= pY + pH - (screenHeight - Strings.getSoftKeyHeight());
		}

		panel.setSize(pW, pH);

		GameMidlet.getInstance().resetFrameTimes();

		softKeysDirty = true;
		dialogKind = animID;

		clearKeys();
	}

	public static void showDialog(final String header, final String label) {
		showDialog(header, label, null);
	}

	/**
	 * The dialog has three rows: spacer, picture and label. A single-space spacer row is used only
	 * when there is a picture. The box is centred above the HUD view height, and dialogKind -1
	 * selects the boxed style in paintBanner.
	 */
	private static void showDialog(final String header, final String label, final SpritePlayer pic) {
		panel.setTitle(header, null, 3);

		if (pic != null) {
			panel.setItem(0, 1, " ", null, 0);
		}
		else {
			panel.setItem(0, 1, null, null, 0);
		}
		panel.setItem(1, 1, null, pic, 0);
		panel.setItem(2, 1, label, null, 0);

		final int pW = screenWidth * 9 / 10;
		panel.setSize(pW,
			screenHeight - (HudRenderer.getViewHeight() << 1));
		final int pH = panel.layoutHeight(pW,
			screenHeight - (HudRenderer.getViewHeight() << 1));

		pX = (screenWidth - pW) / 2;
		pY = (screenHeight - HudRenderer.getViewHeight() - pH) / 2;

		panel.setBounds(pX, pY, pW, pH);

		GameMidlet.getInstance().resetFrameTimes();

		softKeysDirty = true;
		dialogVisible = true;
		dialogKind = -1;
	}

	/**
	 * UpgradeMenu takes every key in state 2. Otherwise a key can reach both the panel and
	 * GameScreen2. After routing, input 0 or 1 sets or clears a direction bit, and input 3 records
	 * the raw code in lastKey.
	 */
	public final void onKey(int keyCode, final int input) {
		if(state == 2) {
			UpgradeMenu.handleKey(keyCode, input);
			return;
		}

		if(dialogVisible || state == 1 ||
		  (welcomeScreen && introStep == 3)) {
			panel.handleKey(keyCode, input);
		}

		if(!dialogVisible && state == 0 && (!welcomeScreen || (welcomeScreen && introStep == 7))) {
			GameScreen2.handleKey(keyCode, input);
		}

		if(input == 0 || input == 1) {
			keyCode = Strings.mapKey(keyCode);

			int key = 0;
			// Keys outside this mapping leave key at 0, so they change no bit.
			switch(keyCode) {
				case Canvas.KEY_NUM4:
					key = 1; // left key
					break;

				case Canvas.KEY_NUM6:
					key = 2; // right key
					break;

				case Canvas.KEY_NUM2:
					key = 4; // up key
					break;

				case Canvas.KEY_NUM8:
					key = 8; // down key
					break;

				case Canvas.KEY_NUM5:
					key = 16; // 5 (of keypad) key
					break;

				case Canvas.KEY_STAR:
					key = 64; // * (of keypad) key
					break;
			}

			// set keys
			if(input == 0) {
				keyState |= key;
			} else {
				keyState &= ~key;
			}
		} else if(input == 3) {
			lastKey = keyCode;
		}
	}

	public final void enableCheats() {
		GameScreen3.cheatsEnabled = true;
	}

	public static void reset() {
		clearKeys();

		softKeysDirty = true;
		GameMidlet.getInstance().resetFrameTimes();
	}

	/**
	 * Resets pools, the map, the level, the planner and the board in that order, then sets the
	 * camera and flags. If a story applies, it reloads the story images. The closing changeState
	 * applies the state chosen by setStartState at once.
	 */
	public final void restart() {
		Actor.linkPool();

		TileMap.reset();

		GameScreen2.initLevel();
		AttackPlanner.reset();

		GameBoard.reset();

		GameBoard.setFocusY((TileMap.rowCount - TileMap.padRows) * 36 + 72 +
				screenHeight / 2);

		if(TileMap.padRows == 0)
			TileRenderer.centerOn(0, GameBoard.focusY, 0, 72);
		else
			TileRenderer.centerOn(0, GameBoard.focusY, 0, 0);

		welcomeScreen = false;
		tutorialDone = false;
		tutorialActive = false;
		showCelebration = false;

		GameScreen2.blinkOn = true;

		hideMessage();
		UpgradeMenu.selectState = -1;
		setStartState();

		GameScreen2.setState(1);

		if(openIntro(0) ||
			openIntro(2) ||
			openIntro(1)) {
			if(frameImage != null) {
				frameImage.release();
				iconImage.release();
			}
			frameImage = new SpritePlayer(ImageLoader.load(STORY_IMAGE_IDS[storyIndex], true), false);

			iconImage = new SpritePlayer(
				ImageLoader.load(
					new int[]{262237,262242},
					true),
				false);
		}

		changeState();
		Strings.clearSoftKeys();
		blinkCounter = 0;
	}

	/**
	 * A kind 0 story before play starts the level in state 1; otherwise the board opens directly.
	 * openIntro also sets introMode and storyIndex.
	 */
	public final void setStartState() {
		if(openIntro(0)) {
			nextState = 1;
		} else {
			nextState = 0;
		}
	}

	public static void clearKeys() {
		lastKey = -1;
		keyState = 0;
	}

	/**
	 * Rebuilds the soft keys for the current state. It also clears helpVisible, which only the
	 * countdown banner turns back on so that paint draws the pause sprite.
	 */
	private void showSoftKeys() {
		Strings.clearSoftKeys();
		GameScreen2.helpVisible = false;
		switch(state) {
			case 0: {
				if(!dialogVisible && (!welcomeScreen || introStep >= 7)) {
					GameScreen2.refreshSoftKeys();
					return;
				}
				if(dialogKind == 3) {
					Strings.setSoftKey(2, 1);
					Strings.setSoftKey(7, 3);
					return;
				}
				if(dialogKind == -1) {
					Strings.setSoftKey(1, 1);
					return;
				}
				// During the countdown banner, the left soft key appears only while blinkOn is
				// set.
				if(GameScreen2.countdownTime > 0 && countdownBanner) {
					if(GameScreen2.blinkOn)
						Strings.setSoftKey(GameScreen3.softKeyLeft, 1);
					GameScreen2.helpVisible = true;
					return;
				}
				Strings.setSoftKey(15, 1);
				return;
			}
			case 1: {
				if(STORY_DIRS[storyIndex].length > 1)
					Strings.setSoftKey(14, 3);

				if(introPhase == 3) {
					Strings.setSoftKey(15, 1);
					return;
				}

				break;
			}
			case 2: {
				UpgradeMenu.refreshSoftKeys();
				break;
			}
		}
	}

	/**
	 * Ignored while another message is showing, so a second message is dropped rather than queued.
	 * The box spans the screen and is centred above the HUD line, raised 36 pixels. That line is
	 * left out of the calculation when the selection row is off screen.
	 */
	public static void showMessageLines(final String text, final int kind) {
		if(messageState == -1) {
			messageWidth = screenWidth;
			messageLines =
				Panel.wrapText(text, sfont, messageWidth);
			messageState = 2;
			messageHeight =
				(messageLines.length * sfont.getHeight()) + 8;
			messageX = (screenWidth - messageWidth) / 2;
			int yEnd = GameScreen2.lineHeight;
			if(GameScreen2.selectionY >= screenHeight) {
				yEnd = 0;
			}
			messageY = ((screenHeight - yEnd)
					 - messageHeight) / 2 - 36;
			messageKind = kind;
		}
	}

	public static void hideMessage() {
		messageState = -1;
		messageHeld = false;
	}

	/**
	 * Releases the story images and leaves the sequence. Modes 1 and 2 are opened after a win
	 * message, so they continue to the upgrade menu; mode 0 returns to the board.
	 */
	private void finishSequence() {
		frameImage.release();
		frameImage = null;
		iconImage.release();
		iconImage = null;
		nextState = 0;

		if(introMode == 2 || introMode == 1) {
			nextState = 2;
		}

		changeState();
	}

	/**
	 * Sets introMode even when no story matches. So after a failed chain of openIntro(0),
	 * openIntro(2) and openIntro(1), introMode is left at 1. For example, level 4 matches position
	 * 1, which is kind 2.
	 */
	private static boolean openIntro(final int kind) {
		introMode = kind;
		// Check if should display, and initialize them accordingly
		for(int i = 0; i < STORY_LEVELS.length; ++i) {
			if(    (  GameScreen2.levelIndex == STORY_LEVELS[i])
				&& ((kind == 0
				&& (i == 0 || i == 3 || i == 6 || i == 9))
				|| (kind == 1
				&& (i == 2 || i == 5 || i == 8 || i == 11))
				|| (kind == 2
				&& (i == 1 || i == 4 || i == 7 || i == 10)))) {
				storyIndex = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves tutorialStep by one and applies that step's introStep. Past the last step, the
	 * tutorial graphics are released and the tutorial ends.
	 */
	public static void advanceTutorial(final boolean forward) {
		if(forward)
			tutorialStep++;
		else
			tutorialStep--;

		if((tutorialIndex != 0 || tutorialStep != 0) && GameScreen2.state == 4) {
			GameScreen2.running = true;
			GameScreen2.blinkOn = true;
		}

		// Check if still have other options
		if(tutorialStep < TUTORIAL_STEPS[tutorialIndex].length) {
			introStep = TUTORIAL_STEPS[tutorialIndex][tutorialStep];

			if(introStep == 0) {
				startStep(Strings.getText(TUTORIAL_TEXT_IDS[tutorialIndex][tutorialStep]),
					  0);
			}
			else {
				if(introStep == -1) {
					totalTextWidth = -1;
				}
				else {
					totalTextWidth = sfont.measureWidth(tutorialTexts[tutorialStep]);
				}

				// If not enough space, start playing the scroll
				if(totalTextWidth > Strings.getScreenWidth()) {
					scrollX = 0;
					scrollDelay = 2500;
				}
				else {
					scrollX = (screenWidth / 2) - (totalTextWidth / 2);
					scrollX <<= 15;
					scrollDelay = 0;
				}
			}
		}
		else {
			clearOptionalMenuGraphics();
		}
	}

	/**
	 * Each sprite is released only if present, so repeated calls are harmless. The flags are then
	 * set so the tutorial does not run again for this level.
	 */
	private static void clearOptionalMenuGraphics() {
		if(frameImage != null) {
			frameImage.release();
			frameImage = null;
		}
		if(tutorialPointer != null) {
			tutorialPointer.release();
			tutorialPointer = null;
		}
		if(iconImage != null) {
			iconImage.release();
			iconImage = null;
		}

		welcomeScreen = false;
		tutorialDone = true;
		tutorialActive = false;
	}

	/**
	 * Dims the whole screen. Kinds 0 to 2 then draw the full-width story banner, with the frame on
	 * the left for kind 0 and on the right otherwise. Other kinds draw a boxed dialog with a
	 * header strip divided by a white and black line. The panel contents always go last.
	 */
	public static void paintBanner(final Graphics g) {
		HudRenderer.fillRectColor(g, 0x80000000, 0, 0, screenWidth, screenHeight);

		final int sX = pX, sY = pY;
		final int pW = panel.getWidth(), pH = panel.getHeight();
		final int headerH = panel.getHeaderHeight();

		if (dialogKind > -1 && dialogKind < 3) {
			if (dialogKind == 0) {
				frameImage.draw(g, 0, sY);
				Panel.drawPanel(
						g, 0, sY,
						screenWidth, pH, 0x0C2E67, 0x3D65A9,
						1);
			} else {
				frameImage.draw(
						g, screenWidth, sY);
				Panel.drawPanel(
						g, 0, sY,
						screenWidth, pH, 0x790606, 0xCA0000,
						1);
			}
			HudRenderer.drawFrame(g,
				-20,
				sY,
				screenWidth + 40,
				pH
			);

			if (dialogKind == 0) {
				iconImage.draw(
						g,
						frameImage.getOffsetWidth() / 6,
						sY
				);
			} else {
				iconImage.draw(
						g, screenWidth, sY);
			}
		} else {

			if (headerH > 0) {
				Panel.drawPanel(g, sX, sY, pW, headerH, 0xA2B842, 0x6C7D1F,
						1);
				g.setColor(0xFFFFFF);
				g.fillRect(sX, sY + headerH, pW, 2);
				g.setColor(0);
				g.fillRect(sX, sY + headerH + 1, pW, 1);
			}

			Panel.drawPanel(g, sX, sY + headerH + 2, pW, pH - headerH - 2,
					0x112000, 0x556310, 1);

			HudRenderer.drawFrame(g, sX, sY, pW, pH);

		}

		panel.draw(g, pX, pY);
	}

	/**
	 * Every particle of a burst starts at one random point within the middle half of the width and
	 * from a sixteenth of the height downward. Each gets a random velocity of either sign up to
	 * one fixed unit. Slow particles get their horizontal speed divided by 8 and their vertical
	 * speed by 4.
	 */
	private static void initBurst(final int[][] particles) {
		final int tX = HudRenderer.toFixed(
			(screenWidth >> 2) + HudRenderer.nextRandom(screenWidth - (screenWidth >> 1)));
		final int tY = HudRenderer.toFixed(
			(screenHeight >> 4) + HudRenderer.nextRandom(screenHeight - (screenHeight >> 2)));

		for(int b = 0; b < particles.length; b++) {
			final int[] particle = particles[b];

			final int unit = HudRenderer.toFixed(1);

			int movX = HudRenderer.nextRandom(unit) * ((HudRenderer.nextRandom(100) < 50) ? -1 : 1);
			int movY = HudRenderer.nextRandom(unit) * ((HudRenderer.nextRandom(100) < 50) ? -1 : 1);

			final boolean toCircle = HudRenderer.nextRandom(2) == 1;
			if(toCircle) {
				if(HudRenderer.nextRandom(2) == 1)
					particle[6] = 1;
				else
					particle[6] = 3;

				movX >>= 3;
				movY >>= 2;
			} else {
				particle[6] = 0;
			}

			particle[0] = tX;
			particle[1] = tY;

			particle[2] = movX;
			particle[3] = movY;

			particle[4] = 0;
			particle[5] = 2000 + HudRenderer.nextRandom(500) - 250;
		}
	}

	/**
	 * The frame index runs through the sprite's frames twice per lifetime. With 5 frames and a
	 * lifetime of 2000, age 500 gives frame 4*1000/2000 = 2, and age 1200 wraps to 4*400/2000 = 0.
	 */
	private final void paintCelebration(final Graphics g) {
		for(int i = 0; i < celebrationBursts.length; i++) {
			if(burstDelays[i] < 0) {continue;}

			final int[][] particles =
				celebrationBursts[i];

			for(int bt = 0; bt < particles.length; bt++) {
				final int[] particle = particles[bt];

				if(particle[4] == -1)
					continue;

				final SpritePlayer sprite = particleSprite;
				sprite.setFrame(((sprite.getFrameCount() - 1) * ((particle[4] * 2) % particle[5])) / particle[5]);

				sprite.draw(
					g,
					HudRenderer.fixedToInt(particle[0]),
					HudRenderer.fixedToInt(particle[1])
				);
			}
		}
	}

	/**
	 * Clears all eight unlocks and upgrade levels, then marks unit 3 as unlocked from the start.
	 */
	public static void resetUnlocks() {
		unitUnlocked = new boolean[8];
		for(int i = 0; i < 8; ++i) {
			unitUnlocked[i] = false;
			GameScreen3.upgradeLevels[i] = 0;
		}
		unitUnlocked[3] = true;
	}

	/**
	 * Writes eight pairs of an unlock flag and an upgrade level byte, 16 bytes in all. load must
	 * read them back in the same order.
	 */
	public static void save(
            final DataOutputStream out) throws IOException {
		for(int i = 0; i < 8; ++i) {
			out.writeBoolean(unitUnlocked[i]);
			out.writeByte(GameScreen3.upgradeLevels[i]);
		}
	}

	public static void load(
            final DataInputStream inp) throws IOException {
		// Replaces the array before reading, so a partial read leaves later entries false.
		unitUnlocked = new boolean[8];
		for(int i = 0; i < 8; ++i) {
			unitUnlocked[i] = inp.readBoolean();
			GameScreen3.upgradeLevels[i] = inp.readByte();
		}
	}
}

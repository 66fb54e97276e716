/*
 * Plays levels inside the running game by calling GameScreen's update, onKey and loading hooks
 * directly on the game's thread, in fixed 50 ms frames, so no real time is waited for. start
 * brings the game to the main menu once and waits until the HUD's scroll arrows are loaded. play
 * loads a level and runs frames until GameScreen2.state is 4, and finish runs on until
 * GameScreen.state is 2, dismissing dialogs, and returns UpgradeMenu.selectState. Tests set static
 * fields of GameScreen2, TileMap, AttackPlanner and others directly, or through field and set, and
 * check score, kills and unlocks. That state is static and lasts between tests, so each test
 * begins with play.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

// Levels played through GameScreen, GameScreen2, GameBoard and Actor in the running game.
public class GameplayTest
{
    /**
     * 53 is keypad 5, used as fire.
     */
    static final int FIRE = 53;
    static GameScreen game;
    /**
     * Set once the first level has gone through the full loading steps; later levels are reloaded
     * through onAction.
     */
    static boolean loaded;
    /**
     * Written inside the game-thread step and read by the test afterwards.
     */
    static int result;

    interface Step
    {
        void run() throws Exception;
    }

    // Runs s on the game's thread between two frames.
    static void onGame(Step s) throws Exception
    {
        // Runnable cannot throw checked exceptions, so they are carried out in the array, while
        // errors such as failed assertions already reach the caller through Emulator.onGameThread.
        Exception[] e = new Exception[1];
        Emulator.onGameThread(() -> { try { s.run(); } catch (Exception x) { e[0] = x; } });
        if (e[0] != null) throw e[0];
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.until(() -> HudRenderer.scrollArrows != null, 20000);
        game = GameScreen.instance;
    }

    // Frames of 50 ms.
    static void frames(int n)
    {
        // update is called with 50 ms directly, on the thread that is already inside onGame, so n
        // frames stand for n * 50 ms of game time.
        for (int i = 0; i < n; i++) game.update(50);
    }

    static void key(int key)
    {
        // 0 and then 1, with a frame after each, as press and release.
        game.onKey(key, 0);
        frames(1);
        game.onKey(key, 1);
        frames(1);
    }

    // Loads the level as the game's loading steps do, skips the intro and waits for play.
    static void play(int level)
    {
        // The world slot is the tens digit: level 13 gives slot 1.
        GameScreen3.selectedSlot = level / 10;
        GameScreen2.levelIndex = level;
        if (!loaded)
        {
            // The first time, every loading item runs in order and then setStartState.
            for (int i = 0, n = GameScreen.getItemCount(); i < n; i++) game.onItemSelected(i);
            game.setStartState();
            loaded = true;
        }
        else
        {
            // Later calls rerun the five reload actions.
            for (int i = 0; i < 5; i++) game.onAction(i);
        }
        frames(2);
        game.onKey(14, 3);
        // At most 400 frames, 20 s of game time, until play starts.
        for (int i = 0; i < 400 && GameScreen2.state != 4; i++) frames(1);
        assertEquals(4, GameScreen2.state);
    }

    // Plays on until the level is over: 0 won (message 72), 1 lost (message 73).
    static int finish()
    {
        // At most 20000 frames; each open dialog is dismissed with fire so play is not held up.
        for (int i = 0; i < 20000 && game.state != 2; i++)
        {
            frames(1);
            if (GameScreen.dialogVisible) key(FIRE);
        }
        assertEquals(2, game.state);
        return UpgradeMenu.selectState;
    }

    // Places a unit on a cell as the slot bar does.
    static void place(int type, int cell)
    {
        // The unit spawns on side 2 at the cell's pixel position, and its pool index is stored in
        // the cell, so later code finds it through TileMap.cells.
        TileMap.setCell(Actor.spawn(type, 2, GameBoard.colPixel(cell), GameBoard.rowPixel(cell)).poolIndex, cell);
    }

    @Test
    public void unitIsPlacedFromTheSlotBarAndPaidFor() throws Exception
    {
        onGame(() -> {
            play(3);
            // The cell to the right of the goal cell.
            int cell = GameScreen2.goalCell + 1;
            // The first fire moves to state 6, and the second places the unit and returns to state
            // 4.
            key(FIRE);
            assertEquals(6, GameScreen2.state);
            key(FIRE);
            assertEquals(4, GameScreen2.state);
            assertEquals(LevelData.startScores[3] - LevelData.prices[3], GameScreen2.score);
            assertEquals(1, TileMap.placedCount);
            assertEquals(3, Actor.pool[TileMap.cells[cell]].type);
        });
    }

    @Test
    public void placementWithoutThePriceIsRefused() throws Exception
    {
        onGame(() -> {
            play(3);
            // One short of the price, so the placement must be refused with a dialog and the score
            // left as it was.
            GameScreen2.score = LevelData.prices[3] - 1;
            key(FIRE);
            key(FIRE);
            assertTrue(GameScreen.dialogVisible);
            assertEquals(0, TileMap.placedCount);
            assertEquals(LevelData.prices[3] - 1, GameScreen2.score);
        });
    }

    @Test
    public void enemyShotDownPaysItsReward() throws Exception
    {
        onGame(() -> {
            play(3);
            // The planner is off, so the only enemy is the one spawned below.
            AttackPlanner.active = false;
            int cell = GameScreen2.goalCell + 1;
            place(3, cell);
            Actor enemy = Actor.spawn(8, 0, GameBoard.colPixel(cell), GameBoard.rowToY(6));
            enemy.timers[0] = 1;
            int score = GameScreen2.score;
            // At most 200 frames, 10 s, for the unit to shoot it down.
            for (int i = 0; i < 200 && GameBoard.kills == 0; i++) frames(1);
            assertEquals(1, GameBoard.kills);
            assertEquals(score + LevelData.getReward(8, 0), GameScreen2.score);
        });
    }

    @Test
    public void levelIsWonWhenAllItsEnemiesAreBeaten() throws Exception
    {
        onGame(() -> {
            play(3);
            for (int cell = 0; cell < TileMap.cells.length; cell++)
            {
                int col = cell % TileMap.columnCount, row = cell / TileMap.columnCount;
                // Every column from firstCol to lastCol is filled, from row 7 to the fifth row
                // from the bottom; row 7 gets unit type 2 and the rest type 3.
                if (col >= TileMap.firstCol && col <= TileMap.lastCol && row >= 7 && row <= TileMap.rowCount - 5)
                    place(row == 7 ? 2 : 3, cell);
            }
            result = finish();
            // the celebration of a level won with its lanes whole ends by itself
            assertTrue(GameScreen.showCelebration);
            set(GameScreen.class, "finishTime", game, System.currentTimeMillis() - 1);
            frames(1);
            assertFalse(GameScreen.showCelebration);
        });
        assertEquals(0, result);
        assertEquals(GameBoard.targetCount, GameBoard.kills);
    }

    // A wave of three when only paratroopers are left and no free cell is there to drop more than one on.
    @Test
    public void waveEndsWhenOnlyUnitsItCannotLaunchAreLeft() throws Exception
    {
        onGame(() -> {
            play(3);
            // Only index 5 has units, three of them.
            AttackPlanner.unitCounts = new int[]{0, 0, 0, 0, 0, 3, 0, 0};
            set(AttackPlanner.class, "aiMode", null, AttackPlanner.AI_SELECTIVE);
            set(AttackPlanner.class, "strength", null, 100);
            set(AttackPlanner.class, "availableCount", null, 3);
            set(AttackPlanner.class, "pendingLaunches", null, 3);
            set(AttackPlanner.class, "selectedCount", null, 0);
            Method launches = AttackPlanner.class.getDeclaredMethod("distributeLaunches");
            launches.setAccessible(true);
            // distributeLaunches gives launches per unit index, and only one of the three is
            // launched.
            assertEquals(1, ((int[]) launches.invoke(null))[5]);
        });
    }

    @Test
    public void specialUnitCountdownRunsOnceAFrameAndOpensItsKey() throws Exception
    {
        onGame(() -> {
            play(5);
            if (GameScreen.dialogVisible) key(FIRE);
            GameScreen2.countdownTime = 3000;
            frames(1);
            // One 50 ms frame takes exactly 50 off, so the countdown runs once per frame.
            assertEquals(2950, GameScreen2.countdownTime);
            // 40 is less than one frame, so the next frame ends the countdown, which has to mark
            // the soft keys dirty.
            GameScreen2.countdownTime = 40;
            GameScreen.softKeysDirty = false;
            frames(1);
            assertTrue(GameScreen.softKeysDirty);
        });
    }

    /**
     * Pass null as o for static fields.
     */
    static Object field(Class<?> c, String name, Object o) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class<?> c, String name, Object o, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // The won-level dialog's text rows above and below its band of boxes, after 1-4 and after 1-6.
    @Test
    public void wonLevelDialogRowsClearTheBand() throws Exception
    {
        onGame(() -> {
            play(3);
            GameScreen3.cheatsEnabled = true;
            // With cheats on, key 42 ends the level as won, as the cheat test checks.
            key(42);
            GameScreen3.cheatsEnabled = false;
            finish();
            for (int level : new int[]{3, 5})
            {
                TileMap.currentIndex = level;
                // A level not yet achieved, so enterScreen shows the first-win dialog in screen
                // mode 4.
                GameScreen3.achieved[level] = false;
                UpgradeMenu.enterScreen();
                assertEquals(4, UpgradeMenu.screenMode);
                int[] rowY = (int[]) field(UpgradeMenu.class, "rowY", null);
                int top = (Integer) field(UpgradeMenu.class, "textY", null);
                SpritePlayer band = ((SpritePlayer[]) field(UpgradeMenu.class, "sprites", null))[1];
                // The band sprite's offset is taken off textY to get its top edge.
                top -= band.getOffsetY();
                int lines = ((String[]) field(UpgradeMenu.class, "firstRowLines", null)).length;
                // The first row's text lines must end above the band, and the second row must
                // start below it.
                assertTrue(top >= rowY[0] + GameScreen.sfont.getHeight() * lines);
                assertTrue(rowY[1] >= top + band.getOffsetHeight());
            }
        });
    }

    @Test
    public void newDialogStartsAtTheTopOfItsText() throws Exception
    {
        onGame(() -> {
            play(3);
            // Forty copies of text 164 make the dialog long enough to scroll, and keypad 8 scrolls
            // it down.
            GameScreen.showDialog("", new String(new char[40]).replace("\0", Strings.getText(164) + " "));
            key(56);
            assertTrue((Integer) field(Panel.class, "scroll", GameScreen.panel) > 0);
            GameScreen.showDialog("", Strings.getText(164));
            // A new dialog must start at scroll 0 again.
            assertEquals(0, field(Panel.class, "scroll", GameScreen.panel));
            key(FIRE);
        });
    }

    @Test
    public void levelIsLostWhenAnEnemyPassesASpentLane() throws Exception
    {
        onGame(() -> {
            play(3);
            // No units are placed, so the enemies get through.
            result = finish();
        });
        assertEquals(1, result);
        assertTrue(GameBoard.isLost());
        assertTrue(GameBoard.kills > 0); // the first in each lane fell to its lane's blast
    }

    @Test
    public void cheatKeysAddScoreAndEndTheLevel() throws Exception
    {
        onGame(() -> {
            play(3);
            GameScreen3.cheatsEnabled = true;
            try
            {
                int score = GameScreen2.score;
                // Keypad 0 adds 100 to the score, and key 42 then ends the level as won.
                key(48);
                assertEquals(score + 100, GameScreen2.score);
                key(42);
                result = finish();
            }
            finally
            {
                GameScreen3.cheatsEnabled = false;
            }
        });
        assertEquals(0, result);
    }

    @Test
    public void newUnitIsGivenOnceAtItsLevel() throws Exception
    {
        onGame(() -> {
            // Cleared so that level 2 gives unit 0 and shows its dialog.
            GameScreen.unitUnlocked[0] = false;
            play(2);
            assertTrue(GameScreen.dialogVisible);
            assertTrue(GameScreen.unitUnlocked[0]);
            key(FIRE);
            // The same level again: the flag is already set, so no dialog may appear.
            game.restart();
            frames(2);
            game.onKey(14, 3);
            for (int i = 0; i < 400 && GameScreen2.state != 4; i++) frames(1);
            assertFalse(GameScreen.dialogVisible);
        });
    }

    @Test
    public void eachPrizeUnitJoinsTheSlotBarAtTheLevelItsDialogNames() throws Exception
    {
        onGame(() -> {
            play(3);
            // Kept to restore the real unlocks after the loop.
            boolean[] won = GameScreen.unitUnlocked.clone();
            Set<Integer> seen = new HashSet<Integer>();
            for (int level = 0; level < 40; level++)
            {
                TileMap.currentIndex = GameScreen2.levelIndex = level;
                GameScreen2.initLevel();
                Set<Integer> added = new HashSet<Integer>();
                // A unit counts as added at a level only if no earlier level's slot bar had it.
                for (int unit : (int[]) field(GameScreen2.class, "slotIds", null)) if (seen.add(unit)) added.add(unit);
                // A level with a target adds unit 6 once.
                if ((Boolean) field(GameScreen2.class, "hasTarget", null) && seen.add(6)) added.add(6); // the left soft key
                // A fresh array, so checkUnlockScreen's marks show only what this level names.
                GameScreen.unitUnlocked = new boolean[8];
                GameScreen.checkUnlockScreen();
                Set<Integer> named = new HashSet<Integer>();
                for (int unit = 0; unit < 8; unit++) if (GameScreen.unitUnlocked[unit]) named.add(unit);
                if (level > 0) assertEquals("level " + level, named, added); // 1-1 starts with its bar
            }
            GameScreen.unitUnlocked = won;
            GameScreen.dialogVisible = false;
        });
    }

    @Test
    public void onlyOneBankPaysAndASecondTakesOverWhenItIsSold() throws Exception
    {
        onGame(() -> {
            play(6);
            if (GameScreen.dialogVisible) key(FIRE);
            AttackPlanner.active = false;
            // Two banks on the goal cell and the one to its left.
            int a = GameScreen2.goalCell, b = a - 1;
            place(7, a);
            place(7, b);
            int score = GameScreen2.score;
            // 81 frames, 4050 ms, pay 20 with two banks placed, the same as one.
            frames(81);
            assertEquals(score + 20, GameScreen2.score);
            // Clearing cell a removes the first bank, and b must go on paying the same 20.
            TileMap.setCell(-1, a);
            score = GameScreen2.score;
            frames(81);
            assertEquals(score + 20, GameScreen2.score);
        });
    }
}

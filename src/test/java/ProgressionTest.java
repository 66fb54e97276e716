/*
 * Checks world and level unlocking, the result and upgrade screens, and that the trial saves
 * nothing. Each check drives ScrollMenu, LevelMenu and UpgradeMenu directly on the game's thread.
 * start brings the game to the main menu, waits for the HUD's scroll arrows, and loads every
 * UpgradeMenu stage and every GameScreen2 sprite set once. Before each test, clear sets the static
 * progress back to a fresh start with nothing left to beat. Tests set progress fields, open a
 * menu, feed it fire, and check both the value its update returns and the progress fields it
 * changes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// World and level select, the result and upgrade screens, and no saved progress in the trial, in the running game.
public class ProgressionTest
{
    static final int FIRE = 53;

    interface Step
    {
        int run() throws Exception;
    }

    // Runs s on the game's thread and gives its result.
    static int onGame(Step s) throws Exception
    {
        // Single-element arrays carry the result and any checked exception out of the lambda.
        int[] r = new int[1];
        Exception[] e = new Exception[1];
        Emulator.onGameThread(() -> { try { r[0] = s.run(); } catch (Exception x) { e[0] = x; } });
        if (e[0] != null) throw e[0];
        return r[0];
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.until(() -> HudRenderer.scrollArrows != null, 20000);
        onGame(() -> {
            for (int i = 0; i < UpgradeMenu.rowCapacity(); i++) UpgradeMenu.loadStage(i);
            for (int i = 0; i < GameScreen2.computeMaxSlots(); i++) GameScreen2.loadSprites(i);
            return 0;
        });
    }

    @Before
    public void noProgress() throws Exception
    {
        onGame(() -> clear());
    }

    static int clear()
    {
        Arrays.fill(GameScreen3.unlockedLevels, 0);
        Arrays.fill(GameScreen3.achieved, false);
        Arrays.fill(GameScreen3.upgradeLevels, (byte) 0);
        Arrays.fill(GameScreen.unitUnlocked, false);
        // At a fresh start only unit 3 is unlocked.
        GameScreen.unitUnlocked[3] = true;
        GameScreen3.selectedSlot = GameScreen3.maxSlot = GameScreen3.level = 0;
        UpgradeMenu.maxUpgrades = 2;
        GameScreen.dialogVisible = GameScreen.finalLevelNoticeShown = GameScreen.allLevelsNoticeShown = false;
        // An existing comment covers this line.
        GameBoard.targetCount = 0; // nothing left to beat: GameBoard.isDone()
        return 0;
    }

    @Test
    public void worldOpensOnceTheOneBeforeHasAllTenLevelsDone() throws Exception
    {
        ScrollMenu m = new ScrollMenu();
        // World 0 has all 10 levels done, so world 1 opens: update returns 20 and the slot becomes
        // 1.
        assertEquals(20, onGame(() -> {
            GameScreen3.unlockedLevels[0] = 10;
            GameScreen3.unlockedLevels[1] = 9;
            m.init();
            m.setSelected(1);
            m.show();
            m.keyEvent(FIRE, 0);
            return m.update(20);
        }));
        assertEquals(1, GameScreen3.selectedSlot);
        assertFalse(GameScreen.dialogVisible);
        // World 1 has only 9 done, so world 2 is refused: update returns 0, a dialog opens and the
        // slot stays 1.
        assertEquals(0, onGame(() -> {
            m.setSelected(2);
            m.keyEvent(FIRE, 0);
            return m.update(20);
        }));
        assertEquals(1, GameScreen3.selectedSlot);
        assertTrue(GameScreen.dialogVisible); // 98/99
    }

    @Test
    public void levelOpensOnceTheOneBeforeIsDone() throws Exception
    {
        LevelMenu m = new LevelMenu();
        // Slot 1 with 3 levels open and level 3 chosen gives level index 13, which is 1 * 10 + 3,
        // and update returns 7.
        assertEquals(7, onGame(() -> {
            GameScreen3.unlockedLevels[1] = 3;
            GameScreen3.selectedSlot = 1;
            GameScreen3.level = 3;
            m.init(0);
            m.setState((byte) 1);
            m.handleKey(FIRE, 0);
            return m.update(20);
        }));
        assertEquals(13, GameScreen2.levelIndex);
        assertEquals(0, onGame(() -> {
            // Level 4 lies past the 3 open levels, so it is refused and the index stays 13.
            GameScreen3.level = 4;
            m.setState((byte) 1);
            m.handleKey(FIRE, 0);
            return m.update(20);
        }));
        assertTrue(GameScreen.dialogVisible); // 96/97
        assertEquals(13, GameScreen2.levelIndex);
    }

    // The result screen of a level won for the first time, fire pressed up to press times, then UpgradeMenu's result.
    static int win(int index, int press) throws Exception
    {
        return onGame(() -> {
            TileMap.currentIndex = GameScreen2.levelIndex = index;
            // selectState 0 is a win here; lostLevelOffersRetry uses 1 for a loss.
            UpgradeMenu.selectState = 0;
            UpgradeMenu.choice = 1;
            UpgradeMenu.enterScreen();
            int r = 0;
            // Fire is fed until update returns something other than 0, or until press presses are
            // used up.
            for (int i = 0; i < press && r == 0; i++)
            {
                UpgradeMenu.handleKey(FIRE, 0);
                r = UpgradeMenu.update(100);
            }
            // At most 200 updates of 100 ms, 20 s, stopping early at a result or a dialog.
            for (int i = 0; i < 200 && r == 0 && !GameScreen.dialogVisible; i++) r = UpgradeMenu.update(100); // the upgrade's animation
            return r;
        });
    }

    @Test
    public void wonLevelUpgradesAUnitAndOpensTheNextLevel() throws Exception
    {
        onGame(() -> GameScreen3.unlockedLevels[0] = 4);
        // Level 4 won with 4 levels open returns 11, raises unit 3's upgrade from 0 to 1 and opens
        // a fifth level.
        assertEquals(11, win(4, 2)); // the result, then the upgrade list: its first row bought
        assertEquals(5, UpgradeMenu.screenMode);
        assertTrue(GameScreen3.achieved[4]);
        assertEquals(1, GameScreen3.upgradeLevels[3]);
        assertEquals(5, GameScreen3.unlockedLevels[0]);
    }

    @Test
    public void upgradeRefusedAboveMaxUpgrades() throws Exception
    {
        onGame(() -> GameScreen3.upgradeLevels[3] = 2);
        // Unit 3 is already at maxUpgrades, 2, so the upgrade is refused and no level opens.
        assertEquals(0, win(5, 2));
        assertEquals(2, GameScreen3.upgradeLevels[3]);
        assertTrue(GameScreen.dialogVisible); // 80/82
        assertEquals(0, GameScreen3.unlockedLevels[0]);
    }

    @Test
    public void lastLevelOfAWorldOpensTheNextWorldAndOneMoreUpgradeStep() throws Exception
    {
        onGame(() -> {
            GameScreen3.unlockedLevels[0] = 9;
            GameScreen3.upgradeLevels[3] = 1;
            return 0;
        });
        // Level 9 is the last of world 0, so it returns 12, moves to world 1 level 0 and raises
        // maxUpgrades from 2 to 3.
        assertEquals(12, win(9, 2));
        assertEquals(10, GameScreen3.unlockedLevels[0]);
        assertEquals(1, GameScreen3.selectedSlot);
        assertEquals(1, GameScreen3.maxSlot);
        assertEquals(0, GameScreen3.level);
        assertEquals(3, UpgradeMenu.maxUpgrades);
    }

    @Test
    public void lostLevelOffersRetry() throws Exception
    {
        // A loss with fire pressed returns 19 and leaves screen mode 0.
        assertEquals(19, onGame(() -> {
            UpgradeMenu.selectState = 1;
            UpgradeMenu.enterScreen();
            UpgradeMenu.handleKey(FIRE, 0);
            return UpgradeMenu.update(100);
        }));
        assertEquals(0, UpgradeMenu.screenMode);
    }

    @Test
    public void finalLevelNoticeShownOnce() throws Exception
    {
        onGame(() -> {
            // Level 39 is slot 3's tenth level, 3 * 10 + 9.
            GameScreen3.selectedSlot = 3;
            GameScreen3.unlockedLevels[3] = 9;
            Arrays.fill(GameScreen3.upgradeLevels, (byte) 4); // nothing left to upgrade: the result screen continues
            return 0;
        });
        assertEquals(13, win(39, 1)); // the last world done
        assertEquals(10, GameScreen3.unlockedLevels[3]);
        assertTrue(GameScreen.dialogVisible); // 79/87: the other levels not all won
        assertTrue(GameScreen.finalLevelNoticeShown);
        onGame(() -> {
            // Progress is rolled back, but finalLevelNoticeShown stays true, so the second win
            // must show no notice.
            GameScreen.dialogVisible = GameScreen3.achieved[39] = false;
            GameScreen3.unlockedLevels[3] = 9;
            return 0;
        });
        assertEquals(13, win(39, 1));
        assertFalse(GameScreen.dialogVisible);
    }

    @Test
    public void trialKeepsNoProgress() throws Exception
    {
        Field view = SceneController.class.getDeclaredField("view");
        view.setAccessible(true);
        // The scene controller's view is taken as the GameScreen3 instance, because loadGame is
        // called on an instance while saveGame is called with null.
        GameScreen3 screen = (GameScreen3) view.get(Emulator.game.scenes);
        Method save = GameScreen3.class.getDeclaredMethod("saveGame");
        Method load = GameScreen3.class.getDeclaredMethod("loadGame");
        save.setAccessible(true);
        load.setAccessible(true);
        onGame(() -> {
            GameScreen3.cheatsEnabled = false; // cheats off: only the trial holds the save back
            GameScreen3.unlockedLevels[0] = 10;
            GameScreen3.maxSlot = 1;
            GameScreen3.level = 4;
            GameScreen.unitUnlocked[0] = true;
            GameScreen3.upgradeLevels[3] = 2;
            GameScreen3.achieved[12] = true;
            GameScreen3.startChoice = 2;
            GameScreen.finalLevelNoticeShown = true;
            UpgradeMenu.maxUpgrades = 3;
            // The game is saved and loaded in one step, so the checks below see what loading found
            // in the record store.
            save.invoke(null);
            load.invoke(screen);
            return 0;
        });
        assertNull(Strings.loadRecord("gamedata"));
        assertArrayEquals(new int[4], GameScreen3.unlockedLevels); // nothing saved to load: all at its start
        assertEquals(0, GameScreen3.maxSlot + GameScreen3.selectedSlot + GameScreen3.level);
        assertTrue(GameScreen.unitUnlocked[3] && !GameScreen.unitUnlocked[0]);
        assertEquals(0, GameScreen3.upgradeLevels[3]);
        assertFalse(GameScreen3.achieved[12]);
        assertEquals(-1, GameScreen3.startChoice);
        assertFalse(GameScreen.finalLevelNoticeShown);
        assertEquals(2, UpgradeMenu.maxUpgrades);
    }
}

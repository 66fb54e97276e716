import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The menus through SceneController, its scene graph and Panel, in the running game (trial off, cheats allowed). */
public class MenuTest
{
    static int field(String name)
    {
        try
        {
            Field f = SceneController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(Emulator.game.scenes);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the scene graph rests on node n. */
    static void at(int n) throws Exception
    {
        Emulator.until(() -> field("current") == n && field("mode") == 0 && SceneController.pendingTarget == -1, 20000);
        Emulator.frames(2);
    }

    @Before
    public void toMainMenu() throws Exception
    {
        if (Emulator.game == null)
        {
            Emulator.start("DCW-10", "DCW-16: 1");
            for (int i = 0; i < 40 && !Sound.ready; i++) Emulator.key(-6);
            Emulator.until(() -> SplashScreen.finished, 20000);
            // the intro and the title give way to fire
            Emulator.until(() -> field("current") == 24, 20000);
            while (field("current") != 0)
            {
                if (field("mode") == 0 && SceneController.pendingTarget == -1) Emulator.key(-5);
                else Emulator.frames(1);
            }
        }
        at(0);
        Field f = SceneController.class.getDeclaredField("node");
        f.setAccessible(true);
        Panel menu = (Panel) f.get(Emulator.game.scenes);
        Emulator.onGameThread(() -> menu.setSelected(4)); // "new game"
    }

    @Test
    public void menuItemOpensItsNodeAndBackReturns() throws Exception
    {
        Emulator.key(56); // from "new game" down to "options"
        Emulator.key(53);
        at(4);
        Emulator.key(-7); // back
        at(0);
    }

    @Test
    public void newGameLinkAsksOnlyOverASavedGame() throws Exception
    {
        Emulator.onGameThread(() -> GameScreen3.lastScore = -1);
        Emulator.key(53); // new game, none saved: choose the start
        at(2);
        Emulator.key(-7);
        at(0);
        Emulator.onGameThread(() -> GameScreen3.lastScore = 0);
        Emulator.key(53); // new game over a saved one: asked first
        at(3);
        Emulator.key(-7);
        at(0);
        Emulator.onGameThread(() -> GameScreen3.lastScore = -1);
    }

    @Test
    public void optionsSoundToggleSetsTheVolume() throws Exception
    {
        assertTrue(Platform.supported);
        Emulator.key(56);
        Emulator.key(53);
        at(4);
        int before = Strings.getVolume();
        Emulator.key(53); // the toggle is the first item
        Emulator.frames(2);
        assertEquals(before == 0 ? 3 : 0, Strings.getVolume());
        Emulator.key(53);
        Emulator.frames(2);
        assertEquals(before, Strings.getVolume());
        Emulator.key(-7);
        at(0);
    }

    @Test
    public void hiddenSequenceOnTheMainMenuTurnsCheatsOn() throws Exception
    {
        for (int k : new int[]{55, 57, 50, 55}) Emulator.key(k);
        assertFalse(GameScreen3.musicMuted);
        for (int k : new int[]{57, 50, 55, 55}) Emulator.key(k);
        assertTrue(GameScreen3.musicMuted);
        GameScreen3.musicMuted = false;
    }

    @Test
    public void progressSurvivesSaveAndLoad() throws Exception
    {
        Method save = GameScreen3.class.getDeclaredMethod("saveGame");
        Method load = GameScreen3.class.getDeclaredMethod("loadGame");
        save.setAccessible(true);
        load.setAccessible(true);
        Field v = SceneController.class.getDeclaredField("view");
        v.setAccessible(true);
        Object view = v.get(Emulator.game.scenes);
        Emulator.onGameThread(() -> {
            try
            {
                GameScreen3.levelStars = new int[]{10, 10, 3, 0};
                GameScreen3.maxSlot = 2;
                GameScreen3.level = 3;
                GameScreen3.achieved[12] = true;
                GameScreen3.lastScore = 2;
                GameScreen3.saveBuffer[5] = 3;
                GameScreen.bonusGet[4] = true;
                GameScreen.finalLevelNoticeShown = true;
                UpgradeMenu.maxUpgrades = 4;
                save.invoke(null);
                GameScreen3.levelStars = new int[4];
                GameScreen3.maxSlot = GameScreen3.selectedSlot = GameScreen3.level = 0;
                GameScreen3.achieved[12] = false;
                GameScreen3.saveBuffer[5] = 0;
                GameScreen.bonusGet[4] = false;
                GameScreen.finalLevelNoticeShown = false;
                UpgradeMenu.maxUpgrades = 0;
                load.invoke(view);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(new int[]{10, 10, 3, 0}, GameScreen3.levelStars);
        assertEquals(2, GameScreen3.maxSlot);
        assertEquals(2, GameScreen3.selectedSlot);
        assertEquals(3, GameScreen3.level);
        assertTrue(GameScreen3.achieved[12]);
        assertEquals(2, GameScreen3.lastScore);
        assertEquals(3, GameScreen3.saveBuffer[5]);
        assertTrue(GameScreen.bonusGet[4]);
        assertTrue(GameScreen.finalLevelNoticeShown);
        assertFalse(GameScreen.allLevelsNoticeShown);
        assertEquals(4, UpgradeMenu.maxUpgrades);
        Emulator.onGameThread(() -> GameScreen3.lastScore = -1);
    }
}

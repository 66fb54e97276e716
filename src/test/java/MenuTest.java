import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

// The menus through SceneController, its scene graph and Panel, in the running game (trial on, cheats allowed).
public class MenuTest
{
    // Waits until the scene graph rests on node n.
    static void at(int n) throws Exception
    {
        Emulator.until(() -> Emulator.scene("current") == n && Emulator.scene("mode") == 0 && SceneController.pendingTarget == -1, 20000);
        Emulator.frames(2);
    }

    @Before
    public void toMainMenu() throws Exception
    {
        Emulator.toMainMenu("DCW-16: 1");
        at(0);
        Field f = SceneController.class.getDeclaredField("node");
        f.setAccessible(true);
        Panel menu = (Panel) f.get(Emulator.game.scenes);
        Emulator.onGameThread(() -> menu.setSelected(4)); // "new game"
    }

    @Test
    public void newGameLinkAsksOnlyOverASavedGame() throws Exception
    {
        Emulator.onGameThread(() -> GameScreen3.startChoice = -1);
        Emulator.key(53); // new game, none saved: choose the start
        at(2);
        Emulator.key(-7);
        at(0);
        Emulator.onGameThread(() -> GameScreen3.startChoice = 0);
        Emulator.key(53); // new game over a saved one: asked first
        at(3);
        Emulator.key(-7);
        at(0);
        Emulator.onGameThread(() -> GameScreen3.startChoice = -1);
    }

    @Test
    public void optionsSoundToggleSetsTheVolume() throws Exception
    {
        assertTrue(Platform.supported);
        Emulator.key(56);
        Emulator.key(53);
        at(4);
        int before = Strings.getSoundVolume();
        Emulator.key(53); // the toggle is the first item
        Emulator.frames(2);
        assertEquals(before == 0 ? 3 : 0, Strings.getSoundVolume());
        Emulator.key(53);
        Emulator.frames(2);
        assertEquals(before, Strings.getSoundVolume());
        Emulator.key(-7);
        at(0);
    }

    @Test
    public void hiddenSequenceOnTheMainMenuTurnsCheatsOn() throws Exception
    {
        for (int k : new int[]{55, 57, 50, 55}) Emulator.key(k);
        assertFalse(GameScreen3.cheatsEnabled);
        for (int k : new int[]{57, 50, 55, 55}) Emulator.key(k);
        assertTrue(GameScreen3.cheatsEnabled);
        GameScreen3.cheatsEnabled = false;
    }
}

/*
 * Drives the game through the emulator from the splash to the trial's time limit, and checks the
 * play count kept in the "pc" record. passSplash answers the sound question and waits out the
 * splash without an exit dialog. softKeys reads the two soft-key actions from Strings to tell
 * which screen is up, and get reads a private int field of GameMenu by reflection. The first test
 * walks the menus with key presses and pushes the trial timer through tick on the game's thread.
 * The other two build GameMenu objects directly, since each construction counts one more play, and
 * then check its state field.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class AppTest
{
    static int get(Object o, String name) throws Exception
    {
        // The field is looked up on GameMenu itself and read from o with access forced, so a
        // renamed field fails the test with an exception.
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static void passSplash() throws Exception
    {
        Emulator.start();
        // Each press waits four frames, so the sound question gets at most 40 presses before the
        // assertion fails.
        for (int i = 0; i < 40 && !Sound.ready; i++) Emulator.key(-6);
        assertTrue(Sound.ready);
        Emulator.until(() -> SplashScreen.finished, 20000);
        Emulator.frames(2);
        assertFalse(SplashScreen.confirmExit);
    }

    static boolean softKeys(int left, int right)
    {
        // Slots 1 and 3 are the left and right soft keys; -1 in the tests means a slot shows
        // nothing.
        return Strings.getSoftKeyAction(1) == left && Strings.getSoftKeyAction(3) == right;
    }

    @Test
    public void trialScreenFirstExitAskedPauseResumedThenTimeUpLeavesLinkOrExit() throws Exception
    {
        passSplash();
        GameMenu m = Strings.getPlatformInfo();
        for (int i = 0; i < 100 && !softKeys(1, -1); i++) Emulator.key(-5); // past the intro and title
        assertTrue(softKeys(1, -1)); // the trial's screen: OK
        Emulator.key(-6);
        Emulator.until(() -> softKeys(0, 6), 20000); // the main menu
        Emulator.key(-7); // exit: asked first, over the menu's soft keys
        Emulator.until(() -> SplashScreen.confirmExit && softKeys(-1, -1), 5000);
        Emulator.key(-7); // no
        Emulator.until(() -> !SplashScreen.confirmExit && softKeys(0, 6), 5000);
        // Pausing and resuming must leave the main menu's soft keys as they were.
        Emulator.pauseResume();
        Emulator.frames(3);
        assertTrue(softKeys(0, 6));
        // After 599000 ms of ticks the menu still stands, and 2000 ms more (601000 in all) bring
        // up the time-up screen.
        Emulator.onGameThread(() -> m.tick(599000));
        Emulator.frames(3);
        assertTrue(softKeys(0, 6));
        Emulator.onGameThread(() -> m.tick(2000));
        Emulator.until(() -> softKeys(24, 6), 20000); // time up: buy or exit
    }

    @Test
    public void playsAreCountedAcrossStartsThenOnlyLinkOrExit() throws Exception
    {
        Emulator.start();
        byte[] pc = Strings.loadRecord("pc");
        assertEquals(1, pc[0]); // the game's own start
        for (int play = 2; play <= 6; play++)
        {
            GameMenu m = new GameMenu();
            assertEquals(play, Strings.loadRecord("pc")[0]);
            // Plays 2 to 5 leave state 0, and the sixth gives state 1, the link-or-exit state.
            assertEquals(play > 5 ? 1 : 0, get(m, "state"));
        }
    }

    @Test
    public void spentPlaysStayShutPastTheByteWrap() throws Exception
    {
        Emulator.start();
        byte[] pc = Strings.loadRecord("pc");
        // Building the next GameMenu would push 127 past a signed byte's range to -128, yet the
        // state must stay 1.
        Strings.saveRecord("pc", new byte[]{127}, 1); // near the wrap of the one-byte count
        try
        {
            for (int play = 0; play < 3; play++) assertEquals(1, get(new GameMenu(), "state"));
        }
        finally
        {
            // The record is restored because the game keeps running in this JVM for the rest of
            // the class.
            Strings.saveRecord("pc", pc, 1);
        }
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Runs the whole game headless in this JVM (once: surefire forks a JVM per test class) on the
// 240x320 device with the shipped JAD, and drives it through the emulator's own event queue.
public final class Emulator
{
    public static final String JAD = "DCWars.jad";
    public static DCWars game;

    // Starts the game once with the shipped JAD, its trial on. Each line "DCW-16: 1" sets one more JAD property.
    public static synchronized DCWars start(String... lines) throws Exception
    {
        if (game != null) return game;
        List<String> jad = new ArrayList<String>(Files.readAllLines(Paths.get(JAD)));
        for (String line : lines)
        {
            String key = line.split(":")[0].trim();
            jad.removeIf(l -> l.split(":")[0].trim().equals(key));
            jad.add(line);
        }
        final File file = File.createTempFile("dcwars", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad);
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--usesystemclassloader",
                "--rms", "memory", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", file.getPath(), "DCWars"}));
        t.setDaemon(true);
        t.start();
        until(() -> GameMidlet.getInstance() != null && ((DCWars) GameMidlet.getInstance()).scenes != null, 30000);
        game = (DCWars) GameMidlet.getInstance();
        frames(1);
        return game;
    }

    // Starts the game as shipped (lines as in start) and goes on as a player: answers the sound question, waits out
    // the splash and presses fire through the intro and the title, then OK on the trial's screen, to the main menu.
    public static synchronized DCWars toMainMenu(String... lines) throws Exception
    {
        if (game != null) return game;
        start(lines);
        for (int i = 0; i < 40 && !Sound.ready; i++) key(-6);
        until(() -> SplashScreen.finished, 20000);
        until(() -> scene("current") == 24, 20000);
        boolean trial = false;
        for (int i = 0; i < 1000 && scene("current") != 0; i++)
        {
            trial |= scene("current") == 28;
            if (scene("mode") == 0 && SceneController.pendingTarget == -1) key(scene("current") == 28 ? -6 : -5);
            else frames(1);
        }
        if (!trial || scene("current") != 0) throw new AssertionError("not through the trial's screen to the main menu");
        return game;
    }

    // An int field of the game's SceneController.
    public static int scene(String name)
    {
        try
        {
            Field f = SceneController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(game.scenes);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // Waits until the game has run at least n more frames.
    public static void frames(int n) throws InterruptedException
    {
        for (int i = 0; i <= n; i++) onGameThread(() -> { });
    }

    // Runs r on the game's thread between two frames and waits for it; a failed assertion there fails the caller.
    public static void onGameThread(Runnable r) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        Error[] failed = new Error[1];
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> { try { r.run(); } catch (Error e) { failed[0] = e; } finally { done.countDown(); } });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the game's thread does not run");
        if (failed[0] != null) throw failed[0];
    }

    // Presses and releases a device key (-5 fire, -6/-7 soft keys, 48..57 keypad) as the phone would.
    public static void key(int keyCode) throws InterruptedException
    {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(keyCode);
        frames(2);
        d.keyReleased(keyCode);
        frames(2);
    }

    // Pauses and resumes the MIDlet as the emulator does when its window is minimised and restored.
    public static void pauseResume() throws Exception
    {
        MIDletBridge.getMIDletAccess().pauseApp();
        frames(1);
        MIDletBridge.getMIDletAccess().startApp();
        frames(2);
    }

    // Waits up to ms milliseconds for cond (checked between frames).
    public static void until(BooleanSupplier cond, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the game");
            Thread.sleep(20);
        }
    }
}

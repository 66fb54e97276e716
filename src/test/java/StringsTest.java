/*
 * Runs the Strings toolkit inside a headless emulator and checks text lookup and formatting,
 * record storage, soft key commands and key mapping. One emulator start serves every test, and the
 * Probe's event log is shared state that the soft key test clears and then reads back as
 * "event:keyCode" strings.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

// The toolkit on MicroEmulator's device, under a bare MIDlet that records the input the Engine hands it.
public class StringsTest
{
    public static final class Probe extends GameMidlet
    {
        /**
         * Static, so tests can read it without the MIDlet instance; Vector's synchronized methods
         * let the game thread append while the test thread reads.
         */
        static final Vector events = new Vector();
        public void render(Graphics g) { }
        public void update(int deltaTime) { }
        public void onInput(int event, int keyCode) { events.addElement(event + ":" + keyCode); }
        public void onLifecycle(int event) { }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // The MIDlet is named by its binary class name, StringsTest$Probe; the emulator runs on a
        // daemon thread, which won't hold the JVM open after the tests.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--usesystemclassloader",
                "--rms", "memory", "--device", "org/microemu/device/large/device.xml", "StringsTest$Probe"}));
        t.setDaemon(true);
        t.start();
        // Waits up to 30000 ms for the Engine to create its canvas, then lets one frame pass
        // before any test runs.
        Emulator.until(() -> Engine.canvas != null, 30000);
        Emulator.frames(1);
    }

    @Test
    public void textWithPlaceholder()
    {
        assertEquals("en", Strings.getText(1));
        assertEquals("Wave 3", Strings.format(Strings.getText(83), new String[]{"3"}));
    }

    @Test
    public void recordRoundTripAndDelete() throws Exception
    {
        final Object[] read = new Object[2];
        // Record calls run on the game thread, and read carries their results back for asserting
        // here.
        Emulator.onGameThread(() -> {
            Strings.saveRecord("settings", new byte[]{1, 2}, 1);
            Strings.saveRecord("settings", new byte[]{3, 4, 5}, 1);
            read[0] = Strings.loadRecord("settings");
            // Saving null deletes the record, so the next load gives null.
            Strings.saveRecord("settings", null, 1);
            read[1] = Strings.loadRecord("settings");
        });
        assertArrayEquals(new byte[]{3, 4, 5}, (byte[]) read[0]);
        assertNull(read[1]);
    }

    @Test
    public void missingRecord()
    {
        assertNull(Strings.loadRecord("nosuchrecord"));
    }

    @Test
    public void softKeysGiveTheirCommands() throws Exception
    {
        Emulator.onGameThread(() -> {
            Strings.clearSoftKeys();
            Strings.setSoftKey(5, 0);
            Strings.setSoftKey(0, 0);
        });
        // Action 5 reads back at index 3 and action 0 at index 1.
        assertEquals(0, Strings.getSoftKeyAction(1));
        assertEquals(5, Strings.getSoftKeyAction(3));
        Probe.events.clear();
        Emulator.key(-7);
        Emulator.key(-6);
        Emulator.onGameThread(Strings::clearSoftKeys);
        Emulator.key(-6);
        // Each bound soft key first gives command event 3 with its action, then event 1 with the
        // raw code: -7 gives 3:5 and -6 gives 3:0. Once cleared, -6 gives only 0:-6 and 1:-6.
        assertEquals("[3:5, 1:-7, 3:0, 1:-6, 0:-6, 1:-6]", Probe.events.toString());
    }

    @Test
    public void keysMapToKeypad()
    {
        javax.microedition.lcdui.Canvas c = Engine.canvas;
        // UP, DOWN and FIRE become the keypad characters '2', '8' and '5'.
        assertEquals(50, Strings.mapKey(c.getKeyCode(javax.microedition.lcdui.Canvas.UP)));
        assertEquals(56, Strings.mapKey(c.getKeyCode(javax.microedition.lcdui.Canvas.DOWN)));
        assertEquals(53, Strings.mapKey(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE)));
        // Codes that are already keypad keys, such as '7' and '*', pass through unchanged.
        assertEquals(55, Strings.mapKey(55));
        assertEquals(42, Strings.mapKey(42));
    }
}

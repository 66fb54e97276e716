/*
 * A static helper for the game's resources and device services. It parses the numbered text table
 * on first use and keeps a registry of commands with their labels and kinds, plus the soft key
 * slots those commands occupy. It loads and saves single-record stores, and opens resources named
 * by hexadecimal id, caching images. Sound effects and music use MMAPI players, skipped whenever
 * their volume is zero or Platform.supported is false. All state is held in shared statics.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Strings
{
    private static Hashtable texts;
    /**
     * Maps each command id to {text id, image, kind}.
     */
    private static Hashtable commands = new Hashtable();
    /**
     * Four slots, of which the shown code reads and writes only 1 (left) and 3 (right).
     */
    private static int[] softKeys = new int[]{-1, -1, -1, -1};
    private static boolean paused;
    private static Hashtable images = new Hashtable();
    private static Hashtable sounds = new Hashtable();
    private static Player current;
    private static int currentId = -1;
    private static int currentLoops;
    /**
     * The sound that resumeSound restarts, or -1 for none.
     */
    private static int resumeId = -1;
    private static int resumeLoops;
    private static Player music;
    private static int musicTrack = -1;
    private static int musicChannel;
    private static int soundVolume;
    private static int musicVolume;
    private static GameMenu menu;
    private static Canvas renderer;

    /**
     * Each call maps a command id to an id in the text table that getText reads, which supplies
     * the command's label.
     */
    static
    {
        // the commands the screens show; kind 0 select (left), 1 other (right), 2 back (right)
        registerKey(0, 2, null, 0);
        registerKey(1, 3, null, 0);
        registerKey(2, 4, null, 0);
        registerKey(5, 5, null, 2);
        registerKey(6, 6, null, 1);
        registerKey(7, 7, null, 1);
        registerKey(9, 8, null, 1);
        registerKey(13, 5, null, 2);
        registerKey(14, 9, null, 1);
        registerKey(15, 10, null, 0);
        registerKey(23, 11, null, 1);
    }

    /**
     * The table is read once, and each line of the form number=text adds an entry. A line starting
     * with # or without an = after its first character is skipped. The key is trimmed, but the
     * text after = is kept as is. An IOException leaves whatever was read so far, with no retry,
     * because texts is already set. An unknown id gives null.
     */
    public static String getText(int id)
    {
        if (texts == null)
        {
            texts = new Hashtable();
            try
            {
                InputStreamReader in = new InputStreamReader(Strings.class.getResourceAsStream("/res/text.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do
                {
                    c = in.read();
                    // The final line is still stored when the file ends without a newline, because
                    // end of input falls through to the same handling.
                    if (c != -1 && c != '\n')
                    {
                        // A carriage return is dropped so CRLF files parse like LF ones.
                        if (c != '\r') line.append((char) c);
                        continue;
                    }
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    if (eq > 0 && !s.startsWith("#"))
                    {
                        texts.put(new Integer(Integer.parseInt(s.substring(0, eq).trim())), s.substring(eq + 1));
                    }
                    line.setLength(0);
                }
                while (c != -1);
                in.close();
            }
            catch (IOException e)
            {
            }
        }
        return (String) texts.get(new Integer(id));
    }

    // fills {0}, {1}, ... with args
    public static String format(String text, String[] args)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0, open;
        while ((open = text.indexOf('{', start)) != -1)
        {
            int close = text.indexOf('}', open);
            sb.append(text.substring(start, open));
            sb.append(args[Integer.parseInt(text.substring(open + 1, close))]);
            start = close + 1;
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    // the leaderboard's name
    public static String getLeaderboardName()
    {
        return getSetting(23);
    }

    /**
     * Reads the application property "DCW-" followed by n from the MIDlet's descriptor, so n = 23
     * reads "DCW-23".
     */
    public static String getSetting(int n)
    {
        return GameMidlet.getInstance().getAppProperty("DCW-" + n);
    }

    /**
     * Reads record 1, closing the store even when the read fails. A missing store or any other
     * error gives null.
     */
    public static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try
            {
                return rs.getRecord(1);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // data is the store's only record; null deletes the store
    public static void saveRecord(String name, byte[] data, int mode)
    {
        try
        {
            if (data == null)
            {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try
            {
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(data, 0, data.length);
                }
                else
                {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The id is written in hexadecimal, so id 26 opens "/res/1a.bin".
     */
    public static DataInputStream openStream(int id)
    {
        return new DataInputStream(Strings.class.getResourceAsStream("/res/" + Integer.toHexString(id) + ".bin"));
    }

    /**
     * Copies the whole resource in 1 KB chunks. An IOException gives null.
     */
    public static byte[] getBytes(int id)
    {
        try
        {
            DataInputStream in = openStream(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * A failed load is not cached, so the next call tries again.
     */
    public static Image loadImage(int id)
    {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/res/" + Integer.toHexString(id) + ".png");
                images.put(key, image);
            }
            catch (IOException e)
            {
            }
        }
        return image;
    }

    public static void flushCache()
    {
        images.clear();
        System.gc();
    }

    public static int getScreenWidth()
    {
        return Engine.getScreenWidth();
    }

    public static int getScreenHeight()
    {
        return Engine.getScreenHeight();
    }

    /**
     * The soft key bar is one line of the engine font plus 4 px.
     */
    public static int getSoftKeyHeight()
    {
        return Engine.font.getHeight() + 4;
    }

    public static int getLineHeight()
    {
        return Font.getDefaultFont().getHeight();
    }

    /**
     * When an image is given, getLabel returns it instead of the text.
     */
    public static void registerKey(int id, int textId, Image image, int kind)
    {
        commands.put(new Integer(id), new Object[]{new Integer(textId), image, new Integer(kind)});
    }

    public static int getKind(int id)
    {
        Object[] command = (Object[]) commands.get(new Integer(id));
        return command == null ? -1 : ((Integer) command[2]).intValue();
    }

    static Object getLabel(int id)
    {
        Object[] command = (Object[]) commands.get(new Integer(id));
        if (command == null) return null;
        // Returns either an Image or a String, so callers must check the type.
        return command[1] != null ? command[1] : getText(((Integer) command[0]).intValue());
    }

    // pos 1 left, 3 right, 0 by the command's kind
    public static void setSoftKey(int id, int pos)
    {
        if (pos == 0)
        {
            pos = getKind(id) == 0 ? 1 : 3;
        }
        softKeys[pos] = id;
    }

    public static void clearSoftKeys()
    {
        softKeys[1] = -1;
        softKeys[3] = -1;
    }

    public static int getSoftKeyAction(int pos)
    {
        return softKeys[pos];
    }

    public static void resetInput()
    {
        clearSoftKeys();
    }

    public static void setPaused(boolean paused)
    {
        Strings.paused = paused;
    }

    static boolean isPaused()
    {
        return paused;
    }

    // arrows and fire as the keypad's 2, 4, 6, 8 and 5
    public static int mapKey(int keyCode)
    {
        if (keyCode >= javax.microedition.lcdui.Canvas.KEY_NUM0 && keyCode <= javax.microedition.lcdui.Canvas.KEY_NUM9 || keyCode == javax.microedition.lcdui.Canvas.KEY_STAR || keyCode == javax.microedition.lcdui.Canvas.KEY_POUND)
        {
            return keyCode;
        }
        switch (Engine.canvas.getGameAction(keyCode))
        {
            case javax.microedition.lcdui.Canvas.UP:
                return javax.microedition.lcdui.Canvas.KEY_NUM2;
            case javax.microedition.lcdui.Canvas.LEFT:
                return javax.microedition.lcdui.Canvas.KEY_NUM4;
            case javax.microedition.lcdui.Canvas.RIGHT:
                return javax.microedition.lcdui.Canvas.KEY_NUM6;
            case javax.microedition.lcdui.Canvas.DOWN:
                return javax.microedition.lcdui.Canvas.KEY_NUM8;
            case javax.microedition.lcdui.Canvas.FIRE:
                return javax.microedition.lcdui.Canvas.KEY_NUM5;
        }
        return keyCode;
    }

    /**
     * The player is realized and prefetched up front so that start has less to do. Any failure
     * gives null.
     */
    private static Player createPlayer(int id)
    {
        try
        {
            Player p = Manager.createPlayer(Strings.class.getResourceAsStream("/res/" + Integer.toHexString(id) + ".wav"), "audio/x-wav");
            p.realize();
            p.prefetch();
            return p;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void loadSound(int id)
    {
        Integer key = new Integer(id);
        if (sounds.get(key) == null)
        {
            Player p = createPlayer(id);
            if (p != null) sounds.put(key, p);
        }
    }

    // loops -1 for ever
    public static void playSound(int id, int loops)
    {
        stopSound();
        if (soundVolume == 0 || !Platform.supported) return;
        loadSound(id);
        current = (Player) sounds.get(new Integer(id));
        currentId = id;
        currentLoops = loops;
        try
        {
            current.setLoopCount(loops == 0 ? 1 : loops);
            current.start();
        }
        catch (Exception e)
        {
        }
    }

    public static void stopSound()
    {
        try
        {
            if (current != null)
            {
                current.stop();
                // Rewinds so the cached player starts from the beginning next time.
                current.setMediaTime(0);
            }
        }
        catch (Exception e)
        {
        }
        current = null;
        currentId = -1;
    }

    // kept for resumeSound
    static void pauseSound()
    {
        resumeId = currentId;
        resumeLoops = currentLoops;
    }

    /**
     * Restarts the remembered sound from its beginning, and only once per pause.
     */
    public static void resumeSound()
    {
        if (resumeId != -1)
        {
            playSound(resumeId, resumeLoops);
            resumeId = -1;
        }
    }

    /**
     * Stops everything and closes every cached effect player, so later effects must be loaded
     * again.
     */
    static void closeSound()
    {
        stopSound();
        stopMusic();
        for (java.util.Enumeration e = sounds.elements(); e.hasMoreElements(); )
        {
            ((Player) e.nextElement()).close();
        }
        sounds.clear();
    }

    /**
     * The track and channel are recorded even when muted, so getCurrentTrack still reports them.
     * Each call builds a new player, closing the previous one, and loops it without end.
     */
    public static void playMusic(int track, int channel)
    {
        musicTrack = track;
        musicChannel = channel;
        if (musicVolume == 0 || !Platform.supported) return;
        if (music != null) music.close();
        music = createPlayer(track);
        try
        {
            music.setLoopCount(-1);
            music.start();
        }
        catch (Exception e)
        {
        }
    }

    public static int getCurrentTrack(int channel)
    {
        return channel == musicChannel ? musicTrack : -1;
    }

    public static void stopMusic()
    {
        if (music != null)
        {
            music.close();
            music = null;
        }
        musicTrack = -1;
    }

    /**
     * The shown code uses the volume only as zero or not zero. Zero also stops what is playing.
     */
    public static void setMusicVolume(int volume)
    {
        musicVolume = volume;
        if (volume == 0) stopMusic();
    }

    public static void setSoundVolume(int volume)
    {
        soundVolume = volume;
        if (volume == 0) stopSound();
    }

    public static int getSoundVolume()
    {
        return soundVolume;
    }

    /**
     * Creates one shared instance on first use and returns it after that.
     */
    public static GameMenu getPlatformInfo()
    {
        if (menu == null) menu = new GameMenu();
        return menu;
    }

    public static Canvas getRenderer()
    {
        if (renderer == null) renderer = new Canvas();
        return renderer;
    }
}

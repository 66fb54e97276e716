import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Platform
{
    public static boolean supported;

    static
    {
        Player p = null;
        try
        {
            p = Manager.createPlayer(Platform.class.getResourceAsStream("/res/20002.wav"), "audio/x-wav");
        }
        catch (MediaException e)
        {
            // no WAV player on this device
        }
        catch (Exception e)
        {
            // the device takes WAV but the host has no sound output (MicroEmulator without a sound card): it stays silent
            supported = true;
        }
        if (p != null)
        {
            supported = true;
            p.close();
        }
    }
}

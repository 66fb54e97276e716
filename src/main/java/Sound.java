public final class Sound
{
    /** Set once the player has answered the sound question. */
    public static boolean ready;
}

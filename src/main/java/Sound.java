public final class Sound
{
    // set once the sound question is answered
    public static boolean ready;
}

/**
 * Holds two static switches, one on and one off by default.
 */
public final class GameFlags {

    static boolean isEnabled = true;
    static boolean isDebug = false;

}

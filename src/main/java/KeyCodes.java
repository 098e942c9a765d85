/**
 * Named key codes: negative values for the soft keys, fire and the four directions, and character
 * codes 48 to 57 for the digits. KEY_0 and KEY_0_ALT share 48, and MenuScreen2 treats 2 and 8 like
 * up and down.
 */
public class KeyCodes {
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_MENU = -10;
    public static final int KEY_BACK = -11;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    static final int KEY_5 = 53;
    static final int KEY_0 = 48;
    static final int KEY_1 = 49;
    static final int KEY_2 = 50;
    static final int KEY_3 = 51;
    static final int KEY_4 = 52;
    static final int KEY_6 = 54;
    static final int KEY_7 = 55;
    static final int KEY_8 = 56;
    static final int KEY_9 = 57;
    static final int KEY_0_ALT = 48;
}

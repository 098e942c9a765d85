/**
 * Record store names for scores, sound and saved game, plus byte values for sound off and on.
 */
public class RecordKeys {
    public static final String SCORE_RECORD_NAME = "SCORE";
    public static final String SOUND_RECORD_NAME = "SOUND";
    public static final String GAME_RECORD_NAME = "GAMERECORD";
    public static final byte SOUND_OFF = 0;
    public static final byte SOUND_ON = 1;
}

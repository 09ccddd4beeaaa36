package app.fcm;

/**
 * Results of teen mode: 1002 on, 1001 off, 1000 the player chose to exit.
 */
public interface GameTimeCallback {
    /**
     * Called with one of the codes above and a short message.
     */
    void onResult(int code, String result);
}

package app.util;

/**
 * Outcome of one HTTP exchange: the body of a 200 answer, or a status code and message otherwise.
 */
public interface StatusCallback {
    void onMessage(String body);

    /**
     * This is called for every non-200 outcome, and onMessage is not called then.
     */
    void onResult(int code, String message);
}

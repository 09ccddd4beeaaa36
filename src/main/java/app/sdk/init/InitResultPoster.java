/*
 * Main-thread Runnable that reports a failed init, by code and message, to the request's callback
 * through InitCallbackImpl.onError; a null callback drops the report.
 */
package app.sdk.init;

public class InitResultPoster implements Runnable {
    public final InitResponseListener listener;
    public final int code;
    public final String message;

    public InitResultPoster(InitResponseListener listener, int code, String message) {
        this.listener = listener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        if (listener.request.callback != null) {
            ((InitCallbackImpl) listener.request.callback).onError(code, message);
        }
    }
}

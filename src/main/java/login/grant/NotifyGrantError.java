/*
 * Posts a plain failure to the grant callback reached through the response callback's task. It is
 * used for empty replies, parse errors and transport errors, and does nothing when that callback
 * is null.
 */
package login.grant;

public class NotifyGrantError implements Runnable {
    public final GrantResponseCallback responseCallback;
    public final int code;
    public final String message;

    public NotifyGrantError(GrantResponseCallback responseCallback, int code, String message) {
        this.responseCallback = responseCallback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        LoginApi.GrantCallback callback = responseCallback.task.callback;
        if (callback != null) callback.onFailure(code, message);
    }
}

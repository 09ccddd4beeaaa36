package app.ui.window;

/**
 * Told when a float window closes by itself after its duration.
 */
public interface OnCancelListener {
    /**
     * Not called by dismiss(); only the duration's timeout calls it.
     */
    void onCancel();
}

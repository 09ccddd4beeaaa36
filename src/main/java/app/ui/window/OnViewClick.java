/*
 * Called by FloatWindow.setOnClick with the window and the tapped view.
 */
package app.ui.window;

import android.view.View;

public interface OnViewClick {
    void onViewClick(FloatWindow window, View view);
}

package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the SDK's dialogs: inflates the layout named by getLayoutName, then runs bindViews,
 * setupViews (arguments), setupListeners (texts) and loadData (clicks) in that order. The
 * dialogs block: touches outside do nothing and Back goes to onBackKey.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract String getLayoutName();

    public abstract void bindViews(View view);

    public abstract void setupViews();

    public abstract void setupListeners();

    public abstract void loadData();

    /**
     * Back key on the dialog; true when handled. By default Back is swallowed.
     */
    public boolean onBackKey() {
        return true;
    }

    public void hideSystemUi() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(false) is what keeps outside touches and Back from closing the dialog on
        // their own.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // An unknown layout name gives id 0, and inflating it throws Resources.NotFoundException.
        View view = inflater.inflate(activity.getResources().getIdentifier(getLayoutName(), "layout",
                activity.getPackageName()), container, false);
        bindViews(view);
        setupViews();
        setupListeners();
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // There is no dialog when the fragment is shown as an embedded view; then there is no
        // window to style.
        if (dialog == null) {
            return;
        }
        // Transparent, so only the inflated layout's own background is drawn, not the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Back's down event is always consumed, so onBackKey runs once per press, on the
                // up event.
                return event.getAction() != KeyEvent.ACTION_UP || onBackKey();
            }
        });
        hideSystemUi();
    }
}

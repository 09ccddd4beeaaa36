package app.zenvario;

import android.app.DialogFragment;

import app.config.SdkConfig;

/**
 * Runs on the UI thread. In display mode 1 it shows the tip dialog, closes the main dialog and may
 * resend a heartbeat. In any other mode it reports status 200 and passes on the current heartbeat
 * interval.
 */
public class ShowTipTask implements Runnable {
    public final ZenvaRioManager manager;

    public ShowTipTask(ZenvaRioManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (SdkConfig.displayMode == 1) {
            ZenvaRioManager manager = this.manager;
            // The dialog is looked up by tag first, so a dialog restored by the FragmentManager is
            // reused instead of being added twice.
            manager.tipDialog = (TipDialog) manager.activity.getFragmentManager().findFragmentByTag("com.hykb.sdk:anti.tip");
            DialogFragment dialog = manager.tipDialog;

            if (dialog == null) {
                manager.tipDialog = TipDialog.newInstance();
                manager.tipDialog.show(manager.activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
            } else if (!dialog.isAdded()) {
                manager.tipDialog.show(manager.activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
            }

            manager.dismissMainDialog();

            if (manager.beatState.level > 0) {
                int retryCount = manager.retryCount;
                // Resends at most twice before a response resets retryCount, and only while the
                // saved level is positive.
                if (retryCount < 2) {
                    manager.sendHeartbeat(manager.gameId, manager.uid, 0L);
                    CountdownTimer.InstanceHolder.instance.stop();
                    SdkManager.getInstance().cancel();
                    manager.retryCount++;
                }
            }
        } else {
            SdkManager.getInstance().statusCode = 200;
            SdkManager.getInstance().start(this.manager.beatState.interval);
        }
    }
}

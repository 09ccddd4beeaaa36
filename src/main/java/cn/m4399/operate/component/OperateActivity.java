package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Hosts the SDK's screens, in the orientation the game configured.
 */
public class OperateActivity extends AbsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, its orientation is left
        // unchanged.
        if (!isFinishing()) {
            setRequestedOrientation(OperateCore.get().config().getOrientation());
        }
    }
}

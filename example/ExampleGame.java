import android.app.Activity;
import android.os.Bundle;

import com.m3839.union.fcm.UnionFcmListener;
import com.m3839.union.fcm.UnionFcmParam;
import com.m3839.union.fcm.UnionFcmSDK;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;

/**
 * The host's part of the SDK: a game's activity that starts the anti-addiction SDK and the
 * platform side with the game id and orientation it is given, and prints every result the SDK
 * reports.
 */
public class ExampleGame extends Activity implements UnionFcmListener {

    /**
     * Reads gameId and orientation from the launching intent. A missing gameId extra gives null,
     * and a missing orientation gives 1 (SCREEN_ORIENTATION_PORTRAIT).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnionFcmParam param = new UnionFcmParam.Builder()
                .setGameId(getIntent().getStringExtra("gameId"))
                .setOrientation(getIntent().getIntExtra("orientation", 1))
                .build();
        // This activity is also the listener, so every SDK result reaches onFcm below.
        UnionFcmSDK.initSDK(this, param, this);

        // Built from param rather than the intent again, so both sides get the same id and
        // orientation.
        OperateCenter.init(this, new OperateConfig(param.getGameId(), param.getOrientation()));
        System.out.println("game: platform session initialised = " + OperateCore.get().isInitialized());
    }

    @Override
    public void onFcm(int code, String message) {
        System.out.println("game: onFcm(" + code + ", " + message + ")");
    }
}

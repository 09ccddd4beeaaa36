/*
 * Launches an authorization screen in another installed app as soon as the fragment is created,
 * then turns its result into a login or a failure code on AppState. startAuthorize builds an
 * explicit intent carrying the game id, name, icon and a hash derived from the host app's signing
 * certificate, and starts it with request code 1001. onActivityResult matches that code and reads
 * the user extras back. Both steps rely on SdkSession's config and SdkConfig.gameId being set by
 * initialization first.
 */
package sdk.login.ui;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import app.net.http.HttpUtils;
import app.util.Base64Util;
import app.util.Logger;
import app.config.SdkConfig;
import app.sdk.init.GameConfig;
import app.sdk.init.SdkSession;
import sdk.login.AppState;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>描述：授权登录界面</p>
 *
 */

public class AuthorizeFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow starts from onCreate, so adding this fragment begins it, and a recreated
        // fragment starts it again.
        startAuthorize();

    }

    public void startAuthorize() {
        GameConfig config = SdkSession.SingletonHolder.INSTANCE.config;
        final String appChannel = SdkConfig.gameId;

        // Without config or a game id nothing is launched and this method reports no result to
        // AppState.
        if (config == null || TextUtils.isEmpty(appChannel)) {
            Logger.logError("login", "SDK未进行初始化或者SDK初始化配置信息获取失败！");
            return;
        }
        final String AUTH_ACTIVITY = "com.xmcy.hykb.app.ui.mine.AuthorizeUserActivity";
        Intent intent = new Intent();
        // The activity is addressed directly inside the package named by
        // HttpUtils.GAME_BOX_PACKAGE, so the launch fails if that app is not installed.
        ComponentName cn = new ComponentName(HttpUtils.GAME_BOX_PACKAGE, AUTH_ACTIVITY);
        intent.setComponent(cn);
        //游戏appchannel,作为用户授权请求应用的渠道参数
        intent.putExtra("app_id", appChannel);
        //游戏名字（非游戏内角色）
        intent.putExtra("app_name", config.gameName);
        // 游戏图标
        intent.putExtra("app_icon", config.gameIcon);

        // 签名
        String sign;
        Context activity = getActivity();
        String pkName = activity.getApplicationContext().getPackageName();
        Signature[] signatures = null;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(pkName,
                    PackageManager.GET_SIGNATURES);
            signatures = pi.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature signature = signatures[0];
        byte[] bytes = signature.toByteArray();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            if (digest != null) {
                byte[] digestBytes = digest.digest(bytes);
                StringBuilder stringBuilder = new StringBuilder();
                for (byte b : digestBytes) {
                    // & binds tighter than |, so the byte is unsigned first and 0x100 forces three
                    // hex digits; substring(1, 3) keeps two lowercase digits with a leading zero,
                    // e.g. byte 0x0A gives 0x10A, "10a", then "0a", and byte -1 gives 0x1FF,
                    // "1ff", then "ff".
                    String hex = Integer.toHexString(0xFF & b | 0x100);
                    stringBuilder.append(hex.substring(1, 3));
                }
                // sign is the SHA-1 fingerprint of the first certificate, 40 hex characters for
                // the 20-byte digest.
                sign = stringBuilder.toString();
            } else {
                sign = "error!";
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            sign = "error!";
        }
        Logger.logInfo("mgamebox", sign);

        // sign_info is HttpUtils.md5 of a Base64-decoded constant prefix joined with the
        // fingerprint; changing either part changes the value sent.
        intent.putExtra("sign_info", HttpUtils.md5(new String(Base64Util.decode("U0ZsTFFpdE1UMGRKVGcK".getBytes(), 2)) + sign));


        //用户信息标示
        intent.putExtra("user_info_sdk_quest", "login_from_purchasesdk");
        // Starting from the fragment routes the result to this fragment's onActivityResult with
        // request code 1001.
        this.startActivityForResult(intent, 1001);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 with data is success, 2002 with data is forwarded as its own code, and anything
        // else, including a cancel or no intent, becomes 2003.
        if (requestCode == 1001) {
            if (resultCode == 100 && data != null) {
                String userId = data.getStringExtra("user_info_sdk_id");
                String token = data.getStringExtra("user_info_sdk_token");
                String type = data.getStringExtra("user_info_sdk_type");
                String nick = data.getStringExtra("user_info_sdk_nick");
                // 登陆成功
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(type) &&
                        !TextUtils.isEmpty(token) && !TextUtils.isEmpty(nick)) {
                    // Reached only when id, type, token and nick are all non-empty; code 100 with,
                    // say, an empty nick becomes failure 2004.
                    AppState.Holder.instance.loginWithAccount(userId, nick, type, token);
                } else {
                    // 信息不完整
                    AppState.Holder.instance.notifyResult(false, 2004);
                }
            } else if (resultCode == 2002 && data != null) {
                String failmsg = data.getStringExtra("user_info_sdk_failmsg");
                //授权失败
                AppState.Holder.instance.notifyResult(false, resultCode);
            } else {
                //授权失败
                AppState.Holder.instance.notifyResult(false, 2003);
            }
        }
    }

}

/*
 * Decides whether the current user may use virtual recharge, combining the config's
 * virtualRechargeEnabled flag with a server white-list lookup. checkWhiteList answers from the
 * flag, or from a static set of known white-listed uids, when it can. Otherwise it asks the server
 * with the user's state and device, and adds the uid to the set on a positive answer.
 * isWhiteListed reads only that set, so it reflects users confirmed earlier in the process.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.Result;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 白名单校验
 */
class WhiteListChecker {
    //白名单接口
    private static final String VIRTUAL_RECHARGE_URL = "https://m.sdk-api.example/openapiv2/pay-virtualRecharge.html";
    /**
     * 保存用户在白名单内的信息
     */
    protected static final Set<String> whiteListedUsers = new HashSet<>();
    /**
     * 校验结果，保存用户当前是否在白名单内
     */
    private WhiteListResponse response;

    /**
     * 请求接口，检查用户是否在白名单内
     *
     * @param callback 请求结果的回调
     */
    void checkWhiteList(final Callback<Boolean> callback) {
        final OperateCore session = OperateCore.get();
        final UserInfo user = session.user();
        // Reads the config through the manager singleton, so the config must already be loaded.
        final boolean enabled = RechargeManager.getInstance().getConfig().virtualRechargeEnabled;

        Logger.debug("%s, %s, %s", whiteListedUsers, enabled, user.uid);

        // Return false directly if disabled in config.
        if (!enabled) {
            // A disabled flag is reported as success with false rather than as a failure, so the
            // recharge flow goes on.
            callback.onResult(new Result<>(Result.SUCCESS, Boolean.FALSE));
            return;
        }
        // Return true if whiteList contains this user
        if (whiteListedUsers.contains(user.uid)) {
            callback.onResult(new Result<>(Result.SUCCESS, Boolean.TRUE));
            return;
        }

        // Check whiteList
        HttpRequest.create()
                .url(VIRTUAL_RECHARGE_URL)
                .param("state", user.state)
                .param("device", session.device())
                .execute(WhiteListResponse.class,
                        new Callback<WhiteListResponse>() {
                            @Override
                            public void onResult(Result<WhiteListResponse> result) {
                                if (result.isSuccess()) {
                                    // The user is added before the callback so that
                                    // isVirtualRechargeAllowed sees it during pickCoupon.
                                    response = result.data();
                                    if (response.inWhiteList) {
                                        whiteListedUsers.add(user.uid);
                                    }
                                    callback.onResult(new Result<>(result,
                                            response.inWhiteList));
                                } else {
                                    // Reports false and adds nothing to the set.
                                    callback.onResult(new Result<>(result, Boolean.FALSE));
                                }
                            }
                        });
    }

    boolean isWhiteListed() {
        // Never calls the server, so a user not yet checked reads as false.
        return whiteListedUsers.contains(OperateCore.get().user().uid);
    }

    /**
     * 白名单接口的返回数据，判断当前用户是否在白名单内
     */
    private static class WhiteListResponse implements JsonModel {
        boolean inWhiteList;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Success needs code 200 and a result field in the JSON.
            return new ResponseValidator()
                    .expect(200, "code")
                    .require("result")
                    .validate(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Only an is_white value of 1 counts, and a missing field defaults to 0.
            inWhiteList = json.optInt("is_white", 0) == 1;
        }
    }
}

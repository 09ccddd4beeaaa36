/*
 * Holds the signed-in player's fields; as a JsonModel it judges whether a sign-in answer succeeded
 * and fills its fields from JSON.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

/**
 * The signed-in player, as the sign-in answer gives it; all empty when nobody is signed in.
 */
public class UserInfo implements JsonModel {
    public String uid = "";
    public String state = "";
    public String token = "";
    public String accessToken = "";
    public String avatar = "";
    public String nick = "";
    public String name = "";

    public boolean isValid() {
        // Only uid and state decide validity; the tokens, avatar and names may stay empty.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Success needs a "code" equal to 200 as text plus a "result" key; the HTTP status is not
        // looked at.
        return new ResponseValidator().expect(200, "code").require("result").validate(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optString gives "" for an absent key, so fields stay non-null and a missing uid or state
        // makes isValid false.
        uid = json.optString("uid");
        state = json.optString("state");
        token = json.optString("token");
        accessToken = json.optString("access_token");
        avatar = json.optString("avatar");
        nick = json.optString("nick");
        name = json.optString("name");
    }

    @Override
    public String toString() {
        return "UserInfo{" + uid + ", " + name + '}';
    }
}

package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The latest message for the player; json() holds its "id".
 */
public class MessageData extends JsonResponse {
    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // This ignores the HTTP status and judges the body alone.
        return new ResponseValidator().expect(200, "code").require("result").validate(json);
    }
}

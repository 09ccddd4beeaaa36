package cn.m4399.operate;

import cn.m4399.operate.support.network.JsonModel;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Any JSON answer, kept as it came; callers read its code and fields.
 */
public class JsonResponse implements JsonModel {
    /**
     * json starts empty, so json() returns an object even before parse runs.
     */
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // An empty object counts as failure even with status 200.
        return status == HttpURLConnection.HTTP_OK && json.length() > 0;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    public JSONObject json() {
        return json;
    }
}

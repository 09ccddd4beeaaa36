package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A model made from a JSON answer. Implementations need a no-argument constructor.
 */
public interface JsonModel {
    /**
     * @param status the HTTP status, 0 when no answer came
     * @param json   the whole answer, empty when it was not JSON
     */
    boolean isSuccess(int status, JSONObject json);

    /**
     * @param json the answer's "result" object when it has one, else the whole answer
     */
    void parse(JSONObject json);
}

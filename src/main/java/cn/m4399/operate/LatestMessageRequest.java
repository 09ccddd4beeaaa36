/*
 * Sends the user's state and the device description to one fixed endpoint, and hands the answer to
 * the callback as MessageData.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

/**
 * Asks the platform for the signed-in player's latest message.
 */
public class LatestMessageRequest {
    private static final String URL = "https://m.sdk-api.example/openapiv2/message-latest.html";

    public void request(Callback<MessageData> callback) {
        HttpRequest.create().url(URL)
                .param("state", OperateCore.get().user().state)
                .param("device", OperateCore.get().device())
                .execute(MessageData.class, callback);
    }
}

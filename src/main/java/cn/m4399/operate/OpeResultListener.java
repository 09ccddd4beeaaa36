package cn.m4399.operate;

/**
 * The game's listener for results given as a code and a message.
 */
public interface OpeResultListener {
    /**
     * This is stored on OperateCore through setResultListener, which keeps one listener at a time.
     */
    void onResult(int code, String message);
}

package cn.m4399.operate;

/**
 * The outcome of an SDK step or a server call: a code, whether it succeeded, a message and data.
 */
public class Result<T> {
    /**
     * Shared by all callers; its data is always null.
     */
    public static final Result<Void> SUCCESS = new Result<>(0, true, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public Result(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Result(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public Result(int code, boolean success, int messageRes) {
        // The message is resolved now, so an id of 0 or an unknown id throws here rather than
        // later.
        this(code, success, ResourceHelper.getString(messageRes), null);
    }

    /**
     * The code, state and message of another result, with other data.
     */
    public Result(Result<?> src, T data) {
        // src's data is dropped.
        this(src.code, src.success, src.message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    @Override
    public String toString() {
        // Data is left out of the text.
        return "Result{" + code + ", " + success + ", " + message + '}';
    }
}

package cn.m4399.operate;

/**
 * Receives the result of an asynchronous step, on the main thread.
 */
public interface Callback<T> {
    /**
     * Because results arrive on the main thread, implementations may touch views directly.
     */
    void onResult(Result<T> result);
}

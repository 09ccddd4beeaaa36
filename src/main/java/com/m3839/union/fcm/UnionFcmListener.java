package com.m3839.union.fcm;

/**
 * The game's listener for every result of the anti-addiction SDK.
 */
public interface UnionFcmListener {
    /**
     * Gets both outcomes; a failed login switch passes its server or HTTP code.
     */
    void onFcm(int code, String message);
}

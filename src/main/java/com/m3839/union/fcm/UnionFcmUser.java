package com.m3839.union.fcm;

/**
 * The logged-in player, as the game sees it.
 */
public class UnionFcmUser {
    /**
     * A snapshot taken from the session's user by FcmController.getUser; later changes there do
     * not reach it.
     */
    public final String userId;
    public final String nick;
    public final String accessToken;

    public UnionFcmUser(String userId, String nick, String accessToken) {
        this.userId = userId;
        this.nick = nick;
        this.accessToken = accessToken;
    }
}

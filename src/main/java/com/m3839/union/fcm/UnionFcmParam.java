package com.m3839.union.fcm;

import android.content.pm.ActivityInfo;

/**
 * The game's settings for the SDK, made with the Builder.
 */
public class UnionFcmParam {
    /**
     * Fields start empty rather than null, so a getter returns "" for anything the Builder did not
     * set.
     */
    private String gameId = "";
    /**
     * Unspecified leaves the screen orientation to the system.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private String defaultPassword = "";
    private String contact = "";

    public String getGameId() {
        return gameId;
    }

    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * The teen-mode password that works before a guardian sets one.
     */
    public String getDefaultPassword() {
        return defaultPassword;
    }

    /**
     * Shown to a guardian who has forgotten the teen-mode password.
     */
    public String getContact() {
        return contact;
    }

    public static class Builder {
        /**
         * build hands back this same instance, not a copy.
         */
        private final UnionFcmParam param = new UnionFcmParam();

        public Builder setGameId(String gameId) {
            param.gameId = gameId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            param.orientation = orientation;
            return this;
        }

        public Builder setDefaultPassword(String defaultPassword) {
            param.defaultPassword = defaultPassword;
            return this;
        }

        public Builder setContact(String contact) {
            param.contact = contact;
            return this;
        }

        public UnionFcmParam build() {
            return param;
        }
    }
}

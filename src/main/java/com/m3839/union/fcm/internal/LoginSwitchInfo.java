package com.m3839.union.fcm.internal;

/**
 * The login-switch answer: status 1 is the login path, any other status teen mode.
 */
public class LoginSwitchInfo {
    /**
     * 1 means the login path; every other value, 0 included, means teen mode.
     */
    public int status;
    /**
     * Text of the policy dialog.
     */
    public String content;
    /**
     * The teen-mode rule text.
     */
    public String contentNet;
    /**
     * Days a saved login stays valid.
     */
    public int validity;

    /**
     * Leaves status at 0, which counts as teen mode.
     */
    public LoginSwitchInfo() {
    }

    public LoginSwitchInfo(int status, String content, String contentNet, int validity) {
        this.status = status;
        this.content = content;
        this.contentNet = contentNet;
        this.validity = validity;
    }

    public String getContent() {
        return content;
    }

    public int getValidity() {
        return validity;
    }
}

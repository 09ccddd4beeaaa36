package com.m3839.fcm.sdk.internal.ui;

/**
 * The password page in its "night_mode" form: no close button, and Back does not leave it.
 */
public class HykbNightModeActivity extends HykbPasswordActivity {
}

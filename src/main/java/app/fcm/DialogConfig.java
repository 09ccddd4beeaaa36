package app.fcm;

/**
 * Settings of the teen-mode pages, taken from the game's parameters and the login-switch answer.
 */
public class DialogConfig {
    /**
     * The screen orientation of the pages.
     */
    public int orientation;
    public String password;
    public String contact;
    public String tips;

    /**
     * build() returns the same instance the setters write to, so later setter calls still change a
     * built config.
     */
    public static class Builder {
        private final DialogConfig config = new DialogConfig();

        public Builder setOrientation(int orientation) {
            // Left unset, this is 0, which is SCREEN_ORIENTATION_LANDSCAPE.
            config.orientation = orientation;
            return this;
        }

        public Builder setPassword(String password) {
            config.password = password;
            return this;
        }

        public Builder setContact(String contact) {
            config.contact = contact;
            return this;
        }

        public Builder setTips(String tips) {
            config.tips = tips;
            return this;
        }

        public DialogConfig build() {
            return config;
        }
    }
}

/*
 * Holds the game settings taken from an init reply for the session.
 */
package app.sdk.init;

public class GameConfig {
    public String gameName;
    public String gameIcon;
    public int validity;//有效时间 单位天
    public String maintenanceContent;
}

package cn.m4399.operate;

/**
 * The game union (the game's group on the platform) from the pay config.
 */
public class GameUnionInfo {
    public final String union;

    /**
     * The constructor is package-private, so instances are made inside this package, as PayConfig
     * does.
     */
    GameUnionInfo(String union) {
        this.union = union;
    }
}

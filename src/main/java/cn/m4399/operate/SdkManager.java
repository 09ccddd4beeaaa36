/*
 * Eagerly created process-wide singleton keeping one login provider that every sign-in shares.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.wo.WoProvider;

/**
 * Holds the platform side's sign-in: its login provider.
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();
    private final WoProvider loginProvider = new WoProvider();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public WoProvider getLoginProvider() {
        return loginProvider;
    }
}

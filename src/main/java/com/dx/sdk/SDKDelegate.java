/*
 * Declares what a platform adapter must provide: setup, release, account login and recharging an
 * amount for a user.
 */
package com.dx.sdk;

public interface SDKDelegate {
    // =================================== SDK抽象接口 ===================================
    // SDK初始化
    void initSDK();

    // SDK资源释放
    void releaseSDK();

    // 用户帐号登录
    void accountLogin();

    // SDK充值接口
    void recharge(String userId, int amount);
}

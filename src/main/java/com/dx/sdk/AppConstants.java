/*
 * Holds the application id that the SDK wrapper reads during initialization and recharge.
 */
package com.dx.sdk;

public class AppConstants {

    // 在应用宝开放平台申请的AppId
    public static String APP_ID = "YOUR_APP_ID";
}

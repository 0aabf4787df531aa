/*
 * Holds one shared dialog and closes it, dropping the reference.
 */
package com.dx.sdk;

import android.app.Dialog;

public class Util {

    // 登录时显示的等待框
    private static Dialog mProgressDialog;

    // 登录失败或取消时关闭等待框
    public static void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a repeated call does nothing.
        mProgressDialog = null;
    }
}

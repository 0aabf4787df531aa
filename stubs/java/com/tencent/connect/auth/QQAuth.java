/*
 * Stand-in for the QQ sign-in SDK's QQAuth (a sign-in service, not rebuilt here), called members only.
 */
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {

	private final QQToken token;

	private QQAuth(QQToken token) {
		this.token = token;
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth(QQToken.forApp(appId));
	}

	public void logout(Context context) {
		token.setOpenId(null);
	}

	public QQToken getQQToken() {
		return token;
	}
}

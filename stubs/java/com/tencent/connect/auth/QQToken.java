/*
 * Stand-in for the QQ sign-in SDK's QQToken (a sign-in service, not rebuilt here): the signed-in session of one app.
 */
package com.tencent.connect.auth;

import java.util.HashMap;
import java.util.Map;

public class QQToken {

	private static final Map<String, QQToken> TOKENS = new HashMap<String, QQToken>();

	private String openId;

	/** The one session of this app id, shared by its QQAuth and Tencent. */
	public static synchronized QQToken forApp(String appId) {
		if (!TOKENS.containsKey(appId)) {
			TOKENS.put(appId, new QQToken());
		}
		return TOKENS.get(appId);
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}

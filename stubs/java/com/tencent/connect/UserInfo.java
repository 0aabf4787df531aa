/*
 * Stand-in for the QQ sign-in SDK's UserInfo (a sign-in service, not rebuilt here), called members only:
 * answers, on the main looper, the nickname of the account the token is signed in with.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String nickname = Tencent.nicknameOf(token.getOpenId());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (nickname == null) {
						listener.onError(new UiError(-1, "not signed in"));
					} else {
						// The answer holds only the nickname, whereas the SDK's user-info answer
						// also carries ret, msg and avatar fields.
						listener.onComplete(new JSONObject().put("nickname", nickname));
					}
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage()));
				}
			}
		});
	}
}

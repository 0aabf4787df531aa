/*
 * Stand-in for the QQ sign-in SDK's Tencent (a sign-in service, not rebuilt here), called members only.
 * There is no QQ screen: the account a user signs in with is given by signIn (a test's own call, as the user
 * at QQ's screen). login answers on the main looper with that account, like a QQ login answer without the
 * nickname; with no account yet it waits, as QQ's screen would, and signIn answers it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static JSONObject account;
	private static String accountNickname;
	private static IUiListener waitingListener;
	private static QQToken waitingToken;

	private final QQToken token;

	private Tencent(QQToken token) {
		this.token = token;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQToken.forApp(appId));
	}

	/**
	 * The activity and scope are ignored, and no QQ screen opens.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		waitingListener = listener;
		waitingToken = token;
		if (account != null) {
			answerWaitingLogin();
		}
	}

	/** The user signs in at QQ's screen with this account. */
	public static void signIn(String nickname, String openid, String accessToken, String payToken, String pf,
			String pfkey) throws JSONException {
		accountNickname = nickname;
		account = new JSONObject().put("openid", openid).put("access_token", accessToken)
				.put("pay_token", payToken).put("pf", pf).put("pfkey", pfkey);
		if (waitingListener != null) {
			answerWaitingLogin();
		}
	}

	/** The nickname of the signed-in account with this openid, or null. */
	public static String nicknameOf(String openid) {
		return account != null && account.optString("openid").equals(openid) ? accountNickname : null;
	}

	private static void answerWaitingLogin() {
		final IUiListener listener = waitingListener;
		final QQToken token = waitingToken;
		final JSONObject answer = account;
		waitingListener = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Only the openid is stored on the token, whereas the SDK's login also stores the
				// access token there.
				token.setOpenId(answer.optString("openid"));
				listener.onComplete(answer);
			}
		});
	}
}

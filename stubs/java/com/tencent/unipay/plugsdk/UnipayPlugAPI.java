/*
 * Stand-in for the Unipay billing plug-in's UnipayPlugAPI (a billing service, not rebuilt here), called
 * members only. It binds its service through the context. A top-up without a user id asks for login; any
 * other is answered unpaid, unless a test's own call to setPayResult says otherwise.
 */
package com.tencent.unipay.plugsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class UnipayPlugAPI {

	public static final int RESULT_UNPAID = 2;

	private static int payResult = RESULT_UNPAID;
	private static String lastSaveValue;
	private static byte[] lastResData;

	private final Context context;
	private IUnipayServiceCallBack callBack;
	private ServiceConnection connection;

	public UnipayPlugAPI(Context context) {
		this.context = context;
	}

	/** The result code the next top-ups are answered with (a test's own call). */
	public static void setPayResult(int resultCode) {
		payResult = resultCode;
	}

	public static String getLastSaveValue() {
		return lastSaveValue;
	}

	public static byte[] getLastResData() {
		return lastResData;
	}

	public void setCallBack(IUnipayServiceCallBack callBack) {
		this.callBack = callBack;
	}

	public void bindUnipayService() {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i("UnipayPlugAPI", "service connected");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i("UnipayPlugAPI", "service disconnected");
			}
		};
		Intent intent = new Intent().setComponent(new ComponentName("com.tencent.unipay", "com.tencent.unipay.UnipayService"));
		// The connection only logs and never talks to the bound service.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void unbindUnipayService() {
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
	}

	/**
	 * setEnv, setOfferId and setLogEnable only log here, and nothing is configured.
	 */
	public void setEnv(String env) {
		Log.i("UnipayPlugAPI", "env " + env);
	}

	public void setOfferId(String offerId) {
		Log.i("UnipayPlugAPI", "offerId " + offerId);
	}

	public void setLogEnable(boolean enable) {
		Log.i("UnipayPlugAPI", "log " + enable);
	}

	public void SaveGameCoinsWithNum(String userId, String userKey, String sessionId, String sessionType,
			String zoneId, String pf, String pfKey, String acctType, String saveValue, boolean isCanChange,
			byte[] resData) throws RemoteException {
		if (userId == null || userId.length() == 0) {
			callBack.UnipayNeedLogin();
			return;
		}
		lastSaveValue = saveValue;
		lastResData = resData;
		boolean paid = payResult == 0;
		// The callback runs at once on the caller's thread and no pay screen is shown. For a paid
		// top-up, saveNum is saveValue parsed, so "60" gives 60.
		callBack.UnipayCallBack(payResult, 0, paid ? 0 : -1, 0, paid ? Integer.parseInt(saveValue) : 0,
				paid ? "paid" : "unpaid", "");
	}
}

/*
 * Stand-in for the Unipay billing plug-in's callback interface (a billing service, not rebuilt here).
 */
package com.tencent.unipay.plugsdk;

import android.os.Binder;
import android.os.RemoteException;

public interface IUnipayServiceCallBack {

	void UnipayNeedLogin() throws RemoteException;

	void UnipayCallBack(int resultCode, int payChannel, int payState, int providerState, int saveNum,
			String resultMsg, String extendInfo) throws RemoteException;

	/**
	 * Empty here, whereas an AIDL Stub also holds asInterface and onTransact.
	 */
	abstract class Stub extends Binder implements IUnipayServiceCallBack {
	}
}

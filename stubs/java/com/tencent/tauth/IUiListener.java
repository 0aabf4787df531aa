/*
 * Stand-in for the QQ sign-in SDK's IUiListener (a sign-in service, not rebuilt here), called members only.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}

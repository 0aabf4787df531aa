/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (engine not in these sources), called members only.
 * The edit dialog's text goes to the game's native library, as the engine hands it on.
 */
package org.cocos2dx.lib;

import java.io.UnsupportedEncodingException;

public class Cocos2dxHelper {

	private static Cocos2dxHelperListener sCocos2dxHelperListener;

	public interface Cocos2dxHelperListener {
		void runOnGLThread(Runnable pRunnable);
	}

	/**
	 * Only the listener is kept, whereas the engine's init takes an activity and also sets up
	 * sound, assets and paths.
	 */
	static void init(Cocos2dxHelperListener pListener) {
		sCocos2dxHelperListener = pListener;
	}

	public static Cocos2dxHelperListener getHelperListener() {
		return sCocos2dxHelperListener;
	}

	public static void setEditTextDialogResult(String pResult) {
		try {
			final byte[] bytesUTF8 = pResult.getBytes("UTF8");
			sCocos2dxHelperListener.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeSetEditTextDialogResult(bytesUTF8);
				}
			});
		} catch (UnsupportedEncodingException e) {
			// UTF8 is always there.
		}
	}

	private static native void nativeSetEditTextDialogResult(byte[] pBytes);
}

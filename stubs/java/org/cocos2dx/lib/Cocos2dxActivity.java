/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (engine not in these sources), called members only.
 * There is no GL view and no GL thread: work for the GL thread runs on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		// Only the helper listener is recorded, whereas the engine's onCreate also builds its GL
		// view.
		Cocos2dxHelper.init(this);
	}

	@Override
	public void runOnGLThread(Runnable pRunnable) {
		runOnUiThread(pRunnable);
	}
}

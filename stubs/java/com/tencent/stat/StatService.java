/*
 * Stand-in for the analytics SDK's StatService (an analytics service, not rebuilt here): logs the event.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService {

	public static void trackCustomEvent(Context context, String eventId, String... args) {
		Log.i("StatService", "trackCustomEvent " + eventId + " " + Arrays.toString(args));
	}
}

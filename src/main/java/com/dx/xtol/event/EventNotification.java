package com.dx.xtol.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dx.util.Logger;
import com.dx.xtol.R;
import com.dx.xtol.XTOL;

import java.util.Calendar;

public class EventNotification extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.warn("XtolDev", "[XTOL] EventNotification onReceive");

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, context
				.getResources().getString(R.string.notify_tile), 0);

		// class must be "com.dx.xtol.XTOL"
		Intent notificationIntent = new Intent(context, XTOL.class);

		// 下面兩個fflag是為了解決同一個app之下從通知跳回app時，沒有觸發onnewintent，只有onresume與onstart
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_CANCEL_CURRENT drops any pending intent held under request code NOTIFY_CODE, so a
		// tap always delivers this new intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context
				.getApplicationContext(), XTOL.NOTIFY_CODE, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String strContent;
		// Only the hour 12:00 to 12:59 uses content_1; every other hour gets content_2.
		if (cal.get(Calendar.HOUR_OF_DAY) == 12) {
			strContent = context.getResources().getString(
					R.string.notify_content_1);
		} else {
			strContent = context.getResources().getString(
					R.string.notify_content_2);
		}

		notification.setLatestEventInfo(context, context.getResources()
				.getString(R.string.notify_tile), strContent, contentIntent);

		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 點選後清除通知訊息

		// Same id NOTIFY_CODE as the PendingIntent request code; cancelling first removes any
		// earlier notice so this one is posted fresh.
		nm.cancel(XTOL.NOTIFY_CODE);
		nm.notify(XTOL.NOTIFY_CODE, notification);
	}
}

/*
 * Checks the two daily reminder alarms that XTOL sets after start-up and the notice one of them
 * posts, under time zones chosen so that local time is first half past 12 and then half past 18.
 * The default time zone is JVM-wide, so it is restored afterwards.
 */
package com.dx.xtol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	private static long next(int hour) {
		Calendar cal = Calendar.getInstance();
		// At or past the hour, the next trigger is tomorrow: at 12:30, next(12) is tomorrow's noon
		// and next(18) is today's 18:00.
		if (cal.get(Calendar.HOUR_OF_DAY) >= hour) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** A zone in which it is now half past the hour, so that the test sees that hour whenever it runs. */
	private static TimeZone zoneAt(int hour) {
		long day = AlarmManager.INTERVAL_DAY;
		// The wanted local milliseconds of the day minus the current UTC ones, brought into [-12h,
		// +12h): for example, at 03:00 UTC, 12:30 gives +9.5 hours.
		long offset = ((hour * 60 + 30) * 60_000L - System.currentTimeMillis() % day + day + day / 2) % day - day / 2;
		return new SimpleTimeZone((int) offset, "half past " + hour);
	}

	@Test
	public void noonAndEveningAlarmsPostTheNoticeThatOpensXTOL() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int hour : new int[] { 12, 18 }) {
				TimeZone.setDefault(zoneAt(hour));
				assertNoticesAt(hour);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void assertNoticesAt(int hour) throws Exception {
		XTOL xtol = XTOLTest.start();
		// The alarms are set some time after start-up, so a second of looper time passes first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlarmManager am = (AlarmManager) xtol.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(2, alarms.size());
		List<Long> triggers = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms) {
			triggers.add(alarm.getTriggerAtMs());
			// Both alarms repeat daily, start in the future and carry the same action.
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			assertEquals("com.dx.xtol.ntaction", shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertTrue(triggers.containsAll(List.of(next(12), next(18))));

		alarms.get(0).operation.send();
		// Firing one alarm posts notice 1122, with its text chosen by the current hour: content 1
		// at noon, content 2 otherwise.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) xtol.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getNotification(1122);
		assertEquals(xtol.getString(R.string.notify_tile), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(xtol.getString(hour == 12 ? R.string.notify_content_1 : R.string.notify_content_2),
				notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		// Tapping the notice opens XTOL.
		assertEquals(XTOL.class.getName(), open.getComponent().getClassName());

		xtol.cancelTimeNotify();
		// cancelTimeNotify removes both alarms.
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}
}

package com.dx.xtol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import game.GameCalls;

@RunWith(RobolectricTestRunner.class)
public class XTOLTest {

	static XTOL start() {
		GameCalls.take();
		return Robolectric.buildActivity(XTOL.class).setup().get();
	}

	@Test
	public void startUpPointsTheGameAtFilesWithLookupAndSetsNoticesLater() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File files = app.getFilesDir();
		assertTrue(new File(files, "fileLookup.plist").createNewFile());
		XTOL xtol = start();
		assertEquals("nativeUpdateResPath(" + files.getPath() + ")\n", GameCalls.take());
		AlarmManager am = (AlarmManager) xtol.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void startUpWithoutLookupTellsTheGameNothing() {
		start();
		assertEquals("", GameCalls.take());
	}
}

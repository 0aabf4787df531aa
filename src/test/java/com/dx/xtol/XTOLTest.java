/*
 * Starts the XTOL activity under Robolectric and checks what it does for the game: the start-up
 * resource path and delayed alarms, the back-key exit prompt, the web view, the toast, letterbox
 * bars, device facts returned as UTF-8 bytes, and unbinding a bound service on destroy. GameCalls
 * records the calls made into the game, and start clears it first so that each test reads only the
 * calls made since.
 */
package com.dx.xtol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import game.GameCalls;

@RunWith(RobolectricTestRunner.class)
public class XTOLTest {

	static XTOL start() {
		// Cleared before the build, so the start-up calls remain to be read.
		GameCalls.take();
		return Robolectric.buildActivity(XTOL.class).setup().get();
	}

	@Test
	public void startUpPointsTheGameAtFilesWithLookupAndSetsNoticesLater() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File files = app.getFilesDir();
		assertTrue(new File(files, "fileLookup.plist").createNewFile());
		XTOL xtol = start();
		// With fileLookup.plist in the files folder, start-up hands that folder to the game.
		assertEquals("nativeUpdateResPath(" + files.getPath() + ")\n", GameCalls.take());
		AlarmManager am = (AlarmManager) xtol.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No alarms are set right after start; one second of looper time later, both are.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void startUpWithoutLookupTellsTheGameNothing() {
		start();
		// Without the file, start-up makes no game call.
		assertEquals("", GameCalls.take());
	}

	private static RelativeLayout mainLayout(XTOL xtol) {
		// The activity's own root view, which is the first child of the content frame.
		return (RelativeLayout) ((ViewGroup) xtol.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Looks only at direct children of the main layout, in layout order, so views nested deeper
	 * are not found.
	 */
	private static <T extends View> List<T> children(XTOL xtol, Class<T> type) {
		List<T> found = new ArrayList<T>();
		RelativeLayout main = mainLayout(xtol);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (type.isInstance(main.getChildAt(i))) {
				found.add(type.cast(main.getChildAt(i)));
			}
		}
		return found;
	}

	@Test
	public void backAsksBeforeLeavingAsNoSubLayerIsOpen() {
		XTOL xtol = start();
		assertTrue(xtol.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// Back first asks the game to close a sub-layer; the false answer leads to the exit
		// prompt.
		assertEquals("closeSubLayer() -> false\n", GameCalls.take());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("是否要退出游戏?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button only closes the prompt.
		assertFalse(xtol.isFinishing());

		xtol.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(xtol.isFinishing());
		// Confirming finishes the activity and kills the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void webViewIsPlacedLoadedAndRemoved() {
		XTOL xtol = start();
		xtol.showWebView(10, 20, 300, 200);
		xtol.updateURL("http://127.0.0.1/notice.html");
		// Both calls take effect on the main looper, so the test idles before looking.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = children(xtol, WebView.class).get(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		// The margins come from x and y, and the size from width and height, in the units given.
		assertEquals(200, params.height);
		assertEquals("http://127.0.0.1/notice.html", shadowOf(web).getLastLoadedUrl());
		xtol.removeWebView();
		// Removal is also posted, so the looper runs again before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(children(xtol, WebView.class).isEmpty());
	}

	@Test
	public void toastIsReusedWithTheNewText() {
		XTOL xtol = start();
		xtol.showToast("first");
		Toast toast = ShadowToast.getLatestToast();
		xtol.showToast("second");
		// One Toast object is kept and only its text is replaced.
		assertSame(toast, ShadowToast.getLatestToast());
		assertEquals("second", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barsFillTheScreenLeftAboveAndBelowTheGame() {
		XTOL xtol = start();
		int screenHeight = xtol.getResources().getDisplayMetrics().heightPixels;
		xtol.fixSceenSpace(0, 0, 320, screenHeight);
		shadowOf(Looper.getMainLooper()).idle();
		// A game that fills the screen's height leaves no gap, so no bars are added.
		assertTrue(children(xtol, ImageView.class).isEmpty());

		xtol.fixSceenSpace(0, 0, 320, screenHeight - 100);
		shadowOf(Looper.getMainLooper()).idle();
		List<ImageView> bars = children(xtol, ImageView.class);
		assertEquals(2, bars.size());
		int[] rules = { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM };
		for (int i = 0; i < 2; i++) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bars.get(i).getLayoutParams();
			// A 100-pixel shortfall is split evenly: a 50-pixel bar at the top and one at the
			// bottom, both full width and showing the space drawable.
			assertEquals(50, params.height);
			assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);
			assertEquals(RelativeLayout.TRUE, params.getRules()[rules[i]]);
			assertEquals(R.drawable.space, shadowOf(bars.get(i).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void deviceFactsAreUtf8OrNullWhereNoneIsReported() throws Exception {
		// Granted before start so that the telephony reads are allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		XTOL xtol = start();
		TelephonyManager tm = (TelephonyManager) xtol.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) xtol.getSystemService(Context.WIFI_SERVICE);
		shadowOf(tm).setDeviceId("");
		shadowOf(tm).setLine1Number("");
		assertNull(xtol.getPhoneIMEI());
		// Empty values are handled differently: an empty device id gives null, while an empty line
		// number gives an empty array.
		assertArrayEquals(new byte[0], xtol.getPhoneNumber());
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setLine1Number("13800138000");
		assertEquals("860000000000001", new String(xtol.getPhoneIMEI(), StandardCharsets.UTF_8));
		assertEquals("13800138000", new String(xtol.getPhoneNumber(), StandardCharsets.UTF_8));

		ShadowBuild.setBrand("品牌");
		ShadowBuild.setModel("X1");
		// Brand and model are joined with '-' and encoded as UTF-8, so non-ASCII brands survive.
		assertEquals("品牌-X1", new String(xtol.getPhoneModel(), StandardCharsets.UTF_8));

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(info).setInetAddress(InetAddress.getByName("0.0.0.0"));
		assertNull(xtol.getPhoneIP());
		shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.1.2.3"));
		assertEquals("02:00:00:aa:bb:cc", new String(xtol.getPhoneMac(), StandardCharsets.UTF_8));
		// The IP comes back in dotted form.
		assertEquals("127.1.2.3", new String(xtol.getPhoneIP(), StandardCharsets.UTF_8));
	}

	@Test
	public void leavingUnbindsThePayService() {
		GameCalls.take();
		ActivityController<XTOL> controller = Robolectric.buildActivity(XTOL.class).setup();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Setup binds one service connection, and destroy unbinds it.
		assertEquals(1, app.getBoundServiceConnections().size());
		controller.destroy();
		assertEquals(0, app.getBoundServiceConnections().size());
		assertEquals(1, app.getUnboundServiceConnections().size());
	}
}

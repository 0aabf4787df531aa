/*
 * Drives sign-in and top-up through XTOL, setting the sign-in and pay results from the test and
 * checking the recorded game calls and the toasts. Sign-in state carries over between tests, which
 * is why they run in name order.
 */
package com.dx.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dx.xtol.R;
import com.dx.xtol.XTOL;
import com.tencent.tauth.Tencent;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import game.GameCalls;

/** In name order: the first test runs before anyone has signed in with QQ. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YingYongBaoSDKTest {

	/**
	 * The fourth argument joins TOKEN1, qq_m, PAYTOKEN1 and PFKEY1 with '|', an order that differs
	 * from the order of the arguments given to signIn.
	 */
	private static final String LOGIN = "nativeLogin(小明, OPENID1, TOKEN1|qq_m|PAYTOKEN1|PFKEY1)\n";

	private static XTOL start() {
		XTOL xtol = Robolectric.buildActivity(XTOL.class).setup().get();
		// Drops the calls made during start-up, so each test sees only its own.
		GameCalls.take();
		return xtol;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void unpaidAgain() {
		// The pay result persists between tests, so each test ends with it set back to unpaid.
		UnipayPlugAPI.setPayResult(UnipayPlugAPI.RESULT_UNPAID);
	}

	@Test
	public void a_payBeforeSignInStartsSignIn() throws Exception {
		XTOL xtol = start();
		xtol.showPayView("game-user", 5);
		idle();
		assertNull(ShadowToast.getLatestToast());
		// Paying before sign-in shows nothing and sends nothing; the sign-in that follows then
		// yields the login call.
		assertEquals("", GameCalls.take());
		Tencent.signIn("小明", "OPENID1", "TOKEN1", "PAYTOKEN1", "qq_m", "PFKEY1");
		idle();
		assertEquals(LOGIN, GameCalls.take());
	}

	@Test
	public void b_loginGivesTheGameNicknameOpenidAndTokens() {
		XTOL xtol = start();
		xtol.showLoginView();
		idle();
		// The sign-in from the first test still holds, so login answers without another signIn.
		assertEquals(LOGIN, GameCalls.take());
	}

	@Test
	public void c_topUpAfterSignInIsUnpaidUntilPaid() {
		XTOL xtol = start();
		xtol.showLoginView();
		idle();
		GameCalls.take();

		xtol.showPayView("game-user", 5);
		idle();
		// An amount of 5 reaches the pay API as "50", together with the sample coin image as PNG
		// bytes.
		assertEquals("50", UnipayPlugAPI.getLastSaveValue());
		Bitmap coin = BitmapFactory.decodeResource(xtol.getResources(), R.drawable.sample_yuanbao);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		coin.compress(Bitmap.CompressFormat.PNG, 100, png);
		assertArrayEquals(png.toByteArray(), UnipayPlugAPI.getLastResData());
		assertEquals("call back retCode=" + UnipayPlugAPI.RESULT_UNPAID, ShadowToast.getTextOfLatestToast());
		// Unpaid still shows the return code but tells the game nothing.
		assertEquals("", GameCalls.take());

		UnipayPlugAPI.setPayResult(0);
		xtol.showPayView("game-user", 5);
		idle();
		assertEquals("call back retCode=0", ShadowToast.getTextOfLatestToast());
		// Code 0 reports the payment with the user id and amount.
		assertEquals("nativePaySuccess(game-user, 5)\n", GameCalls.take());

		UnipayPlugAPI.setPayResult(-2);
		xtol.showPayView("game-user", 5);
		idle();
		assertEquals("call back retCode=-2", ShadowToast.getTextOfLatestToast());
		// Code -2 also tells the game nothing; by now two service connections are bound.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertEquals("", GameCalls.take());
	}
}

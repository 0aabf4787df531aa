/*
 * Robolectric tests that drive the XTOL activity's download and text-input dialogs and check what
 * reached the game through GameCalls.take(), which returns one line per call the game received
 * since its last take. start builds a new activity and empties the earlier calls, and shown() runs
 * pending main-looper work before it picks the newest dialog. The download tests serve bytes from
 * a local RangeServer and wait for the dialog to close or to show an error. The input tests type
 * into the field or fire its keyboard action, then idle the looper before they read the game's
 * call.
 */
package com.dx.xtol.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dx.download.FileDownload;
import com.dx.download.RangeServer;
import com.dx.download.multiplex.DownloadManager;
import com.dx.xtol.R;
import com.dx.xtol.XTOL;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import game.GameCalls;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private XTOL xtol;

	@Before
	public void start() {
		xtol = Robolectric.buildActivity(XTOL.class).setup().get();
		// Gives every test a new static download manager, so no download from an earlier test
		// carries over.
		FileDownload.manager = new DownloadManager();
		// Throws away the calls made while the activity was set up, so each take in a test sees
		// only that test's calls.
		GameCalls.take();
	}

	private static Dialog shown() {
		// The dialog is shown through posted work, and idling runs that work so getLatestDialog
		// finds this test's dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void downloadEndsInTheGameGettingPathAndType() throws Exception {
		try (RangeServer server = new RangeServer()) {
			server.files.put("/res.zip", RangeServer.data(50000));
			File target = new File(xtol.getFilesDir(), "res/res.zip");
			xtol.showDownloadView(server.url("/res.zip"), target.getPath(), XTOL.DWL_ALL_RES);
			Dialog dialog = shown();
			RangeServer.await(() -> !dialog.isShowing());
			// A finished download reports the target path and the type argument to the game, and
			// the file on disk must then equal the 50000 served bytes.
			assertEquals("nativeDownloadEndEvent(" + target.getPath() + ", 1)\n", GameCalls.take());
			assertArrayEquals(RangeServer.data(50000), Files.readAllBytes(target.toPath()));
			// The closed dialog's views keep their final state, so they can still be read after it
			// is dismissed.
			assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progessbar)).getProgress());
			assertEquals("100%", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		}
	}

	@Test
	public void badDownloadUrlShowsTheError() throws Exception {
		try (RangeServer server = new RangeServer()) {
			xtol.showDownloadView(server.url("/missing.zip"), new File(xtol.getFilesDir(), "m.zip").getPath(), 1);
			Dialog dialog = shown();
			TextView text = (TextView) dialog.findViewById(R.id.textView1);
			RangeServer.await(() -> text.getText().toString().contains("404"));
			assertEquals("下载错误! (404)", text.getText().toString());
			// A 404 leaves the dialog open with the error text and tells the game nothing, so take
			// gives an empty string.
			assertTrue(dialog.isShowing());
			assertEquals("", GameCalls.take());
		}
	}

	@Test
	public void typedTextIsCutToMaxLengthAndReachesTheGame() {
		xtol.showEditTextDialog("昵称", "old", 6, 3, 1, 5);
		Dialog dialog = shown();
		assertEquals("昵称", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		EditText input = (EditText) dialog.findViewById(R.id.et_input);
		assertEquals("old", input.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, input.getInputType());
		assertEquals(EditorInfo.IME_ACTION_DONE, input.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// Eight characters against a max length of 5: only the first five, 小明abc, reach the game.
		input.setText("小明abcdef");
		dialog.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nativeSetEditTextDialogResult(小明abc)\n", GameCalls.take());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void passwordFieldHandsBackAnEmptyTextOnTheKeyboardAction() {
		xtol.showEditTextDialog("密码", "", 0, 0, 4, 0);
		Dialog dialog = shown();
		EditText input = (EditText) dialog.findViewById(R.id.et_input);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
				input.getInputType() & InputType.TYPE_MASK_VARIATION);
		// The keyboard's GO action submits like the OK button does, and the empty field gives
		// empty parentheses in the game's call.
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nativeSetEditTextDialogResult()\n", GameCalls.take());
		assertFalse(dialog.isShowing());
	}
}

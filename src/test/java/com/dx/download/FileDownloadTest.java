/*
 * Runs FileDownload end to end against a local RangeServer inside a Robolectric XTOL activity.
 * Each test starts downloads into the activity's files/dl folder, records every listener callback
 * in an Events list, and waits with RangeServer.await until a given callback arrives. The tests
 * cover whole and resumed transfers, redirects, HTTP and range errors, pause, stop, delete, the
 * two-task limit, saving and reloading tasks, and the free-storage check. FileDownload.manager is
 * static, so each test installs a fresh DownloadManager.
 */
package com.dx.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dx.download.multiplex.DownloadManager;
import com.dx.download.multiplex.IDownloadListener;
import com.dx.xtol.XTOL;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

	/** What a listener heard, one line per call. */
	static class Events implements IDownloadListener {
		/**
		 * The list is synchronized, so it may be written and read from different threads.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

		public void onDownloadStart(int percent) { heard.add("start"); }
		public void onDownloadUpdate(int percent) { heard.add("update " + percent); }
		public void onDownloadFinish(boolean success) { heard.add("finish " + success); }
		public void onDownloadError(String msg, int percent, int errorId) { heard.add("error " + msg + " " + errorId); }
		public void onDownloadPause(int percent) { heard.add("pause " + percent); }
		public void onDownloadCheckMD5Start() { heard.add("md5"); }
		public void onDownloadCheckMD5End(boolean result) { heard.add("md5 " + result); }
		public void onDownloadModelDelete(boolean isFixDownload) { heard.add("delete " + isFixDownload); }
		public void onDownloadWait(int percent) { heard.add("wait"); }
		public void onDownloadSpeed(float kbSpeed) { heard.add("speed"); }

		boolean has(String line) {
			return heard.contains(line);
		}

		String last() {
			// Returns an empty string when nothing was heard, so startsWith checks inside await
			// simply stay false.
			return heard.isEmpty() ? "" : heard.get(heard.size() - 1);
		}
	}

	private final RangeServer server;
	private XTOL xtol;
	private File dir;

	public FileDownloadTest() throws Exception {
		server = new RangeServer();
		// Every test gets a new instance and so a new server on a fresh port; a.bin is 50000 bytes
		// and b.bin 20000, so 10000 held bytes of a.bin are 20 percent.
		server.files.put("/a.bin", RangeServer.data(50000));
		server.files.put("/b.bin", RangeServer.data(20000));
	}

	@Before
	public void start() {
		xtol = Robolectric.buildActivity(XTOL.class).setup().get();
		// A fresh static manager for each test, since FileDownload keeps it across tests.
		FileDownload.manager = new DownloadManager();
		dir = new File(xtol.getFilesDir(), "dl");
	}

	@After
	public void stop() {
		// Closing also releases held answers, so no handler thread stays blocked.
		server.close();
	}

	private Events download(int id, String path, String name) {
		Events events = new Events();
		FileDownload.downloadFile(id, server.url(path), dir.getPath(), name, 0, null, events);
		return events;
	}

	/** Starts a download of /a.bin whose answer stops after the given bytes until the server is released. */
	private Events downloadHeld(int id, int bytes) throws InterruptedException {
		server.held.put("/a.bin", bytes);
		Events events = download(id, "/a.bin", "a.bin");
		// Returns only once the temp file holds exactly the held bytes, so the task is
		// mid-transfer and blocked.
		RangeServer.await(() -> new File(dir, "a.bin_tmp").length() == bytes);
		return events;
	}

	private void assertWhole(String name, int length) throws Exception {
		assertArrayEquals(RangeServer.data(length), Files.readAllBytes(new File(dir, name).toPath()));
		// A finished file must match the server data byte for byte, and its _tmp file must be
		// gone.
		assertFalse(new File(dir, name + "_tmp").exists());
	}

	@Test
	public void fileArrivesWholeWithPercentUpdatesThenFinish() throws Exception {
		Events events = download(1, "/a.bin", "a.bin");
		RangeServer.await(() -> events.has("finish true"));
		assertWhole("a.bin", 50000);
		assertEquals("start", events.heard.get(0));
		assertTrue(events.has("update 100"));
		int previous = 0;
		// Everything between start and the final finish must be an update line, since any other
		// line would fail to parse, and the percents never go down.
		for (String line : events.heard.subList(1, events.heard.size() - 1)) {
			int percent = Integer.parseInt(line.substring("update ".length()));
			assertTrue(percent >= previous);
			previous = percent;
		}
		// A single request from byte 0 shows that the whole body came in one answer.
		assertEquals(Collections.singletonList("/a.bin bytes=0-"), server.requests);
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		server.redirects.put("/moved", "/b.bin");
		Events events = download(2, "/moved", "b.bin");
		RangeServer.await(() -> events.has("finish true"));
		assertWhole("b.bin", 20000);
		// The redirected request keeps the same Range header, from byte 0 at both paths.
		assertEquals(List.of("/moved bytes=0-", "/b.bin bytes=0-"), server.requests);
	}

	@Test
	public void notFoundEndsInErrorWithTheHttpStatus() throws Exception {
		Events events = download(3, "/none.bin", "none.bin");
		RangeServer.await(() -> events.last().startsWith("error"));
		// The error id is the HTTP status; asking for the state afterwards reports the same
		// message with id 0.
		assertEquals("error 下载错误! 404", events.last());
		Events asked = new Events();
		assertTrue(FileDownload.requestDownloadGameState(3, asked));
		assertEquals(List.of("error 下载错误! 0"), asked.heard);
	}

	@Test
	public void answersWithoutContentRangeEndInAnErrorAfterThreeTries() throws Exception {
		server.withoutRange.add("/b.bin");
		Events events = download(4, "/b.bin", "b.bin");
		RangeServer.await(() -> events.last().startsWith("error"));
		assertEquals("error 下载错误! -6", events.last());
		// A 200 answer without Content-Range is retried, and the third failure ends in error id
		// -6.
		assertEquals(3, server.requests.size());
	}

	@Test
	public void shortAnswerIsFollowedByARequestFromTheTempFileLength() throws Exception {
		server.firstAnswerBytes.put("/a.bin", 12345);
		Events events = download(5, "/a.bin", "a.bin");
		RangeServer.await(() -> events.has("finish true"));
		assertWhole("a.bin", 50000);
		// After 12345 of 50000 bytes, the next request asks from the temp file's length.
		assertEquals(List.of("/a.bin bytes=0-", "/a.bin bytes=12345-"), server.requests);
	}

	@Test
	public void stoppedTaskResumesFromItsTempFileWhenDownloadedAgain() throws Exception {
		File temp = new File(dir, "a.bin_tmp");
		Events events = downloadHeld(6, 10000);
		// Stop returns true and reports paused at once, though the transfer is still blocked
		// inside the held answer.
		assertTrue(FileDownload.stopDownloadGameFile(6));
		assertTrue(FileDownload.isDownloadGamePause(6));
		server.release();
		RangeServer.await(() -> events.last().startsWith("pause"));
		// The pause callback carries the percent of the last update, which is the line just before
		// it.
		String lastUpdate = events.heard.get(events.heard.size() - 2);
		assertTrue(FileDownload.requestDownloadGameState(6, events));
		assertEquals("pause " + lastUpdate.substring("update ".length()), events.last());

		long kept = temp.length();
		Events again = download(6, "/a.bin", "a.bin");
		RangeServer.await(() -> again.has("finish true"));
		// The second request resumes at the temp file's length as it was when stopped.
		assertEquals("/a.bin bytes=" + kept + "-", server.requests.get(1));
		assertWhole("a.bin", 50000);
		// Once finished, the task can no longer be stopped.
		assertFalse(FileDownload.stopDownloadGameFile(6));
	}

	@Test
	public void nextActionTogglesBetweenPauseAndRun() throws Exception {
		Events events = downloadHeld(7, 10000);
		FileDownload.nextDownloadGameAction(7);
		assertTrue(FileDownload.isDownloadGamePause(7));
		FileDownload.nextDownloadGameAction(7);
		assertFalse(FileDownload.isDownloadGamePause(7));
		assertTrue(FileDownload.requestDownloadGameState(7, events));
		// Running again, a state request reports an update rather than a pause.
		assertTrue(events.last().startsWith("update"));
		server.release();
		RangeServer.await(() -> events.has("finish true"));
		assertWhole("a.bin", 50000);
	}

	@Test
	public void anotherUrlForAnIdDropsTheOldFilesAndRowAndStartsAnew() throws Exception {
		File temp = new File(dir, "a.bin_tmp");
		Events events = downloadHeld(17, 10000);
		FileDownload.stopDownloadGameFile(17);
		server.release();
		RangeServer.await(() -> events.last().startsWith("pause"));

		Events other = download(17, "/b.bin", "b.bin");
		// The old temp file is already gone when downloadFile returns for the new URL.
		assertFalse(temp.exists());
		RangeServer.await(() -> other.has("finish true"));
		// The new file starts from byte 0, not from the old temp length.
		assertEquals("/b.bin bytes=0-", server.requests.get(1));
		assertWhole("b.bin", 20000);
	}

	@Test
	public void thirdTaskWaitsUntilOneOfTheTwoSlotsFrees() throws Exception {
		server.held.put("/a.bin", 10000);
		server.files.put("/c.bin", RangeServer.data(30000));
		Events first = download(8, "/a.bin", "a.bin");
		Events second = download(9, "/b.bin", "b.bin");
		Events third = download(10, "/c.bin", "c.bin");
		assertTrue(FileDownload.requestDownloadGameState(10, third));
		// With two tasks already running, the third gets only wait callbacks until a slot frees;
		// exactly two are expected by this point.
		assertEquals(List.of("wait", "wait"), third.heard);
		server.release();
		RangeServer.await(() -> first.has("finish true") && second.has("finish true") && third.has("finish true"));
		assertTrue(third.has("start"));
		assertWhole("a.bin", 50000);
		assertWhole("b.bin", 20000);
		assertWhole("c.bin", 30000);
	}

	@Test
	public void pauseAndResumeRestartsTheRunningTaskHalfASecondLater() throws Exception {
		Events events = downloadHeld(11, 10000);
		FileDownload.pauseAndResume();
		assertTrue(FileDownload.isDownloadGamePause(11));
		// On virtual time the task is still paused after 499 ms, and the resume runs at exactly
		// 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertTrue(FileDownload.isDownloadGamePause(11));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(FileDownload.isDownloadGamePause(11));
		server.release();
		RangeServer.await(() -> events.has("finish true"));
		assertWhole("a.bin", 50000);
	}

	@Test
	public void deleteRemovesBothFilesAndTheStoredRow() throws Exception {
		File temp = new File(dir, "a.bin_tmp");
		downloadHeld(12, 10000);
		// A one-byte final file is written so that delete is seen removing it too.
		Files.write(new File(dir, "a.bin").toPath(), new byte[] { 1 });
		Events deleted = new Events();
		FileDownload.deleteDownloadGameFile(12, deleted);
		server.release();
		RangeServer.await(() -> !temp.exists() && !new File(dir, "a.bin").exists());
		assertFalse(FileDownload.isDownloadGameTaskExist(12, server.url("/a.bin"), 0));
		DownloadManager restarted = new DownloadManager();
		// A new manager reloading the saved tasks shows that the stored row is gone, not just the
		// in-memory task.
		restarted.initAllTasks();
		assertFalse(restarted.isDownloadModelExist(12, server.url("/a.bin")));

		Events unknown = new Events();
		FileDownload.deleteDownloadGameFile(99, unknown);
		// Deleting an id with no task still answers, with delete false.
		assertEquals(List.of("delete false"), unknown.heard);
	}

	@Test
	public void taskExistsOnlyForItsIdWithItsFirstUrl() throws Exception {
		Events events = download(13, "/none.bin", "none.bin");
		RangeServer.await(() -> events.last().startsWith("error"));
		// A task that ended in error still exists, but only under its own id and the URL it was
		// first started with.
		assertTrue(FileDownload.isDownloadGameTaskExist(13, server.url("/none.bin"), 0));
		assertFalse(FileDownload.isDownloadGameTaskExist(13, server.url("/a.bin"), 0));
		assertFalse(FileDownload.isDownloadGameTaskExist(14, server.url("/none.bin"), 0));
	}

	@Test
	public void finishStoresTheTasksAndStartLoadsThemOnceWithTheTempFilesPercent() throws Exception {
		server.held.put("/a.bin", 20000);
		Events events = download(15, "/a.bin", "a.bin");
		File temp = new File(dir, "a.bin_tmp");
		RangeServer.await(() -> events.has("update 40"));
		FileDownload.notifyFinish();
		server.release();
		RangeServer.await(() -> events.last().startsWith("pause"));
		// The held answer stopped at 20000 bytes (40 percent); after release the temp file holds
		// more, so the reloaded percent must come from its length and not from the last update.
		int filePercent = (int) (temp.length() * 100 / 50000);
		assertTrue(filePercent > 40);

		FileDownload.manager = new DownloadManager();
		FileDownload.notifyStart();
		// A second notifyStart must not load the tasks again; the state then reports a pause at
		// the temp file's percent.
		FileDownload.notifyStart();
		Events asked = new Events();
		assertTrue(FileDownload.requestDownloadGameState(15, asked));
		assertEquals(List.of("pause " + filePercent), asked.heard);
		// The reloaded task can be deleted like any other.
		FileDownload.deleteDownloadGameFile(15, asked);
		assertFalse(FileDownload.isDownloadGameTaskExist(15, server.url("/a.bin"), 0));
	}

	@Test
	public void downloadAfterFinishIsStoredInTheStoreOpenedAgain() throws Exception {
		FileDownload.notifyFinish();
		Events events = downloadHeld(19, 10000);
		assertTrue(FileDownload.stopDownloadGameFile(19));
		server.release();
		RangeServer.await(() -> events.last().startsWith("pause"));
		DownloadManager restarted = new DownloadManager();
		restarted.initAllTasks();
		// After notifyFinish, the store is opened again by the next download, so a new manager
		// still finds the stopped task.
		assertTrue(restarted.isDownloadModelExist(19, server.url("/a.bin")));
	}

	@Test
	public void resumedAttemptAnsweredWithTheWholeBodyIsNotAppended() throws Exception {
		server.firstAnswerBytes.put("/a.bin", 12345);
		Events events = downloadHeld(20, 10000);
		server.withoutRange.add("/a.bin");
		server.release();
		RangeServer.await(() -> events.last().startsWith("error"));
		assertEquals("error 下载错误! -6", events.last());
		// The 200 answer on resuming is not appended: the temp file keeps the 12345 bytes of the
		// first, shortened answer.
		assertEquals(12345, new File(dir, "a.bin_tmp").length());
	}

	@Test
	public void fileAlreadyThereFinishesTrueAndStaysWhole() throws Exception {
		Events first = download(18, "/b.bin", "b.bin");
		RangeServer.await(() -> first.has("finish true"));
		Events again = download(18, "/b.bin", "b.bin");
		RangeServer.await(() -> again.last().startsWith("finish"));
		// A file already finished gives only start and finish true, with no updates.
		assertEquals(List.of("start", "finish true"), again.heard);
		assertWhole("b.bin", 20000);
	}

	@Test
	public void storageMustHoldTheFileWhatTheQueueStillOwesAndOneMiB() throws Exception {
		FileDownload.notifyStart();
		Events events = downloadHeld(16, 10000);
		FileDownload.stopDownloadGameFile(16);
		server.release();
		RangeServer.await(() -> events.last().startsWith("pause"));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
		// Example: with 1000 free blocks and a temp file holding 10000 bytes, the queue still owes
		// 40000, so room is the free bytes minus 40000 minus 1048576, and one byte more must fail.
		int room = 1000 * ShadowStatFs.BLOCK_SIZE - (50000 - (int) new File(dir, "a.bin_tmp").length()) - 1024 * 1024;
		assertTrue(FileDownload.hasEnoughStorage(room));
		assertFalse(FileDownload.hasEnoughStorage(room + 1));

		FileDownload.notifyFinish();
		FileDownload.manager = new DownloadManager();
		// The same limit holds after saving and reloading the tasks through a fresh manager.
		FileDownload.notifyStart();
		assertTrue(FileDownload.hasEnoughStorage(room));
		assertFalse(FileDownload.hasEnoughStorage(room + 1));
	}
}

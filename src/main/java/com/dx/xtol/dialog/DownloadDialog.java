/*
 * Parses a "URL|path" message at construction, then on creation starts one download through
 * FileDownload with the dialog itself as listener. Start and update callbacks move the bar and the
 * percent text. An error writes its message and id into the text and leaves the dialog open. Only
 * a successful finish reports the path and type to MainEventHandler and closes the dialog; the
 * other listener callbacks are ignored.
 */
package com.dx.xtol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dx.download.FileDownload;
import com.dx.download.multiplex.IDownloadListener;
import com.dx.xtol.R;
import com.dx.xtol.event.MainEventHandler;

import java.io.File;

/**
 * Downloads "fileListURL|retFilePath" to retFilePath, showing the percent; at the end the game gets
 * the path and the download type.
 */
public class DownloadDialog extends Dialog implements IDownloadListener {

	private static final int TASK_ID = FileDownload.GAMETYPE_FLASH_DOWNLOAD_TASKID;

	private final String fileListURL;
	private final String retFilePath;
	private final int dType;
	private ProgressBar progressBar;
	private TextView textView;

	public DownloadDialog(Activity activity, String message, int dType) {
		super(activity);
		// Splits at the first '|', so the message must contain one; everything after it, including
		// any later '|', becomes the path.
		int split = message.indexOf('|');
		this.fileListURL = message.substring(0, split);
		this.retFilePath = message.substring(split + 1);
		this.dType = dType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download);
		progressBar = (ProgressBar) findViewById(R.id.download_progessbar);
		textView = (TextView) findViewById(R.id.textView1);
		File file = new File(retFilePath);
		// The path is split back into its parent folder and file name, which downloadFile takes
		// separately; every dialog uses the same fixed task id.
		FileDownload.downloadFile(TASK_ID, fileListURL, file.getParent(), file.getName(), 0, null, this);
	}

	private void showPercent(int percent) {
		progressBar.setProgress(percent);
		textView.setText(percent + "%");
	}

	public void onDownloadStart(int percent) {
		showPercent(percent);
	}

	public void onDownloadUpdate(int percent) {
		showPercent(percent);
	}

	public void onDownloadFinish(boolean success) {
		// A failed finish leaves the dialog showing.
		if (success) {
			MainEventHandler.NotifyDownloadEnd(retFilePath, dType);
			dismiss();
		}
	}

	public void onDownloadError(String errorMsg, int percent, int errorId) {
		textView.setText(errorMsg + " (" + errorId + ")");
	}

	public void onDownloadPause(int percent) {
	}

	public void onDownloadCheckMD5Start() {
	}

	public void onDownloadCheckMD5End(boolean result) {
	}

	public void onDownloadModelDelete(boolean isFixDownload) {
	}

	public void onDownloadWait(int percent) {
	}

	public void onDownloadSpeed(float kbSpeed) {
	}
}

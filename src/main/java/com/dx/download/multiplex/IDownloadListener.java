package com.dx.download.multiplex;

/**
 * A download's callbacks; the int that start, update, error, pause and wait carry is its percent.
 */
public interface IDownloadListener {
	public void onDownloadStart(int percent);
	public void onDownloadUpdate(int percent);
	public void onDownloadFinish(boolean success);
	public void onDownloadError(String errorMsg, int percent, int errorId);
	public void onDownloadPause(int percent);
	
	public void onDownloadCheckMD5Start();
	public void onDownloadCheckMD5End(boolean result);
	public void onDownloadModelDelete(boolean isFixDownload);
	public void onDownloadWait(int percent);
	public void onDownloadSpeed(float kbSpeed);
}

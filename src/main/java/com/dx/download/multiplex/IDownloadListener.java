package com.dx.download.multiplex;

/**
 * Callbacks keyed by task id; onDownloadFinish and the MD5 and wait callbacks carry none.
 */
public interface IDownloadListener {
	public void onDownloadStart(int taskId);
	public void onDownloadUpdate(int taskId);
	public void onDownloadFinish(boolean success);
	public void onDownloadError(String gameName, int taskId, int errorId);
	public void onDownloadPause(int taskId);
	
	public void onDownloadCheckMD5Start();
	public void onDownloadCheckMD5End(boolean result);
	public void onDownloadModelDelete(boolean isFixDownload);
	public void onDownloadWait(int nWaitingCount);
	public void onDownloadSpeed(float kbSpeed);
}

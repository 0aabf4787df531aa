/*
 * Static entry point to the download subsystem. Every method forwards to one shared
 * DownloadManager, so all callers see the same task queue and persistent store. Tasks are
 * addressed by an integer id, and downloadFile always queues at PRIORITY_NORMAL. notifyStart loads
 * the saved tasks into the queue; notifyFinish pauses and saves every task, then closes the store,
 * which later calls open again.
 */
package com.dx.download;

import com.dx.download.multiplex.DownloadManager;
import com.dx.download.multiplex.IDownloadListener;

public class FileDownload {

	private static final String TAG = FileDownload.class.getName();
	
    public static final byte PRIORITY_HIGHT = 3;
    public static final byte PRIORITY_NORMAL = 2;
    public static final byte PRIORITY_LOW = 1;
	
	public static final int DOWNLOAD_START = 1;
	public static final int DOWNLOAD_SUCCESS = 2;
	public static final int DOWNLOAD_REDIRECT = 3;
	public static final int DOWNLOAD_PAUSE = 4;

	public static final int DOWNLOAD_UNKNOW_ERROR = -1;
	public static final int DOWNLOAD_HEAP_SIZE_ERROR = -2;
	public static final int DOWNLOAD_CONNECT_ERROR = -3;
	public static final int DOWNLOAD_INCOMPLETE = -4;
	public static final int DOWNLOAD_RETRY = -5;
	public static final int DOWNLOAD_SIZE_ERROR = -6;
	public static final int DOWNLOAD_IO_ERROR = -7;
	public static final int DOWNLOAD_CREATE_FILE_ERROR = -8;
	public static final int DOWNLOAD_CREATE_STREAM_ERROR = -9;
	public static final int DOWNLOAD_END_SIZE_ERROR = -10;

	public static final int MSG_CHECK_QUEEN = 1;
	public static final int MSG_RETRY = 2;

	public static final int GAMETYPE_FLASH_DOWNLOAD_TASKID = 1;
	public static final int ADTYPE_SPLASH_TASKID = 2;
	public static final int ADTYPE_SKIN_TASKID_PRE = 3;

	/**
	 * Created when the class is initialized, so the first use of FileDownload builds the manager
	 * and opens its store.
	 */
	static public DownloadManager manager = new DownloadManager();

	public FileDownload() {

	}
	
	/**
	 * If a task with this id has a different non-null URL, its file and record are dropped and a
	 * new task is made. Otherwise the existing task gets this listener and is started again.
	 */
	public static void downloadFile(int id, String url, String savePath, String fileName, long fileSize, String fileMD5, IDownloadListener downloadListener) {
		 manager.addDownloadTask(id, url, savePath, fileName, fileSize, fileMD5, PRIORITY_NORMAL, downloadListener);
	}
	
	public static boolean requestDownloadGameState(int id, final IDownloadListener downloadListener) {
	
		 return manager.requestDownloadState(id, downloadListener);
	}
	
	public static boolean stopDownloadGameFile(int id) {
		
		return manager.stopDownload(id);
	}
	
	public static void deleteDownloadGameFile(int id,  final IDownloadListener callback) {
		
		manager.deleteDownloadFile(id, callback);
	}
	
	public static void nextDownloadGameAction(int id) {
		manager.downloadingNextAction(id);
	}

	/**
	 * True only when a task with this id is queued and its initial URL equals url.
	 */
	public static boolean isDownloadGameTaskExist(int id, String url, long fileSize){
		 return manager.isDownloadModelExist(id, url);
	}
	
	public static boolean isDownloadGamePause(int id) {
		return manager.isDownloadPause(id);
	}

	public static void notifyStart() {
		manager.initAllTasks();
	}

	public static void notifyFinish() {
		manager.notifyFinish();
	}

	public static boolean hasEnoughStorage(int apkSize){
		 return manager.hasEnoughStorage(apkSize);
	}

	public static void pauseAndResume() {
		manager.pauseAndResume();
	}
}

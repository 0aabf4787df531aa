/*
 * Keeps the queue of download tasks, mirrors it in a persistent store and drives each task's state
 * changes. Public requests look up a DownloadModel by id in downloadQueue and call its transitions
 * (toStart, toPause, toNext, toDelete). When a task ends, procFinished checks it, removes it on
 * success and starts the first waiting task. initAllTasks fills the queue once from the store;
 * notifyFinish closes the store and getProvider reopens it on demand, while pauseAndResume uses a
 * Handler message to resume active tasks half a second later.
 */
package com.dx.download.multiplex;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.dx.xtol.XTOL;

import java.util.Iterator;
import java.util.Vector;

public class DownloadManager implements Handler.Callback {

	private boolean initialized = false;
	private static final String TAG = DownloadManager.class.getName();
	public static final int MAX_DOWNLOAD_TASK = 3;
	/**
	 * Worker slots handed out by getEmptyAndCreateTask and cleared by releaseDownloadTask; the
	 * length is MAX_DOWNLOAD_TASK - 1, that is two.
	 */
	private FileDownloadTask[] downloadTask = new FileDownloadTask[MAX_DOWNLOAD_TASK - 1];
	private Vector<DownloadModel> downloadQueue;
	private DownloadModelProvider provider = null;

	final int RESTART = 1;

	Handler handler;

	/**
	 * 下载任务未完成
	 */
	static final int DOWNLOAD_TASK_CREATE = 1;

	/**
	 * 任务暂停
	 */
	static final int DOWNLOAD_TASK_PAUSE = 2;

	static final int DOWNLOAD_TASK_ERROR = 3;

	static final int DOWNLOAD_TASK_CLOSE = 4;
	
	static final int DOWNLOAD_TASK_DELETE = 5;

	static final int DOWNLOAD_TASK_FINISH = 6;

	

	public DownloadManager() {
		provider = new DownloadModelProvider(XTOL.getActivity(), "download",
				null, 1);
		downloadQueue = new Vector<DownloadModel>(0);
	}

	/**
	 * Returns the first non-null, non-error model in queue order that reports isRun, or null.
	 */
	public synchronized DownloadModel getRunningTask(int except_id) {
		for (DownloadModel model : downloadQueue) {
			if (model == null || model.isError()) {
				continue;
			}
			if (model.isRun()) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Loads stored models only on the first call; later calls, including those made through
	 * getAllTasks, leave the queue as it is.
	 */
	public void initAllTasks() {
		if (!initialized) {
			initialized = true;
			Vector<DownloadModel> models = provider.selectAll();
			if (models != null) {
				downloadQueue.addAll(models);
				models.clear();
			}
		}
	}

	/**
	 * Picks the first waiting model in queue order, so tasks added earlier resume first after
	 * procFinished.
	 */
	public synchronized DownloadModel getNextRunningTasks() {
		for (DownloadModel model : downloadQueue) {
			if (model == null) {
				continue;
			}
			if (model.isWait()) {
				return model;
			}
		}
		return null;
	}

	public void deleteDownloadModel(DownloadModel model) {
		if (model == null) {
			return;
		}
		// The store record is deleted only when a model with the same id was found in the queue.
		if (delete(downloadQueue, model)) {
			getProvider().delete(model);
		}
	}

	private boolean delete(Vector<DownloadModel> models, DownloadModel model) {
		for (DownloadModel m : models) {
			if (m.getId() == model.getId()) {
				// The removal inside the for-each is followed at once by return, so the iterator
				// is never advanced after the change.
				models.remove(m);
				return true;
			}
		}
		return false;
	}

	protected boolean isModelInDownloadQueue(DownloadModel model) {
		return downloadQueue.contains(model);
	}

	public DownloadModelProvider getProvider() {
		// notifyFinish closed the store; a later call opens it again.
		if (provider == null) {
			provider = new DownloadModelProvider(XTOL.getActivity(), "download",
					null, 1);
		}
		return provider;
	}

	public Vector<DownloadModel> getAllTasks() {
		initAllTasks();
		return downloadQueue;
	}

	public void addDownloadTask(int id, String downloadUrl, String savePath,
			String fileName, long fileSize,String fileMD5, byte priority,
			IDownloadListener callback) {
		// Null here means either that no task has this id, or that the queued task had a different
		// URL and was just discarded along with its file.
		DownloadModel model = getDownloadModel(id, downloadUrl, fileSize);
		if (model == null) {
			model = new DownloadModel(id, downloadUrl, savePath, fileName,
					fileSize, priority, this);
			model.setDownloadListener(callback);
			model.setCfgFileMD5(fileMD5);
			addDownloadModel(model);
			model.toStart();
		} else {
			model.setDownloadListener(callback);
			model.toStart();
		}
	}

	private void addDownloadModel(DownloadModel model) {
		boolean needAdd = false;
		// A queued model with the same id and the same (or a null) URL is kept, and the new model
		// is not added again.
		DownloadModel m = searchDownloadModel(downloadQueue, model);
		if (m == null) {
			needAdd = true;
		} else {
			if (needRedownload(m, model)) {
				deleteDownloadModel(m);
				needAdd = true;
			}
		}
		if (needAdd) {
			synchronized (this) {
				downloadQueue.add(model);
				getProvider().insert(model);
			}
		}
	}

	protected FileDownloadTask getEmptyAndCreateTask(DownloadModel model) {
		for (int i = 0; i < downloadTask.length; i++) {
			if (downloadTask[i] == null) {
				downloadTask[i] = new FileDownloadTask(model);
				return downloadTask[i];
			}
		}
		return null;
	}

	protected void releaseDownloadTask(FileDownloadTask task) {
		for (int i = 0; i < downloadTask.length; i++) {
			if (downloadTask[i] == task) {
				downloadTask[i] = null;
			}
		}

	}

	public boolean requestDownloadState(long id,
			final IDownloadListener callback) {
		boolean isRun = false;
		if (callback == null) {
			return isRun;
		}
		DownloadModel model = searchDownloadModel(downloadQueue, id);
		if (model != null) {
			if (model.getDownloadListener() == null
					|| model.getDownloadListener() != callback) {
				model.setDownloadListener(callback);
			}
			// report the model's current state to the listener
			switch (model.getState()) {
			// STATE_INIT is reported like a pause, so a task that has not yet run shows as paused
			// at its current percent.
			case DownloadModel.STATE_INIT:
			case DownloadModel.STATE_PAUSE:
				callback.onDownloadPause(model.getDownloadPercent());
				isRun = true;
				break;
			case DownloadModel.STATE_RUN:
				callback.onDownloadUpdate(model.getDownloadPercent());
				isRun = true;
				break;
			case DownloadModel.STATE_WAIT:
				callback.onDownloadWait(model.getDownloadPercent());
				isRun = true;
				break;
			case DownloadModel.STATE_ERORR:
				callback.onDownloadError(model.getErrorMsg(), model.getDownloadPercent(),0);
				isRun = true;
				break;
			default:
				break;
			}
		}
		// Stays false when callback is null, the id is unknown or the state matches none of the
		// listed cases.
		return isRun;
	}

	public void downloadingNextAction(long id) {
		DownloadModel model = searchDownloadModel(downloadQueue, id);
		if (model != null) {
			model.toNext();
		}
	}

	public boolean isDownloadModelExist(long id, String url) {
		DownloadModel model = searchDownloadModel(downloadQueue, id);
		if (model == null) {
			return false;
		}
		return model.getInitDownloadUrl().equals(url);
	}
	
	
	public boolean isDownloadPause(long id) {
		DownloadModel model = searchDownloadModel(downloadQueue, id);
		if (model != null) {
			return model.isPaused();
		}
		return false;
	}

	public boolean stopDownload(long id) {
		DownloadModel model = searchDownloadModel(downloadQueue, id);
		if (model != null) {
			model.toPause();
			return true;
		} else {
			return false;
		}
	}

	public void deleteDownloadFile(long id, IDownloadListener callback) {

		DownloadModel model = searchDownloadModel(downloadQueue, id);
		// The model is paused, told to delete, then removed from the queue and the store; callback
		// is used only when no task has this id.
		if (model != null) {
			model.toPause();
			model.toDelete();
			deleteDownloadModel(model);
		} else {
			callback.onDownloadModelDelete(false);
		}
	}
	
	/**
	 * True only when both the stored URL and url are non-null and differ; any null keeps the
	 * existing task.
	 */
	private boolean needRedownload(DownloadModel model, String url) {
		if (model == null) {
			return false;
		} else {
			if (url == null) {
				return false;
			} else {
				if (model.getInitDownloadUrl() == null) {
					return false;
				} else {
					if (model.getInitDownloadUrl().equals(url) == false) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		}

	}

	public DownloadModel getDownloadModel(long model_id, String url,
			long defaultSize) {

		DownloadModel model = searchDownloadModel(downloadQueue, model_id);
		if (model != null) {
			if (needRedownload(model, url)) {
				model.deleteFile();
				deleteDownloadModel(model);
				return null;
			}
		}
		return model;
	}

	/**
	 * checkSize decides success. A successful model leaves the queue and the store before
	 * processWhenOk runs, while a failed one stays queued. Either way, the first waiting task is
	 * then started.
	 */
	public synchronized void procFinished(DownloadModel model) {
		boolean isOk = model.checkSize();
		if (isOk) {
			deleteDownloadModel(model);
		}
		model.processWhenOk(isOk);
		DownloadModel nextModel = getNextRunningTasks();
		if (nextModel != null) {
			nextModel.toStart();
		}
	}

	public void notifyDownloadTaskStart() {
		for (DownloadModel model : downloadQueue) {
			if (model.getState() == DownloadModel.STATE_QUEUE) {

				model.toStart();

			}
		}

	}

	private boolean needRedownload(DownloadModel oldModel,
			DownloadModel newModel) {
		if (oldModel == null || newModel == null) {
			return false;
		} else {
			if (oldModel.getInitDownloadUrl() == null
					|| newModel.getInitDownloadUrl() == null) {
				return false;
			} else {
				if (oldModel.getInitDownloadUrl().equals(
						newModel.getInitDownloadUrl()) == false) {
					return true;
				}
				else {
					return false;
				}
			}
		}

	}

	private DownloadModel searchDownloadModel(Vector<DownloadModel> models,
			DownloadModel model) {
		DownloadModel m = null;
		Iterator<DownloadModel> ite = models.iterator();
		while (ite.hasNext()) {
			m = ite.next();
			if (m.getId() == model.getId()) {
				return m;
			}
		}
		return null;
	}

	private synchronized DownloadModel searchDownloadModel(
			Vector<DownloadModel> models, long id) {
		DownloadModel m = null;
		Iterator<DownloadModel> ite = models.iterator();
		while (ite.hasNext()) {
			m = ite.next();
			if (m.getId() == id) {
				return m;
			}
		}
		return null;
	}

	public void toNext(DownloadModel model) {
		if (model != null) {
			synchronized (this) {
				model.toNext();
			}
		}
	}

	void notifyStart() {
		initAllTasks();
	}
	
	/**
	 * Adds the remaining size of every queued task, a 1 MiB margin and the new file size, then
	 * compares the total with free external storage. Example: fileSize 10,485,760 with 5,242,880
	 * left in the queue needs 16,777,216 bytes free.
	 */
	public boolean hasEnoughStorage(long fileSize) {
		long queSize = 0;
		for (DownloadModel m : getAllTasks()) {
			if (m == null) {
				continue;
			}
			queSize += m.getLeftSize();
		}
		queSize += 1024 * 1024;
		if (hasEnoughSDStorage(fileSize + queSize)) {
			return true;
		}
		return false;

	}
	
	public boolean hasEnoughSDStorage(long size) {
		long sdSize = getSDCardAvailableCount();

		if (sdSize < size) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Free bytes on external storage, computed as available blocks times block size; for example,
	 * 1,000 blocks of 4,096 bytes give 4,096,000.
	 */
	public static long getSDCardAvailableCount() {
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long availableBlocks = statfs.getAvailableBlocks();
		long blockSize = statfs.getBlockSize();
		return availableBlocks * blockSize;
	}

	/**
	 * Each model is paused with toPause(false) and saved before the store is closed, so its latest
	 * state is written while the store is still open.
	 */
	public void notifyFinish() {
		for (DownloadModel model : downloadQueue) {
			if (model != null) {
				model.toPause(false);
				model.updateProvider();
			}
		}

		// After closing, provider is null until getProvider opens the store again.
		if (provider != null) {
			provider.close();
			provider = null;
		}
	}


	/**
	 * The resume list is built in the same loop, before each toPause, so it holds the models that
	 * were waiting or running beforehand. The RESTART message carries that list, and handleMessage
	 * calls toNext on each one after 500 ms.
	 */
	public void pauseAndResume() {
		final Vector<DownloadModel> runModels = new Vector<DownloadModel>();
		for (DownloadModel model : downloadQueue) {
			if (model == null)
				continue;
			if (model.isWait() || model.isRun()) {
				runModels.add(model);
			}
			model.toPause(false);
			model.updateProvider();
		}
		if (runModels.size() > 0) {
			// Created lazily on the calling thread, which must have a Looper; this manager acts as
			// its callback.
			if (handler == null) {
				handler = new Handler(this);
			}
			Message msg = handler.obtainMessage(RESTART, runModels);
			handler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Subtracts the low four bits of type, shifted into the top four bits, from id. Example: type
	 * 2 and id 0x2000000000000005 give 5.
	 */
	protected long extractId(long id, byte type) {
		long s = (long) type << 60;
		id -= s & 0xf000000000000000L;
		return id;
	}

	/**
	 * Handles only RESTART, whose obj is the vector posted by pauseAndResume; other message codes
	 * return false so they count as unhandled.
	 */
	public boolean handleMessage(Message message) {
		boolean result = true;
		switch (message.what) {
		case RESTART:
			Vector<DownloadModel> models = (Vector<DownloadModel>) (message.obj);
			if (models != null && models.size() > 0) {
				for (DownloadModel model : models) {
					if (model == null)
						continue;
					model.toNext();
				}
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

}

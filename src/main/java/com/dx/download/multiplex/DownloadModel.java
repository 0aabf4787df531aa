/*
 * Tracks one download entry: its URL, target file, size, priority, percent and a byte state, plus
 * the manager it borrows a FileDownloadTask from. The constructor matches the stored percent
 * against any partial file on disk and starts the entry in PAUSE or INIT. Start, pause and toggle
 * calls move the state, take a task from the DownloadManager and hand it back through
 * finishDownloadTask, persisting through the manager's provider. Start-size, size-error, delete
 * and finish events go through a main-looper Handler, so those listener callbacks run on the main
 * thread. The partial file is "<savePath>/<fileName>_tmp" and is renamed to the final name only
 * when processWhenOk gets true.
 */
package com.dx.download.multiplex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dx.download.FileDownload;
import com.dx.util.Logger;

import java.io.File;

/**
 * Two instances count as equal whenever their ids match, so collections keyed on equals or
 * hashCode treat same-id models as one entry.
 */
public class DownloadModel {
    private final static String TAG = DownloadModel.class.getName();

    /**
     * No predicate checks STATE_QUEUE, and getStateString logs it with no state name.
     */
    public final static byte STATE_INIT = 0;// 初始状态
    public final static byte STATE_RUN = 2;// 运行状态
    public final static byte STATE_PAUSE = 3;// 暂停状态
    public final static byte STATE_WAIT = 4;// 等待状态
    public final static byte STATE_ERORR = 5;// 错误状态
    public final static byte STATE_QUEUE = 6;// 队列中
    /**
     * Read only in the constructor, so changing it affects models built afterwards, not existing
     * ones.
     */
    public static String fileExtSuffixName = "_tmp";

    private int model_ID;
    protected String gameName;
    private String initDownloadUrl;
    private String redirectDownloadUrl;
    private long modelSize;
    private String savePath;
    private String mFileName;
    private byte modelPriority;
    /**
     * volatile so a state written on one thread, for example by the main-thread handler, is seen
     * by callers on other threads.
     */
    private volatile byte modelState;
    private long readBytes = 0;
    private int downloadPercent = 0;
    private String errorMsg;

    private final int MAX_CONNECT_TIME = 16;
    private int reTryConnectTimes;
    private DownloadManager downloadManager;

    private File fileTemp;
    private File fileSave;

    private IDownloadListener downloadListener;
    private FileDownloadTask downloadTask;
    private String strCfgFileMD5;

    /**
     * Passes percent 0, so an existing partial file whose size maps to a nonzero percent is
     * deleted and the entry starts from INIT.
     */
    public DownloadModel(int id, String downUrl, String savePath, String fileName, long size, byte priority, DownloadManager downManager) {
        this(id, downUrl, savePath, fileName, size, priority, 0, downManager);
    }

    public DownloadModel(int id, String downUrl, String savePath, String fileName, long size, byte priority, int downPercent, DownloadManager downManager) {
        this.model_ID = id;
        this.initDownloadUrl = downUrl;
        this.redirectDownloadUrl = "";
        this.savePath = savePath;
        this.mFileName = fileName;
        this.modelSize = size;
        this.modelPriority = priority;
        this.downloadPercent = downPercent;
        this.downloadManager = downManager;

        // The partial file's name is the final file's absolute path plus the suffix, for example
        // "/sd/a.apk" becomes "/sd/a.apk_tmp".
        fileSave = new File(savePath + File.separator + fileName);
        fileTemp = new File(fileSave.getAbsolutePath() + fileExtSuffixName);
        if (fileTemp.exists()) {
            // Skipped when the size is unknown (zero or less), which also avoids dividing by zero.
            if (modelSize > 0) {
                // The long multiply comes before the integer division, so for size 1000 and a
                // 250-byte file this gives 25, rounded down.
                int prePercent = (int) (fileTemp.length() * 100 / modelSize);
                if (prePercent != downloadPercent) {
                    // For example, a stored 20 with 25 on disk adopts 25, while a stored 0 with 25
                    // on disk removes the file.
                    if (downloadPercent == 0) {//进度为0但临时文件存在，删除后重新下载
                        Logger.error(TAG, "[DownloadModel] downloadPercent 0 fileTemp change, need to delete");
                        fileTemp.delete();
                    } else {
                        Logger.warn(TAG, "[DownloadModel] downloadPercent not downloadPercent:" + downloadPercent + " file percent : " + prePercent);
                        downloadPercent = prePercent;
                    }
                }
            }
        }

        // Checked again because the branch above may have deleted the file; if a partial file is
        // left, its length becomes readBytes and the entry resumes as PAUSE.
        if (fileTemp.exists()) {
            setReadBytes(fileTemp.length());
            setState(STATE_PAUSE);
        } else {
            setState(STATE_INIT);
        }
        Logger.debug(TAG, "DownloadModel [Create] id=" + id + ",downUrl=" + downUrl + ",fileSave=" + fileSave.getAbsolutePath() + ", size=" + getSize() + ",readBytes=" + readBytes + ", state=" + getState());
    }

    /**
     * Bound to the main looper, so every case runs on the main thread. msg.obj must be a Long for
     * MSG_START_DOWNLOAD and a Boolean for MSG_FINISH_DOWNLOAD, or the cast throws
     * ClassCastException.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_DOWNLOAD:
                    // The size reported for the start is saved and persisted before the state
                    // turns RUN and the task runs.
                    setSize((Long) msg.obj);
                    downloadManager.getProvider().update(DownloadModel.this);
                    setState(DownloadModel.STATE_RUN);
                    startDownloadFile();
                    break;
                case MSG_GET_DOWNLOAD_SIZE_ERROR:
                    // toPause() releases the task and also starts the manager's next model. ERROR
                    // is set afterwards because toPause would turn a RUN state into PAUSE.
                    synchronized (downloadManager) {
                        toPause();
                    }
                    setState(DownloadModel.STATE_ERORR);
                    setErrorMsg("");
                    doDownloadError(FileDownload.DOWNLOAD_SIZE_ERROR);
                    break;
                // Both files are removed before the listener is told, so it sees the files already
                // gone.
                case MSG_DELETE_FILE:
                    deleteFile();
                    doDownloadModelDelete();
                    break;
                case MSG_FINISH_DOWNLOAD:
                    doDownloadFinish((Boolean) msg.obj);
                    break;

                default:
                    break;
            }
        }
    };

    protected void setDownloadListener(IDownloadListener listener) {
        this.downloadListener = listener;
    }

    protected IDownloadListener getDownloadListener() {
        return downloadListener;
    }

    protected void setCfgFileMD5(String strFileMD5) {
        strCfgFileMD5 = strFileMD5;
    }

    protected String getCfgFileMD5() {
        return strCfgFileMD5;
    }

    protected void setDownloadTask(FileDownloadTask fileTask) {
        downloadTask = fileTask;
    }

    /**
     * True only when a task is attached and not cancelled.
     */
    private boolean canStartDownload() {
        return (downloadTask != null) && !downloadTask.isCancelled();
    }

    /**
     * Borrows a task from the manager if none is attached. A null or cancelled task puts the entry
     * in WAIT instead of RUN, and an entry that is already running is left unchanged.
     */
    public void toStart() {
        if (downloadTask == null) {
            downloadTask = downloadManager.getEmptyAndCreateTask(this);
        }
        boolean canStart = canStartDownload();
        Logger.info(TAG, "DownloadModel [toStart] game :" + getGameName() + ", canStart=" + canStart);
        if (!isRun()) {
            if (canStart) {
                setState(STATE_RUN);
                startDownloadFile();
                // The listener hears about the start only after the task has been executed.
                doDownloadStart();
            } else {
                setState(STATE_WAIT);
                doDownloadWait();
            }
        }
    }

    protected boolean isInDownloadQueue() {
        return downloadManager.isModelInDownloadQueue(this);
    }

    /**
     * Does nothing when no task is attached, leaving the state as it was.
     */
    private void startDownloadFile() {
        if (downloadTask != null) {
            setState(DownloadModel.STATE_RUN);
            downloadTask.execute();
        }
    }

    /**
     * Hands the task back to the manager and drops this model's reference; pause and finish both
     * go through here.
     */
    protected void finishDownloadTask() {
        downloadManager.releaseDownloadTask(downloadTask);
        downloadTask = null;
    }

    /**
     * With a task attached, cancelling goes through the task's onCancelled; without one, the pause
     * is reported directly. The entry is persisted, and only WAIT or RUN become PAUSE, so INIT and
     * ERROR survive. When nextFlag is true, the manager's next model is started.
     */
    protected void toPause(boolean nextFlag) {
        Logger.debug(TAG, "DownloadModel [toPause] game : " + getGameName());
        if (downloadTask != null) {
            downloadTask.onCancelled();
        } else {
            doDownloadPause();
        }

        finishDownloadTask();
        updateProvider();
        if (isWait() || isRun()) {
            setState(STATE_PAUSE);
        }
        if (nextFlag == true) {
            DownloadModel nextModel = downloadManager.getNextRunningTasks();
            if (nextModel != null) {
                nextModel.toStart();
            }
        }
    }

    /**
     * 直接进入暂停状态
     */
    public void toPause() {
        toPause(true);
    }

    /**
     * 如果下载状态在等待或者正在下载就自动变成暂停；如果是暂停、错误或者是初始状态，就开始下载或进入等待；
     */
    public void toNext() {
        Logger.debug(TAG, "DownloadModel [toNext] game : " + getGameName() + " modelState:" + modelState);
        // An entry in STATE_QUEUE matches neither branch, so toggling it does nothing.
        if (isInit() || isPaused() || isError()) {
            toStart();
        } else if (isWait() || isRun()) {
            toPause();
        }
    }

    /**
     * Deletes the partial file and the final file, each only if it exists; File.delete results are
     * ignored.
     */
    protected void deleteFile() {
        if (fileTemp != null) {
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
        }

        if (fileSave != null) {
            if (fileSave.exists()) {
                fileSave.delete();
            }
        }
    }

    /**
     * Posted to the handler, so the deletion and the onDownloadModelDelete callback happen later
     * on the main thread.
     */
    public void toDelete() {
        handler.sendEmptyMessage(MSG_DELETE_FILE);
    }

    void doDownloadStart() {
        if (downloadListener != null) {
            downloadListener.onDownloadStart(downloadPercent);
        }
    }

    void doDownloadPause() {
        Logger.debug(TAG, "DownloadModel Notify to Pause game : " + getGameName());
        if (downloadListener != null) {
            downloadListener.onDownloadPause(downloadPercent);
        }
    }

    void doDownloadWait() {
        if (downloadListener != null) {
            downloadListener.onDownloadWait(downloadPercent);
        }
    }

    protected void doDownloadUpdate() {
        if (downloadListener != null) {
            downloadListener.onDownloadUpdate(downloadPercent);
        }
    }

    void doDownloadSpeed() {

    }

    /**
     * errorMsg may be null or empty here, for example after reloadState or the size-error path.
     */
    void doDownloadError(int errCode) {
        Logger.error(TAG, "DownloadModel [onDownloadError] id = " + model_ID + "errorMsg : " + errorMsg);
        if (downloadListener != null) {
            downloadListener.onDownloadError(errorMsg, downloadPercent, errCode);
        }
    }

    void doDownloadFinish(boolean downFlag) {
        if (downloadListener != null) {
            downloadListener.onDownloadFinish(downFlag);
        }
    }

    void doDownloadModelDelete() {
        Logger.debug(TAG, "DownloadModel Notify to Delete game : " + getGameName());
        if (downloadListener != null) {
            downloadListener.onDownloadModelDelete(true);
        }
    }

    void doDownloadCheckMd5Start() {
        if (downloadListener != null) {
            downloadListener.onDownloadCheckMD5Start();
        }
    }

    void doDownloadCheckMd5End(boolean bResult) {
        if (downloadListener != null) {
            downloadListener.onDownloadCheckMD5End(bResult);
        }
    }

    public boolean isInit() {
        return modelState == STATE_INIT;
    }

    public boolean isPaused() {
        return modelState == STATE_PAUSE;
    }

    public boolean isWait() {
        return modelState == STATE_WAIT;
    }

    public boolean isRun() {
        return modelState == STATE_RUN;
    }

    public boolean isError() {
        return modelState == STATE_ERORR;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    public byte getState() {
        return modelState;
    }

    /**
     * A value with no matching case, such as STATE_QUEUE, returns only the id prefix.
     */
    private String getStateString(int state) {
        String msg = "DownloadModel id : " + model_ID + " state : ";

        switch (state) {
            case STATE_PAUSE:
                msg = msg + "PAUSE";
                break;

            case STATE_RUN:
                msg = msg + "RUN";
                break;

            case STATE_WAIT:
                msg = msg + "WAIT";
                break;

            case STATE_INIT:
                msg = msg + "INIT";
                break;

            case STATE_ERORR:
                msg = msg + "ERORR";
                break;

            default:
                break;
        }

        return msg;
    }

    /**
     * Any byte is accepted; no transition is checked, and the write happens after the log line.
     */
    public void setState(final byte state) {
        Logger.debug(TAG, getStateString(state) + "--[Set]--");
        modelState = state;
    }

    protected void setDownloadPercent(int percent) {
        downloadPercent = percent;
    }

    public int getDownloadPercent() {
        return this.downloadPercent;
    }

    public byte getPriority() {
        return modelPriority;
    }

    public void setPriority(byte pri) {
        modelPriority = pri;
    }

    public int getId() {
        return model_ID;
    }

    public String getInitDownloadUrl() {
        return initDownloadUrl;
    }

    protected String getRedirectUrl() {
        return redirectDownloadUrl;
    }

    protected void setRedirectUrl(String newUrl) {
        redirectDownloadUrl = newUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setSavePath(String path) {
        savePath = path;
    }

    public long getSize() {
        return modelSize;
    }

    public void setSize(long size) {
        modelSize = size;
    }

    public File getFileSave() {
        return fileSave;
    }

    public File getFileTemp() {
        return fileTemp;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other instanceof DownloadModel) {
            return model_ID == ((DownloadModel) other).getId();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return model_ID;
    }

    /**
     * Clears the retry count and the redirect URL together so no earlier attempt's values remain.
     */
    private void reSetDownloadParam() {
        reTryConnectTimes = 0;
        redirectDownloadUrl = "";
    }

    /**
     * Creates missing parent folders and an empty file. It returns false only when an exception is
     * thrown; the results of mkdirs and createNewFile are not checked.
     */
    private boolean createTempFile() {
        boolean isSuccess = false;
        Logger.debug(TAG, "[createTempFile]");
        try {
            File f = getFileTemp();
            if (f.getParent() != null) {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
            }

            if (!f.exists()) {
                Logger.debug(TAG, "[createTempFileAndConfig] f=" + f.getAbsolutePath());
                f.createNewFile();
            }

            isSuccess = true;
        } catch (Exception e) {
            Logger.error(TAG, "[creatTempFileAndConfig]", e);
        }
        return isSuccess;
    }

    /**
     * Adds to the running count with no bound against modelSize.
     */
    public void growReadBytes(long step) {
        readBytes = readBytes + step;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    /**
     * On success, any old final file is removed before the partial file is renamed onto that name.
     * On failure, the entry goes to ERROR and is reported, then both files are queued for
     * deletion. In both cases the task is released and the finish is posted.
     */
    public void processWhenOk(boolean isOK) {
        if (isOK) {
            if (fileSave.exists()) {
                fileSave.delete();
            }

            if (fileTemp != null) {
                if (fileTemp.exists()) {
                    fileTemp.renameTo(fileSave);
                }
            }
        } else {
            processCheckError();
        }

        if (!isOK) {
            toDelete();
        }
        finishDownloadTask();
        Message msg = Message.obtain();
        msg.what = MSG_FINISH_DOWNLOAD;
        msg.obj = isOK;
        // The 500 ms delay means that on failure the delete message, sent with no delay, is
        // handled before the finish callback.
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Resets only counters and the error text; the state and the files on disk are left as they
     * are.
     */
    public void reloadState() {
        Logger.debug(TAG, "DownloadModel [reloadState] ~~");
        errorMsg = null;
        readBytes = 0;
        downloadPercent = 0;

        reSetDownloadParam();
    }

    public void processCheckError() {
        Logger.debug(TAG, "DownloadModel procFinished download file MD5 error!");
        setState(STATE_ERORR);

        // Must come before setErrorMsg, since reloadState clears errorMsg to null.
        reloadState();
        setErrorMsg("下载错误!");
        doDownloadError(FileDownload.DOWNLOAD_END_SIZE_ERROR);
    }

    /**
     * Gives 0 when the size is unknown; for size 1000 with 250 read, it returns 750. It goes
     * negative if readBytes exceeds the size.
     */
    public long getLeftSize() {
        long leftSize = 0;
        if (modelSize > 0) {
            leftSize = modelSize - readBytes;
        }

        return leftSize;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    /**
     * File.length() is 0 for a missing file, so this is false when the partial file is absent
     * unless the size is 0.
     */
    public boolean checkSize() {
        File downFile = getFileTemp();
        Logger.debug(TAG, "DownloadModel [checkSize]downFile.length()=" + downFile.length() + ",size=" + modelSize);
        return downFile.length() == modelSize;
    }

    public void updateProvider() {
        downloadManager.getProvider().update(this);
    }

    /**
     * Codes handled by the handler's handleMessage switch.
     */
    private final static int MSG_START_DOWNLOAD = 1;// 开始下载
    private final static int MSG_GET_DOWNLOAD_SIZE_ERROR = 2;// 获取不到下载大小
    private final static int MSG_DELETE_FILE = 3;// 删除文件消息
    private final static int MSG_FINISH_DOWNLOAD = 4;// 结束下载
}

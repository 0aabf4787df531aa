/*
 * Downloads one file for a DownloadModel on a background thread, resuming from the temp file's
 * current length with an HTTP Range request. doInBackground repeats downloadFile while the state
 * is DOWNLOAD_RETRY; each attempt opens a client, lets handleHttpResponse read the total size or
 * follow a redirect, and copies the body into the temp file through ProgressRandomAccessFile,
 * whose writes feed onProgressUpdate. fileTotalSize, downloadStateCode, tryTimes and redirectTimes
 * live across attempts, and the main-thread callbacks read them. onPostExecute turns the final
 * state into error, finish or pause calls on the model.
 */
package com.dx.download.multiplex;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.dx.download.FileDownload;
import com.dx.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 处理单一文件下载
 */
public class FileDownloadTask extends AsyncTask<Void, Integer, Long> {
	
	private static final String TAG = FileDownloadTask.class.getName();
	private static final String LOG_TAG = "Marlow";
	
	private static final int BUFFER_SIZE = 4096;
	private static final byte MAX_TRY_TIMES = 3;
	private DownloadModel downloadModel;

	/**
	 * Total length parsed from the number after '/' in Content-Range; it keeps its value between
	 * attempts and is the divisor in onProgressUpdate.
	 */
	private long fileTotalSize;
	/**
	 * Temp file length when the current attempt starts; it is the Range start, the seek offset and
	 * the base of the percent.
	 */
	private long previousFileSize;
	/**
	 * Opened anew by each attempt and closed in downloadFile's finally block.
	 */
	private RandomAccessFile outputStream;
	private long downloadSize;
	/**
	 * Counts failed attempts across every downloadFile call of this task; the third failure turns
	 * a retry into DOWNLOAD_SIZE_ERROR or DOWNLOAD_INCOMPLETE.
	 */
	private byte tryTimes;
	/**
	 * Set in onCancelled; the copy loop checks it before each read, and ProgressRandomAccessFile
	 * stops publishing progress once it is set.
	 */
	private boolean interrupt = false;
	/**
	 * FileDownload's DOWNLOAD_* codes: DOWNLOAD_START running, DOWNLOAD_SUCCESS finished,
	 * DOWNLOAD_PAUSE paused, DOWNLOAD_RETRY retried by doInBackground; any other negative ends in
	 * onPostExecute's error branch.
	 */
	private int downloadStateCode;
	/**
	 * Last non-2xx status seen, reset to 0 at the start of each attempt; onPostExecute reports it
	 * in place of downloadStateCode when nonzero.
	 */
	private int HttpStateErrorCode;
	
	private String redirectDownloadUrl;
	/**
	 * Never reset, so it counts redirects across all attempts: with the limit of 16, the 16th
	 * redirect fails with DOWNLOAD_CONNECT_ERROR.
	 */
	private int redirectTimes;
	private final int MAX_REDIRECT_TIME = 16;

	public FileDownloadTask(DownloadModel model) {

		this.downloadModel = model;
		
		this.tryTimes = 0;
		this.downloadSize = 0;
	}
	
	/** 
	 * 解析 http response,取得相关信息
	 * @param httpResponse
	 * @return true if the download can proceed, otherwise false.
	 */
	private boolean handleHttpResponse(HttpResponse httpResponse)
	{
		// Only becomes true once every 2xx check below has passed; every other path returns false
		// with downloadStateCode set.
		boolean bOK = false;
		
		if (httpResponse == null) {
			downloadStateCode = FileDownload.DOWNLOAD_UNKNOW_ERROR;
			return false;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();
		
		if((statusCode > 199) && (statusCode < 300))
		{
			Logger.debug(LOG_TAG, "FileDownloadTask [handleHttpResponse] SC_OK");		
			String contentLength = null;
			Header[] contentRangeHeaders = httpResponse
					.getHeaders("Content-Range");
			// Without Content-Range the answer is the whole body, not the range asked for, which
			// leads to the retry below; fileTotalSize keeps its value from the previous attempt, or
			// 0 on the first.
			if (contentRangeHeaders != null && contentRangeHeaders.length > 0) {
				contentLength = contentRangeHeaders[0].getValue();
				try {
					// For "bytes 500-999/1000" the text after '/' is "1000", so fileTotalSize
					// becomes 1000; a total of "*" or one above Integer.MAX_VALUE throws and
					// counts as a failed try.
					fileTotalSize = Integer.parseInt(contentLength.substring(
							 contentLength.indexOf('/') + 1).trim());
				} catch (Exception e) {
					Logger.error(LOG_TAG, "DownloadModel get size error:", e);
					tryTimes++;
					if (tryTimes < MAX_TRY_TIMES)
						downloadStateCode = FileDownload.DOWNLOAD_RETRY;
					else
						downloadStateCode = FileDownload.DOWNLOAD_SIZE_ERROR;
					return false;
				}
			}

			Logger.info(LOG_TAG, "FileDownloadTask [handleHttpResponse] get fileTotalSize : " + fileTotalSize);

			// 設定game size
			if(previousFileSize == 0)
				downloadModel.setSize(fileTotalSize);
			// The size is set on the model only on a fresh start, so a mismatch can only appear
			// when resuming. For example, model size 1000 but the server now reports 1200: both
			// files are deleted, the next attempt sends bytes=0-, and it records the new size.
			if ((fileTotalSize > 0 && fileTotalSize != downloadModel.getSize()) || fileTotalSize == 0 || contentLength == null)
			{
				if(fileTotalSize > 0 && fileTotalSize != downloadModel.getSize())
				{
					downloadModel.getFileSave().delete();
					downloadModel.getFileTemp().delete();
				}
	
				// The same counter is raised by size, parse, IO and incomplete-copy failures, so
				// three failures of any mix end the retries.
				tryTimes++;
				if (tryTimes < MAX_TRY_TIMES)
					downloadStateCode = FileDownload.DOWNLOAD_RETRY;
				else
					downloadStateCode = FileDownload.DOWNLOAD_SIZE_ERROR;
				return false;
			}

			bOK = true;
		}
		else {
			HttpStateErrorCode = statusCode;
			
			switch (statusCode) {
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				Logger.debug(LOG_TAG, "FileDownloadTask [handleHttpResponse] SC_MOVED");
				
				redirectTimes++;
				if(redirectTimes < MAX_REDIRECT_TIME)
				{
					String newUrl = null;
					Header[] redirectHeaders = httpResponse
							.getHeaders("Location");
					if (redirectHeaders != null && redirectHeaders.length > 0) {
						newUrl = redirectHeaders[0].getValue();
						redirectDownloadUrl = newUrl;
						// The model carries the new URL to the next attempt, because downloadFile
						// prefers the model's redirect URL over the initial one.
						downloadModel.setRedirectUrl(redirectDownloadUrl);
						// 以新位址再試一次
						downloadStateCode = FileDownload.DOWNLOAD_RETRY;
						Logger.debug(LOG_TAG, "FileDownloadTask [handleHttpResponse] SC_MOVED URL : " + newUrl);
						// Leaves the switch with DOWNLOAD_RETRY so the loop retries at the Location
						// URL; falling through would set DOWNLOAD_CONNECT_ERROR instead.
						break;
					}
					else
						Logger.error(LOG_TAG, "FileDownloadTask [handleHttpResponse] SC_MOVED Errir no Location!");
				}
				else
					Logger.error(LOG_TAG, "FileDownloadTask [handleHttpResponse] redirectTimes rech max~~~");
				
				// fail this time.
				downloadStateCode = FileDownload.DOWNLOAD_CONNECT_ERROR;

				break;

			default:
				// DOWNLOAD_CONNECT_ERROR is not DOWNLOAD_RETRY, so any other status ends the loop
				// in doInBackground at once.
				downloadStateCode = FileDownload.DOWNLOAD_CONNECT_ERROR;
				Logger.error(LOG_TAG, "FileDownloadTask [handleHttpResponse] Unknow Error! statusCode : " + statusCode);
			}
			
			return false;
		}
		
		return bOK;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Long doInBackground(Void... obj) {
		Logger.info(LOG_TAG, "[GameFileDownLoad] doInBackground");
		try {
			// Each DOWNLOAD_RETRY starts a new request that resumes from the temp file's current
			// length; downloadSize sums bytes over all attempts.
			do {
				// downloadFile returns 0 on every failure before the copy, so only copied bytes
				// add to the sum.
				downloadSize += downloadFile(downloadModel);
				if(downloadStateCode == FileDownload.DOWNLOAD_RETRY)
					Logger.error(LOG_TAG, " FileDownloadTask Retry : " + tryTimes + " redirectTimes : " + redirectTimes);
			}while(downloadStateCode == FileDownload.DOWNLOAD_RETRY);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "FileDownloadTask doInBackground error", e);
			// An error code already set by downloadFile is kept; the generic code replaces a state
			// that is not negative.
			if(downloadStateCode > -1)
				downloadStateCode = FileDownload.DOWNLOAD_UNKNOW_ERROR;
		}
		
		Logger.info(LOG_TAG, " download end... bytesCopied : " + downloadSize);

		return downloadSize;
	}

	@Override
	protected void onProgressUpdate(Integer... length) {
		super.onProgressUpdate(length);

		// Long arithmetic before the cast: 500 bytes resumed plus 250 written this attempt of 1000
		// gives 75. fileTotalSize is at least 1 here, because downloadFile stops before writing
		// when it is below 1.
		downloadModel.setDownloadPercent((int) ((previousFileSize + length[0]) * 100 / fileTotalSize));
		downloadModel.doDownloadUpdate();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.info(LOG_TAG, "[GameFileDownLoad] onCancelled");
		interrupt = true;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		
		if(downloadModel != null)
		{
			Logger.warn(LOG_TAG, "[GameFileDownLoad] onPostExecute download size : " + result
						+ " model size : " + downloadModel.getSize()
						+ " tmpfile size : " + downloadModel.getFileTemp().length()
						+ " game : "
						+ " downloadStateCode : " + downloadStateCode);

			// Clearing the redirect makes a later run of this model start again from its initial
			// URL.
			downloadModel.setRedirectUrl(null);

			// Errors are reported only for models still queued; otherwise the switch below acts on
			// the code.
			if(downloadStateCode < 0 && downloadModel.isInDownloadQueue())
			{
				downloadModel.setState(DownloadModel.STATE_ERORR);
				downloadModel.setErrorMsg("下载错误!");
				downloadModel.finishDownloadTask();
				downloadModel.doDownloadError(HttpStateErrorCode != 0 ? HttpStateErrorCode : downloadStateCode);
			}
			else {
				// 借用status來表示其狀態
				switch (downloadStateCode) {
				case FileDownload.DOWNLOAD_SUCCESS:
					// On success the shared manager takes over the finished model.
					FileDownload.manager.procFinished(downloadModel);
					break;
				case FileDownload.DOWNLOAD_PAUSE:
					if(downloadModel.isInDownloadQueue())
						downloadModel.doDownloadPause();
					break;
				default:
					break;
				}
			}
		}
	}


	private void closeHttpConnect(AndroidHttpClient httpClient)
	{
		if(httpClient != null)
		{
			try {
				httpClient.close();
			} catch(Exception e){
				Logger.error(LOG_TAG, "[GameFileDownLoad] closeHttpConnect error : ", e);
			}
		}
	}
	
	private Long downloadFile(DownloadModel gameModel) {

		Logger.info(LOG_TAG, "[GameFileDownLoad] game : " + gameModel.getGameName()+ " start downloadFile...");
		// Each attempt starts from a running state and no HTTP error, so only this attempt's
		// outcome decides the loop.
		downloadStateCode = FileDownload.DOWNLOAD_START;
		HttpStateErrorCode = 0;
		
		File fileTmp = gameModel.getFileTemp();
		File fileReal = gameModel.getFileSave();
		
		String downloadUrl = null;
		// A redirect stored by handleHttpResponse or by an earlier attempt wins over the initial
		// URL.
		if(gameModel.getRedirectUrl() != null && gameModel.getRedirectUrl().length() > 0)
		{
			downloadUrl = gameModel.getRedirectUrl();
			Logger.warn(LOG_TAG, "[GameFileDownLoad] game : " + gameModel.getGameName() +" link RedirectUrl : " + downloadUrl);
		}
		else
		{
			downloadUrl = gameModel.getInitDownloadUrl();
			Logger.debug(LOG_TAG, "[GameFileDownLoad] game : " + gameModel.getGameName() +" org link : " + downloadUrl);
		}
		
		// With 500 bytes already in the temp file the request asks for "bytes=500-", and the
		// model's read count restarts at 500.
		previousFileSize = fileTmp.length();
		gameModel.setReadBytes(previousFileSize);
		String requestRange = "bytes=" + previousFileSize + "-";
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("DownloadTask");
		HttpGet httpget = new HttpGet(downloadUrl);
		httpget.addHeader("Range", requestRange);
		httpget.setHeader("Connection", "close");

        HttpResponse httpResponse = null;
		try {
			// A thrown request ends the loop with DOWNLOAD_CONNECT_ERROR rather than a retry, and
			// the client is closed first.
			httpResponse = httpClient.execute(httpget);
			
		} catch (Exception e) {
			Logger.error(LOG_TAG, "[GameFileDownLoad] get response Error retry : " + tryTimes + " redirectTimes : " + redirectTimes);
			closeHttpConnect(httpClient);

			downloadStateCode = FileDownload.DOWNLOAD_CONNECT_ERROR;
			return 0L;
		}
        
		if(httpResponse == null)
		{
			closeHttpConnect(httpClient);
			
			// fail this time.
			downloadStateCode = FileDownload.DOWNLOAD_CONNECT_ERROR;
			return 0L;
		}
		else if(handleHttpResponse(httpResponse) == false)
		{
			Logger.error(LOG_TAG, "[GameFileDownLoad] get response Error retry : " + tryTimes + " redirectTimes : " + redirectTimes);
			closeHttpConnect(httpClient);
			return 0L;
		}
		
		if(tryTimes > 0)
		{
			Logger.warn(LOG_TAG, "[GameFileDownLoad] try downloading current size : "
							+ previousFileSize + " fileTotalSize :" + fileTotalSize
							+ " model size : " + gameModel.getSize()
							+ "game :" + gameModel.getGameName());
		}

		if (fileReal.exists()) {
			// A saved file of the expected length counts as finished without reading the body: it
			// goes back to the temp name, so the finishing path checks and renames it as usual. Any
			// other saved file is deleted.
			if (fileReal.length() == fileTotalSize){
				Logger.warn(LOG_TAG, "[GameFileDownLoad] Output file already exists. Skipping download.");
				fileReal.renameTo(fileTmp);
				downloadStateCode = FileDownload.DOWNLOAD_SUCCESS;
				closeHttpConnect(httpClient);
				return 0L;
			}

			fileReal.delete();
		}

		// Reached when a 2xx response passed the checks but left no usable total, for instance a
		// size that parsed as zero or a negative number.
		if(fileTotalSize < 1)
		{
			Logger.error(LOG_TAG, "Erorr download get file size : " + fileTotalSize);
			downloadStateCode = FileDownload.DOWNLOAD_SIZE_ERROR;
			closeHttpConnect(httpClient);
			return 0L;
		}

		// The parent folders must exist before createNewFile and the RandomAccessFile can open the
		// temp file.
		if (null != fileTmp.getParent() && !fileTmp.getParentFile().exists()) {
			fileTmp.getParentFile().mkdirs();
			Logger.debug(LOG_TAG, "create parent folder : "	+ fileTmp.getParent());
		}

		if (!fileTmp.exists()) {
			Logger.debug(LOG_TAG, "create tmp file : " + fileTmp.getPath());
			try {
				fileTmp.createNewFile();
			} catch (Exception ex) {
				closeHttpConnect(httpClient);
				downloadStateCode = FileDownload.DOWNLOAD_CREATE_FILE_ERROR;
				return 0L;
			}
		}

		Logger.debug(LOG_TAG, "Start to write tmp file : " + fileTmp.getPath());

		try {
			// Mode "rwd" writes each block's content to storage synchronously; the subclass
			// publishes progress after each write.
			outputStream = new ProgressRandomAccessFile(fileTmp, "rwd");
		} catch (FileNotFoundException e) {
			Logger.error(LOG_TAG, "OutputStream Error", e);
			closeHttpConnect(httpClient);
			downloadStateCode = FileDownload.DOWNLOAD_CREATE_STREAM_ERROR;
			return 0L;
		}
		
		long bytesCopied = 0;
		BufferedInputStream in = null;
		
		try {
			in = new BufferedInputStream(httpResponse.getEntity()
					.getContent(), BUFFER_SIZE);

			// Writing starts at the old length, so the ranged body is appended after the bytes
			// already saved.
			outputStream.seek(previousFileSize);
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while (!interrupt && (n = in.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, n);
				bytesCopied += n;
				// The model's read count grows with each block, on top of the previousFileSize set
				// before the request.
				gameModel.growReadBytes(n);
			} 
			
		} catch (Exception e) {
			tryTimes++;
			// 發生網路讀取問題
			downloadStateCode = FileDownload.DOWNLOAD_IO_ERROR;
			Logger.error(LOG_TAG, "Network read IO Error, tryTimes = "
							+ tryTimes + " downloadStateCode : " + downloadStateCode + " tmp size : "
							+ fileTmp.length() + " total size : " + fileTotalSize
							+ " game : " + gameModel.getGameName(), e);
			// The finally block still closes the file, stream and client before this returns;
			// DOWNLOAD_IO_ERROR ends the retry loop.
			return bytesCopied;
		} finally {
			try {
				// Runs on both normal and exception exits; a failure while closing changes the
				// state to DOWNLOAD_IO_ERROR but leaves the copied count unchanged.
				outputStream.close();
				if (in != null)
					in.close();
				closeHttpConnect(httpClient);
			} catch (IOException e) {
				// 發生網路讀取問題
				downloadStateCode = FileDownload.DOWNLOAD_IO_ERROR;
				Logger.error(LOG_TAG, e.getMessage(), e);
			}
		}

		// A short or long copy that was not interrupted needs another attempt or ends as
		// DOWNLOAD_INCOMPLETE.
		if ((previousFileSize + bytesCopied) != fileTotalSize
				&& fileTotalSize != -1 && !interrupt) {
			Logger.error(LOG_TAG, "[FileDownloadTask] download size Error, "
					+ "[previousFileSize:" + previousFileSize + "], "
					+ "[bytesCopied:" + bytesCopied + "], "
					+ "[fileTotalSize:" + fileTotalSize + "]");
			// 至少多刷一點資料出來
			if(bytesCopied > 0 && downloadStateCode > 0)
			{
				downloadStateCode = FileDownload.DOWNLOAD_RETRY;
			}
			else 
			{
				tryTimes++;
				if (tryTimes < MAX_TRY_TIMES)
					downloadStateCode = FileDownload.DOWNLOAD_RETRY;
				else
					downloadStateCode = FileDownload.DOWNLOAD_INCOMPLETE;
			}
		}
		else if ((previousFileSize + bytesCopied) == fileTotalSize && fileTotalSize > 0) {
			// For example, 500 resumed plus 500 copied of a total of 1000 completes the file.
			downloadStateCode = FileDownload.DOWNLOAD_SUCCESS;
		} else if (interrupt) {
			// An interrupted copy that did not reach the total is kept as a pause, and the temp
			// file stays in place for a later resume.
			downloadStateCode = FileDownload.DOWNLOAD_PAUSE;
			Logger.warn(LOG_TAG, "Download Pause");
		}

		return bytesCopied;

	}

	/**
	 * Its counter covers only the bytes written through this instance, that is, one attempt.
	 * publishProgress hands the count to onProgressUpdate on the main thread, which adds
	 * previousFileSize.
	 */
	private final class ProgressRandomAccessFile extends RandomAccessFile {
		private int progress = 0;

		public ProgressRandomAccessFile(File file, String mode)
				throws FileNotFoundException {
			super(file, mode);
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			super.write(buffer, offset, count);
			progress += count;
			// Publish percent info
			if (interrupt)
				Logger.warn(LOG_TAG, "[GameFileDownLoad] stop to notify update progress!");
			else
				publishProgress(progress);
		}
	}

}

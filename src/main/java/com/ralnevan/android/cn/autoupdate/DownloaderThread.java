/*
 * Downloads one file over HTTP into a folder on external storage, resumes from the length of any
 * file already saved there, and then compares the file's MD5 with the expected value. The thread
 * reports to its caller only through Handler messages: 1004 at the start, 1000 with the name and
 * size, 1002 for progress, 1001 on success, 1006 on a checksum mismatch and 1005 on an error. Most
 * of these messages carry threadID under "key_id". start() runs doDownload on the new thread, and
 * doDownload makes at most three attempts.
 */
package com.ralnevan.android.cn.autoupdate;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ralnevan.android.utils.MLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The thread that downloads a file from the internet and checks its MD5
 * 
 * 
 */
public class DownloaderThread extends Thread {
	private static final String TAG = "DownloaderThread";
	private String downloadUrl;
	private String sPath;
	private String md5;
	private Handler mHandler;
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	/**
	 * Sent in message data under "key_id" so the handler can tell concurrent downloads apart.
	 */
	public int threadID = 0;

	/**
	 * Constructor
	 * 
	 * @param id "a unique number to identify the thread"
	 * @param h "the handler to comuicate with the caller thread"
	 * @param url "download url"
	 * @param path "file path to save the downloaded content"
	 * @param calMd5 "the MD5 value for the file, MD5 is used to validate the integrity of downloaded content"
	 * */
	public DownloaderThread(int id, Handler h, String url, String path,
			String calMd5) {
		// Null arguments become empty strings, so md5.equals never throws, and an empty URL fails
		// as MalformedURLException.
		threadID = id;
		downloadUrl = "";
		sPath = "";
		md5 = "";
		if (url != null) {
			downloadUrl = url;
		}
		if (path != null) {
			sPath = path;
		}
		if (calMd5 != null) {
			md5 = calMd5;
		}
		mHandler = h;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getsPath() {
		return sPath;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public int getThreadID() {
		return this.threadID;
	}

	public void doDownload() {
		MLog.i(TAG, "Thread start");
		URL url = null;
		FileOutputStream fOut = null;
		BufferedOutputStream bos = null;
		RandomAccessFile saveFile = null;
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		boolean isFail = true;
		int retryCount = 0;
		Message m = null;
		// Sent once, before any attempt, with the URL as obj.
		m = Message.obtain(mHandler, 1004, 0, 0, downloadUrl);
		m.getData().putInt("key_id", threadID);
		mHandler.sendMessage(m);
		// Only an MD5 mismatch (or an interruption) leads to another attempt
		while (isFail && retryCount < 3) {
			// Counts attempts; the loop condition stops after the third.
			++retryCount;
			try {

				url = new URL(downloadUrl);
				// With sPath "app/update", this gives "<external root>/app/update/".
				String savePath = Environment.getExternalStorageDirectory()
						+ "/" + sPath + "/";

				String nameString = url.toString();
				int namePos = nameString.lastIndexOf('/');
				String fileName = "file.bin";
				if (namePos >= 0)
					fileName = nameString.substring(namePos + 1);
				if (fileName.equals(""))
					fileName = "file.bin";

				File fPath = new File(savePath);
				if (!fPath.exists()) {
					fPath.mkdirs();
				}
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setRequestMethod("GET");
				// Content length is -1 when the server does not send one. For 1,500,000 bytes,
				// fileSizeK is 1464.
				int fileSize = conn.getContentLength();
				int fileSizeK = fileSize / 1024; // in KB
				// Check if already exists
				File saveFileName = new File(savePath + fileName);
				// The bytes already on disk (0 if the file is absent) become the resume offset.
				long completeSize = saveFileName.length();
				// getContentLength has already connected, and request headers cannot be set after
				// that, so a second connection carries the Range header.
				conn.disconnect();

				// resume the broken transfering from where it broke
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setRequestMethod("GET");

				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Referer", url.toString());
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// With 1000 bytes saved and 5000 total, the header is "bytes=1000-5000".
				conn.setRequestProperty("RANGE", "bytes=" + completeSize + "-"
						+ fileSize);
				// arg2 holds the total size in KB and obj holds the file name.
				m = Message
						.obtain(mHandler,
								1000, 0,
								fileSizeK, fileName);
				m.getData().putInt("key_id", threadID);
				mHandler.sendMessage(m);

				saveFile = new RandomAccessFile(saveFileName, "rwd");

				// Writing starts after the bytes kept from an earlier attempt.
				saveFile.seek(completeSize);

				inputStream = conn.getInputStream();
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				int sizeCnt = 0;
				// Counting starts from the existing length, so progress includes the resumed part.
				int downloadedSize = (int) saveFileName.length();
				while (!this.isInterrupted()) {
					int readCnt = inputStream.read(buffer);
					if (readCnt == -1) {
						break;
					}
					saveFile.write(buffer, 0, readCnt);
					downloadedSize += readCnt;
					int nowDownload = downloadedSize / 1024;
					sizeCnt += readCnt;
					// A progress message is sent once more than 1% of the total bytes has arrived
					// since the last one. For a 500,000-byte file the threshold is 5000, so it
					// fires after every second 4096-byte read. It also fires once the KB count
					// reaches the total.
					if (sizeCnt > (fileSize / 100.0)
							|| nowDownload == fileSizeK) {
						sizeCnt = 0;
						m = Message
								.obtain(mHandler,
										1002,
										nowDownload, fileSizeK);
						m.getData().putInt("key_id",
								threadID);
						mHandler.sendMessage(m);
					}
				}
				// After an interrupt, isFail stays true, but the flag stays set, so any later
				// attempt reconnects and leaves the read loop at once.
				if (!this.isInterrupted()) {
					String fileSum = MD5.fileCheckSum(saveFileName
							.getAbsolutePath());
					if (md5.equals(fileSum)) {
						m = Message
								.obtain(mHandler,
										1001,
										0, 0, saveFileName.getAbsolutePath());
						m.getData().putInt("key_id",
								threadID);
						mHandler.sendMessage(m);
						// Only a matching checksum ends the loop with success; obj holds the
						// absolute path.
						isFail = false;
					} else {
						// Deleting the file makes the next attempt download from byte 0 instead of
						// resuming a corrupt file.
						saveFileName.delete();
						m = Message
								.obtain(mHandler,
										1006,
										0, 0, null);
						mHandler.sendMessage(m);
						isFail = true;
					}
				}
			} catch (MalformedURLException e1) {
				String errMsg = "Error: Invalid URL!";
				m = Message.obtain(mHandler,
						1005, 0, 0, errMsg);
				m.getData().putInt("key_id", threadID);
				mHandler.sendMessage(m);
				isFail = false;
			} catch (FileNotFoundException e) {
				String errMsg = "Error: File not found!";
				m = Message.obtain(mHandler,
						1005, 0, 0, errMsg);
				m.getData().putInt("key_id", threadID);
				mHandler.sendMessage(m);
				isFail = false;
			} catch (Exception e2) {
				String errMsg = "Error downloading file!";
				m = Message.obtain(mHandler,
						1005, 0, 0, errMsg);
				m.getData().putInt("key_id", threadID);
				mHandler.sendMessage(m);
				// Any exception ends all retries after one 1005 message.
				isFail = false;
			} finally {
				// Runs after every attempt, so each retry opens new streams and a new connection.
				try {
					if (bos != null) {
						bos.close();
					}
					if (fOut != null) {
						fOut.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					if (saveFile != null) {
						saveFile.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (IOException e) {
					MLog.e(TAG, "Close failed!");
				}
			}
		}

	}

	@Override
	public void run() {
		// Runs on the new thread once start() is called.
		doDownload();
	}
}

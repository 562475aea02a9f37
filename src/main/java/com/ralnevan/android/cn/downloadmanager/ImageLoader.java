/*
 * Fetches images by URL, stores them as files in a cache directory, and hands callers a local file
 * path from a background thread. getImage first asks the cache manager for a stored path and
 * validates that file by decoding only its bounds. On a miss, checkSync either claims the URL in
 * requestList or parks the callback in syncList if a download for that URL is already running.
 * doRequest downloads through the HttpDownloader, saves the bytes under a random name, and records
 * the mapping. It then notifies the first caller directly and parked callers through onSuccess or
 * onFailed, which also release the URL; both lists are guarded by listLock.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageLoader implements ImageLoaderInterface {

	private static final String TAG = "ImageLoader";
	/**
	 * Prefix that getFileName appends a bare name to, so it must end with a path separator.
	 */
	private String cacheDir;
	private CacheManagerInterface cacheManager;
	private HttpDownloader httpDownloader;
	private static ImageLoader imageLoader;
	/**
	 * Callbacks for URLs whose download was started by an earlier caller; drained when that
	 * download finishes.
	 */
	private List<RequestEntry> syncList = new ArrayList<RequestEntry>();
	/**
	 * URLs with a download in flight; checkSync adds a URL only when absent, so each appears at
	 * most once.
	 */
	private List<String> requestList = new ArrayList<String>();
	/**
	 * Zero-length array used only as the monitor for both lists.
	 */
	private byte[] listLock = new byte[0];

	/**
	 * Mounted storage puts images under the FileUtils root in IMAGE_DIR, otherwise under the
	 * internal files directory.
	 */
	ImageLoader(Context context) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = FileUtils.getInstance(context).getPath(
					RalnevanSettings.IMAGE_DIR);
		} else {
			cacheDir = context.getFilesDir() + "/ralnevan/images/";
		}

		cacheManager = new DefaultCacheManager(context);
		httpDownloader = new DefaultHttpLoader();

	}

	/**
	 * Stores the application context, so the singleton keeps no reference to the caller's
	 * component context.
	 */
	public static ImageLoader getInstance(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		return imageLoader;
	}

	/**
	 * Starts one thread per request and calls back on that thread with the status code and full
	 * body; protocol and I/O errors arrive as code 0.
	 */
	private class DefaultHttpLoader implements HttpDownloader {
		@Override
		public void downLoad(final String url, final HttpDownloadCallback dc) {
			new Thread() {
				public void run() {
					HttpGet httpGet = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpResponse httpResponse = httpClient
								.execute(httpGet);
						dc.onResponse(httpResponse.getStatusLine().getStatusCode(), EntityUtils.toByteArray(httpResponse.getEntity()));
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						dc.onResponse(0, "NetworkException".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
						dc.onResponse(0, "NetworkException".getBytes());
					}
				}
			}.start();

		}
	}

	/**
	 * Keeps the url-to-path map in memory only; it starts empty, and save hands it to
	 * CacheDataManager.
	 */
	private static class DefaultCacheManager implements CacheManagerInterface {

		Map<String, String> cacheMap = new HashMap<String, String>();
		private Context mContext;

		public DefaultCacheManager(Context context) {
			this.mContext = context;
		}

		@Override
		public synchronized String getPath(String url) {
			return cacheMap.get(url);
		}

		@Override
		public synchronized void update(String url, String filePath) {
			cacheMap.put(url, filePath);
		}

		@Override
		public synchronized void delete(String url) {
			cacheMap.remove(url);
		}

		@Override
		public void save() {
			CacheDataManager.saveImageCacheMap(mContext, cacheMap);
		}

	}

	/**
	 * A null callback returns silently; a null or empty url with a callback gets onFailed with
	 * code 0. All other work runs on a new thread, so callbacks never run on the caller's thread.
	 */
	@Override
	public void getImage(final String url, final DownloadCallback callback) {

		if (callback == null || url == null || "".equals(url)) {
			if (callback != null) {
				callback.onFailed(0, "图片url为空！");
			}
			return;
		}

		new Thread() {
			public void run() {
				String filePath = getLocalPath(url);
				if (filePath != null) {
					callback.onSuccess(filePath);
				} else {
					// A true result means another thread's download will deliver this callback
					// through onSuccess or onFailed.
					if (!checkSync(url, callback)) {
						doRequest(callback, url);
					}
				}

			};

		}.start();
	}

	/**
	 * A height of 0 from the bounds decode marks the file as bad: the map entry and the file are
	 * both removed and null is returned, forcing a fresh download. A height of 200 or more only
	 * logs a warning.
	 */
	@Override
	public String getLocalPath(String url) {
		String filePath = cacheManager.getPath(url);
		if (filePath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(filePath, options);
				if (options.outHeight == 0) {
					MLog.e(ImageLoader.class.getSimpleName(), "文件高度为0!");
					throw new RuntimeException("文件高度为0!");
				} else if (options.outHeight >= 200) {
					MLog.w(ImageLoader.class.getSimpleName(), "文件高度大于200。 "
							+ filePath + ",  h: " + options.outHeight);
				}
			} catch (Exception e) {
				MLog.e(ImageLoader.class.getSimpleName(),
						"getLocalPath  " + e.toString());
				cacheManager.delete(url);
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				MLog.e(ImageLoader.class.getSimpleName(), "删除坏文件及纪录。");
				filePath = null;
			}
		}
		return filePath;
	}

	/**
	 * Decodes twice, first for bounds, then with inSampleSize set to the height over 200, rounded
	 * down with a floor of 1. A 650-pixel-tall image gives 3; a 150-pixel one gives 0, raised to
	 * 1. On failure the file is deleted but the cache map entry is left, and null is returned.
	 */
	public Bitmap getLocalImage(String filePath) {
		Bitmap bitmap = null;
		File file = new File(filePath);
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(filePath, options);
				if (options.outHeight == 0) {
					MLog.e(ImageLoader.class.getSimpleName(), "图片高度为0!");
					throw new RuntimeException("图片高度为0!");
				} else {
					int be = (int) (options.outHeight / (float) 200);
					if (be <= 0)
						be = 1;
					options.inSampleSize = be;
				}
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(filePath, options);
			} catch (Exception e) {
				if (file.exists()) {
					file.delete();
				}
				MLog.i(ImageLoader.class.getSimpleName(), "删除坏文件及纪录。");
			}
		}
		return bitmap;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public CacheManagerInterface getCacheManager() {
		return cacheManager;
	}

	/**
	 * A replacement manager starts from its own data; entries in the previous one are not copied
	 * over.
	 */
	public void setCacheManager(CacheManagerInterface cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void setHttpDownloader(HttpDownloader httpDownloader) {
		this.httpDownloader = httpDownloader;
	}

	public interface HttpDownloader {
		public void downLoad(String url, HttpDownloadCallback dc);
	}

	public interface HttpDownloadCallback {
		public void onResponse(int httpCode, byte[] response);
	}

	/**
	 * The first caller for a URL gets false and performs the request; any later caller for the
	 * same URL before it finishes is parked and gets true.
	 */
	private boolean checkSync(String url, DownloadCallback callback) {
		synchronized (listLock) {
			for (String requestUrl : requestList) {
				if (requestUrl.equals(url)) {
					syncList.add(new RequestEntry(url, callback));
					return true;
				}
			}
			requestList.add(url);
			return false;
		}
	}

	/**
	 * Matching callbacks are collected under the lock and invoked after it is released, so caller
	 * code never runs while listLock is held.
	 */
	private void onFailed(int httpCode, byte[] response, String url,
			String errorMsg) {
		List<DownloadCallback> callbacks = new ArrayList<ImageLoaderInterface.DownloadCallback>();
		synchronized (listLock) {
			Iterator<RequestEntry> iterator = syncList.iterator();
			while (iterator.hasNext()) {
				RequestEntry entry = iterator.next();
				if (url.equals(entry.url)) {
					callbacks.add(entry.callback);
					iterator.remove();
				}
			}
			requestList.remove(url);
		}

		for (DownloadCallback callback : callbacks) {
			callback.onFailed(httpCode, errorMsg);
		}
	}

	/**
	 * Every parked caller for the URL receives the same file path.
	 */
	private void onSuccess(String url, String filePath) {
		List<DownloadCallback> callbacks = new ArrayList<ImageLoaderInterface.DownloadCallback>();
		synchronized (listLock) {
			Iterator<RequestEntry> iterator = syncList.iterator();
			while (iterator.hasNext()) {
				RequestEntry entry = iterator.next();
				if (url.equals(entry.url)) {
					callbacks.add(entry.callback);
					iterator.remove();
				}
			}
			requestList.remove(url);
		}

		for (DownloadCallback callback : callbacks) {
			callback.onSuccess(filePath);
		}
	}

	/**
	 * Codes 200 through 300 inclusive count as success. The bytes are bounds-decoded before
	 * saving, and a decode exception fails the request.
	 */
	private void doRequest(final DownloadCallback callback, final String url) {
		MLog.i(TAG, "request url: " + url);
		httpDownloader.downLoad(url, new HttpDownloadCallback() {

			@Override
			public void onResponse(int httpCode, byte[] response) {
				if (httpCode >= 200 && httpCode <= 300) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(response, 0,
								response.length, options);
					} catch (Exception e) {
						callback.onFailed(httpCode, "图片解析出错");
						onFailed(httpCode, response, url, "图片解析出错");
						return;
					}

					String filePath = savaBitmap2Local(url, response);
					// A save failure is reported to the caller and parked waiters, and url is
					// removed from requestList.
					if (filePath != null) {
						callback.onSuccess(filePath);
						onSuccess(url, filePath);
					} else {
						callback.onFailed(httpCode, "保存图片失败");
						onFailed(httpCode, response, url, "保存图片失败");
					}
				} else {
					callback.onFailed(httpCode, "图片请求失败");
					onFailed(httpCode, response, url, "图片请求失败");
				}
			}
		});

	}

	/**
	 * The mapping is recorded only after the write succeeds. On failure any partial file and map
	 * entry are removed and null is returned.
	 */
	private String savaBitmap2Local(String url, byte[] data) {
		String filePath = getFileName();
		try {
			ResourceStorage.saveResource(filePath, data);
			cacheManager.update(url, filePath);
		} catch (Exception e) {
			e.printStackTrace();
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			cacheManager.delete(url);
			MLog.i(ImageLoader.class.getSimpleName(), "保存图片失败！");
			filePath = null;
		}

		return filePath;
	}

	/**
	 * The UUID's low 64 bits as a signed decimal string; splitting on "-" drops the sign, so -1234
	 * gives "1234" and 5678 gives "5678".
	 */
	private String getFileName() {

		long lUUID = UUID.randomUUID().getLeastSignificantBits();
		String[] s = String.valueOf(lUUID).split("-");
		String uuid;
		if (s.length > 1) {
			uuid = s[1];
		} else {
			uuid = s[0];
		}

		return cacheDir + uuid;
	}

	/**
	 * The loader calls getPath, update and delete; save is called only by code outside this class.
	 */
	public interface CacheManagerInterface {
		public String getPath(String url);

		public void update(String url, String filePath);

		public void delete(String url);

		public void save();
	}

	private class RequestEntry {
		String url;
		DownloadCallback callback;

		RequestEntry(String url, DownloadCallback callback) {
			this.url = url;
			this.callback = callback;
		}
	}

}

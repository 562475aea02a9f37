package com.ralnevan.android.cn.downloadmanager;

/**
 * Asynchronous image fetch backed by a local file cache.
 */
public interface ImageLoaderInterface{
	void getImage(String url, DownloadCallback callback);
	
	/**
	 * 根据url获取本地路径， 如果本地不存在，则返回null
	 */
	String getLocalPath(String url);
	 
	
	/**
	 * 获取图片的回调接口
	 *
	 */
	public interface DownloadCallback{
		/**
		 * 下载成功回调
		 * @param filePath 本地存储路径
		 */
		void onSuccess(String filePath);
		/**
		 * 下载失败回调
		 * @param httpCode http code
		 * @param errorMsg 错误信息
		 */
		void onFailed(int httpCode, String errorMsg);
	}
}

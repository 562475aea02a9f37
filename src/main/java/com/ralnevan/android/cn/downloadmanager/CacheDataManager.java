package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;

import com.ralnevan.android.utils.MLog;

import java.io.Serializable;
import java.util.Map;

/**
 * Saves the image cache map as a serialized object under .ralnevan_cache/.
 */
public class CacheDataManager {

	public static void saveImageCacheMap(Context context, Map<String, String> map) {
		MLog.i("CacheData", " Save image map, size: " + map.size());
		String filename = FileUtils.getInstance(context).getPath(
				".ralnevan_cache/")
				+ "image";
		// The cast fails at runtime unless the passed map implementation is Serializable, such as
		// HashMap.
		Object2File.object2File(filename, (Serializable) map);
	}
}

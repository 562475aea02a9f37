/*
 * Writes a Serializable object to a file with Java object serialization and reads it back. Writing
 * deletes any existing file, creates missing parent directories, and reports success as a boolean.
 * Reading returns null for an empty path, a missing file or any read error, and casts the result
 * unchecked to the caller's type.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * 
 * 将对象写入到本地文件中，可以在对象所有实现类是使用Serializable接口
 * 
 */
public class Object2File {
	/**
	 * 以filePath对象为锁同步地存储对象
	 * 
	 * @param object
	 *            对象，它的所有实现类都必须使用Serializable接口
	 * @param filePath
	 *            要存储到的文件的路径
	 * @return boolean true保存成功，false保存失败
	 */

	public static boolean syncObject2File(String filePath, Serializable object) {
		// The lock is this String instance, so only callers passing the very same instance exclude
		// each other; equal but distinct strings do not.
		synchronized (filePath) {
			return object2File(filePath, object);
		}
	}

	/**
	 * 将object写入到文件中
	 * 
	 * @param object
	 *            要写入到文件中的对象
	 * @param filePath
	 *            要写入的文件的路径
	 * @return boolean true写入成功， false写入失败
	 */
	public static boolean object2File(String filePath, Serializable object) {
		// A null object throws instead of returning false.
		if (object == null) {
			throw new NullPointerException("要存储的对象不能为空");
		}
		File file = new File(filePath);

		// The old file is removed before writing, so after a failed write the previous contents
		// are gone.
		if (file.exists()) {
			file.delete();
		}

		// The path needs a parent directory component; a bare file name has no parent here.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		ObjectOutputStream ooStream = null;
		try {
			file.createNewFile();
			ooStream = new ObjectOutputStream(new FileOutputStream(file));
			ooStream.writeObject(object);

			// The finally block still closes the stream; a close error is only logged and true is
			// still returned.
			return true;
		} catch (FileNotFoundException e) {
			Log.e("Object2File", "FileNotFoundException  " + e.toString()
					+ ", path " + filePath);
		} catch (IOException e) {
			Log.e("Object2File", "write object to stream " + e.toString()
					+ ", path " + filePath);
		} finally {
			if (ooStream != null) {
				try {
					ooStream.close();
				} catch (IOException e) {
					Log.e("Object2File", "close the stream " + e.toString()
							+ ", path " + filePath);
				}
			}
		}

		return false;
	}

	/**
	 * 从本地文件中获取到对象并返回
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 在本地文件中获取的对象，如果不存在，则返回null
	 */

	@SuppressWarnings("unchecked")
	public static <T> T file2Object(String filePath) {
		Object object = null;

		// Null or empty paths return null without touching the file system.
		if (filePath == null || filePath.equals("")) {
			return (T) object;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			return (T) object;
		}

		ObjectInputStream iStream = null;
		try {
			iStream = new ObjectInputStream(new FileInputStream(file));
			object = iStream.readObject();
		} catch (StreamCorruptedException e) {
			Log.e("Object2File", e.toString());
		} catch (FileNotFoundException e) {
			Log.e("Object2File", e.toString());
		} catch (IOException e) {
			Log.e("Object2File", e.toString());
		} catch (ClassNotFoundException e) {
			Log.e("Object2File", e.toString());
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
					Log.e("Object2File", e.toString());
				}
			}
		}
		// The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the
		// caller assigns the result.
		return (T) object;
	}
}

/*
 * Stores profile and event images in a local Meeter folder and copies them to and from an image
 * server, using the file name as the key. root picks the app's external files directory when
 * external storage is mounted and available, and otherwise the internal files directory, so the
 * same name can map to different folders as storage state changes. The network methods block, with
 * up to 30 s to connect and 50 s to read, so they must run off Android's main thread. They log any
 * IOException and return normally.
 */
package com.alvalor.meeter.data;

import android.content.Context;
import android.os.Environment;

import com.alvalor.meeter.util.DBBitmapUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 头像与活动截图：本地存于"Meeter"目录（外部存储挂载时在其上，否则在应用内部的files目录），
 * 远端存于图片服务器（地址取自系统属性 meeter.image.host，默认 http://images.app.example），以文件名为键。
 */
public class MCloudStorage {

	private static final String ROOT = "Meeter";

	private static File root(Context context) {
		File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? context.getExternalFilesDir(null) : null;
		return new File(base == null ? context.getFilesDir() : base, ROOT);
	}

	private static URL remote(String fileName) throws IOException {
		// The server base comes from a system property with a built-in default; the file name is
		// appended after a slash without encoding.
		return new URL(System.getProperty("meeter.image.host", "http://images.app.example") + "/" + fileName);
	}

	public static void makeRootDirectory(Context context) {
		root(context).mkdirs();
	}

	public static File getFilePath(Context context, String fileName) {
		return new File(root(context), fileName);
	}

	public static boolean isFileExist(Context context, String fileName) {
		return getFilePath(context, fileName).exists();
	}

	// 下载远端图片到本地目录；失败时不做任何事
	public static void getMeeterImage(Context context, String fileName) {
		try {
			HttpURLConnection conn = (HttpURLConnection) remote(fileName).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(50 * 1000);
			// Only an HTTP 200 response writes anything; any other code just disconnects.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				makeRootDirectory(context);
				// Data goes to a .part file first and is renamed once fully copied, so isFileExist
				// does not see a half-written image under the final name.
				File temp = getFilePath(context, fileName + ".part");
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
					DBBitmapUtility.copyStream(in, out);
				}
				temp.renameTo(getFilePath(context, fileName));
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 上传本地文件到远端，名为remoteName；失败时不做任何事
	public static void uploadMeeterImage(Context context, String remoteName, String localPath) {
		try {
			HttpURLConnection conn = (HttpURLConnection) remote(remoteName).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(50 * 1000);
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			try (InputStream in = new FileInputStream(localPath); OutputStream out = conn.getOutputStream()) {
				DBBitmapUtility.copyStream(in, out);
			}
			// Reading the response code makes the PUT request complete; the code itself is not
			// checked.
			conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates or overwrites dstPath with the contents of srcPath; an IOException goes to the
	 * caller.
	 */
	public static void copyFile(String srcPath, String dstPath) throws IOException {
		InputStream in = new FileInputStream(srcPath);
		OutputStream out = new FileOutputStream(dstPath);
		DBBitmapUtility.copyStream(in, out);
		out.close();
		in.close();
	}

	// 登出时删除整个本地图片目录
	public static void deleteMeeterFile(Context context) {
		// Only the folder's direct children are deleted. listFiles returns null when the folder is
		// missing, and the final delete removes the folder only when it is empty.
		File[] files = root(context).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		root(context).delete();
	}
}

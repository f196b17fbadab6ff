/*
 * Content provider that serves one temporary photo file in internal storage, so another app such
 * as a camera can write to it through CONTENT_URI. Every URI and every mode opens the same
 * temp_photo.jpg for reading and writing, creating it if it is missing. query, insert, delete and
 * update do nothing.
 */
package com.alvalor.meeter.external;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// 没有SD卡时，把应用内部存储中的临时照片文件交给相机应用写入
public class MFileContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.alvalor.meeter.tempphoto/");
	private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI path is ignored, so any URI under this authority reaches the same file.
		File photo = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
		return ParcelFileDescriptor.open(photo,
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	@Override
	public String getType(Uri uri) {
		// Always reports JPEG, whatever the URI.
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Stands in for the gallery the avatar job picks a picture from. A file's absolute path becomes
 * the path of a content URI under the picked.images authority. A query on that URI answers one row
 * with the path and its last segment, the columns a media provider offers. Every file is typed as
 * PNG, and inserts, deletes and updates change nothing.
 */
package ata.crayfish.casino.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * The gallery a user picks a picture from, for the avatar job: content://picked.images/<path>
 * answers the picked file's path and name, as a media provider does.
 */
public class PickedImages extends ContentProvider {
	static final String AUTHORITY = "picked.images";

	static Uri uri(java.io.File file) {
		return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME});
		cursor.addRow(new Object[] {uri.getPath(), uri.getLastPathSegment()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

/*
 * Stand-in for the logger app's content provider at QihooLoggerManager.LOG_AUTHORITY, which can't
 * be had here. For "getBinder" it hands out the stand-in QihooLoggerService's binder.
 */
package com.qihoo.kidwatch.logger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class QihooLoggerProvider extends ContentProvider {

	private QihooLoggerService mService;

	@Override
	public boolean onCreate() {
		mService = new QihooLoggerService(getContext());
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"getBinder".equals(method)) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(QihooLoggerManager.TAG_PUT_BUNDLE, new BinderParcel(mService));
		return bundle;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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

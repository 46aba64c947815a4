/*
 * Wraps the logger service's binder so it can ride inside a Bundle: writeToParcel stores it as a
 * strong binder, CREATOR reads it back into a new wrapper, and getService turns the binder into a
 * callable IQihooLoggerService.
 */
package com.qihoo.kidwatch.logger;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the logger service's binder in the Bundle that the logger app's provider returns under
 * QihooLoggerManager.TAG_PUT_BUNDLE.
 */
public class BinderParcel implements Parcelable {

	private final IBinder mBinder;

	public BinderParcel(IBinder binder) {
		mBinder = binder;
	}

	public IQihooLoggerService getService() {
		return IQihooLoggerService.Stub.asInterface(mBinder);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStrongBinder(mBinder);
	}

	public static final Creator<BinderParcel> CREATOR = new Creator<BinderParcel>() {
		@Override
		public BinderParcel createFromParcel(Parcel source) {
			return new BinderParcel(source.readStrongBinder());
		}

		@Override
		public BinderParcel[] newArray(int size) {
			return new BinderParcel[size];
		}
	};
}

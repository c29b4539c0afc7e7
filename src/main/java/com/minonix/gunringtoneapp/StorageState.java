package com.minonix.gunringtoneapp;

import android.os.Environment;

final class StorageState {
	/**
	 * True when external storage, where the audio cache lives, is mounted.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

/*
 * Loads a saved cache file on a background service thread and reports the outcome by local
 * broadcast. It reads the file into a new map sized by AudioCacheService's limit, registers the
 * map under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name
 * and the request's MERGE_AND_DELETE flag passed through.
 */
package com.minonix.gunringtoneapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME from the app's files folder into a map and registers it under that
 * name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
		// Stays ERROR when reading fails with any other IOException.
		String result = "ERROR";
		try {
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
			cacheMap.read(getFileStreamPath(filename));
			AudioCacheService.putCache(filename, cacheMap);
			result = "LOADED";
		}
		catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		Intent broadcast = new Intent("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
		broadcast.putExtra("com.minonix.gunringtoneapp.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

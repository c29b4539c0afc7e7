/*
 * Writes a registered cache map to the file of the same name in the app's files folder on a
 * background service thread, running in the foreground meanwhile. It then broadcasts SAVED, or
 * ERROR when no map is registered under that name or writing fails, with the file name attached.
 */
package com.minonix.gunringtoneapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// No map registered under the name means there is nothing to write.
		if(cacheMap != null) {
			try {
				cacheMap.write(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		Intent broadcast = new Intent("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

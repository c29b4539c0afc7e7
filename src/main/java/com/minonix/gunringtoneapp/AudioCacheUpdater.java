package com.minonix.gunringtoneapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, which need not be the current one.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		if(!"com.minonix.gunringtoneapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		
		final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.minonix.gunringtoneapp.extra.KEY");
		final String path = intent.getStringExtra("com.minonix.gunringtoneapp.extra.PATH");
		String result = "ERROR";
		try {
			// The registered map, else the one saved in the file, else a new one.
			final File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if(cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				if(file.exists())
					cacheMap.read(file);
			}
			cacheMap.setFilename(key, new File(path).getName());
			cacheMap.setCached(key, true);
			cacheMap.write(file);
			result = "SAVED";
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		// The request's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
		Intent broadcast = new Intent("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

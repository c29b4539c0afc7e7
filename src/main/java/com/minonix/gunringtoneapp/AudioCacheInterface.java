/*
 * Lists what a bound client of the audio cache can do with items keyed by source URI: change their
 * progress, status and pinned flag, start or delete downloads, and query their paths and state.
 */
package com.minonix.gunringtoneapp;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the cache.
 */
public interface AudioCacheInterface {

	/**
	 * Hears of each item status change, with the item's key.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

	void setItemProgress(String key, int progress);
	void setItemProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status);
	void setItemStatus(String key, CacheItem.CacheItemStatus status);
	void setItemPinned(String key, boolean pinned);
	boolean deleteCachedFile(String fromUri);
	boolean download(String fromUri);
	boolean downloadToCache(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	CacheItem getItem(String key);
	String getCacheDirectory();
	String getItemPath(String key);
	boolean isCached(String key);
	boolean isDownloading(String key);
	String getFilePath(String key);
}

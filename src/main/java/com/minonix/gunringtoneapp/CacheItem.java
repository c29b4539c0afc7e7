package com.minonix.gunringtoneapp;

/**
 * One cached URI: its status, download progress, file name in the cache folder and whether the
 * file is cached.
 */
public class CacheItem {

	public enum CacheItemStatus { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

	public CacheItemStatus status = CacheItemStatus.READY;
	public int progress;
	public String filename = "";
	public boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}
}

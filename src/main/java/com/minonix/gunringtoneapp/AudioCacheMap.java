/*
 * Keeps one CacheItem per source URI in an access-ordered LinkedHashMap, so the eldest entry is
 * always the least recently used. A put past maxSize evicts that entry and deletes its file
 * through a background FileDeleteTask, whose result goes to deleteListener. Each public method
 * touching the items holds the map's own lock; status changes reach statusListener after the lock
 * is released. write and read save and restore the items as tab-separated lines.
 */
package com.minonix.gunringtoneapp;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by source URI, least recently used first. Past its max size the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * With maxSize 0 every put evicts at once, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile, and read once into a local before each callback.
	 */
	public volatile AudioCacheInterface.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final int maxSize;
	/**
	 * Access order (third argument true): get and put move an entry to the end, so iteration runs
	 * from least to most recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs after each put; e.g. with maxSize 2, adding a third key makes size 3, so the
			// eldest is deleted and removed.
			if(size() <= maxSize)
				return false;
			deleteFile(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	private void deleteFile(final String fromUri, CacheItem item) {
		if(item.filename.length() <= 0)
			return;
		final String path = getDirectory() + File.separator + item.filename;
		if(new File(path).exists()) {
			// Deletion runs off the caller's thread; the listener hears the result later, on the
			// main thread.
			new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
				@Override
				public final void onResult(boolean success) {
					DeleteListener listener = deleteListener;
					if(listener != null)
						listener.onDeleted(fromUri, path, success);
				}
			}).execute(path);
		}
	}

	/**
	 * Gets or creates the item; creating can evict the eldest. Every caller already holds the
	 * lock.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Takes over the other map's items that this one lacks.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Both maps are locked; items already here win, and taken items are the same objects the
		// other map holds.
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if(!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized boolean isDownloading(String key) {
		CacheItem item = items.get(key);
		return item != null && (item.status == CacheItem.CacheItemStatus.QUEUED || item.status == CacheItem.CacheItemStatus.DOWNLOADING);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	/**
	 * The listener is called outside the lock and only on a real change, so setting the same
	 * status twice reports once.
	 */
	public void setStatus(String key, CacheItem.CacheItemStatus status) {
		synchronized(this) {
			CacheItem item = item(key);
			if(item.status == status)
				return;
			item.status = status;
		}
		AudioCacheInterface.StatusListener listener = statusListener;
		if(listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgress(String key, int progress, CacheItem.CacheItemStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a new default item that is not stored, so the lookup adds nothing.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized void setFilename(String key, String filename) {
		item(key).filename = filename;
	}

	/**
	 * The item's file in the cache folder, or "" when it has no file name.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return (item != null && item.filename.length() > 0) ? getDirectory() + File.separator + item.filename : "";
	}

	/**
	 * Where to play the item from: its file when cached, else the source URI.
	 */
	public String getItemPath(String key) {
		return isCached(key) ? getFilePath(key) : key;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A name unique to the URI, ending with its last path segment.
	 */
	public String generateFilename(String fromUri) {
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return String.format("%08x_%s", fromUri.hashCode(), name);
	}

	/**
	 * One line per item, least recently used first: cached flag, file name and URI, separated by
	 * tabs.
	 */
	public synchronized void write(File file) throws IOException {
		try(Writer writer = new FileWriter(file)) {
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
				writer.write(entry.getValue().cached + "\t" + entry.getValue().filename + "\t" + entry.getKey() + "\n");
		}
	}

	public synchronized void read(File file) throws IOException {
		try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while((line = reader.readLine()) != null) {
				String[] fields = line.split("\t", 3);
				if(fields.length < 3)
					throw new IOException("Bad cache line: " + line);
				// Each line re-adds its key, so items later in the file end up most recently used,
				// as they were written.
				setFilename(fields[2], fields[1]);
				setCached(fields[2], Boolean.parseBoolean(fields[0]));
			}
		}
	}
}

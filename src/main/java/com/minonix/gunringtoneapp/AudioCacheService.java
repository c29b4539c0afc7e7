/*
 * Keeps an in-memory audio cache map for the active cache file, starts downloads, saves and loads
 * into it, and reports every result to the app through local broadcasts. Requests come in through
 * onStartCommand or the bound AudioCacheInterface methods, and the work is handed to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their result
 * broadcasts come back to four inner receivers that update currentCache, the pending-download set
 * and the download counter, then rebroadcast AudioCache actions. savingFilename, loadingFilename
 * and queuedFilename make a load requested during a save wait until the saver reports. Comparing
 * lastChangeTime with lastSaveTime decides whether a save is needed, and the static caches
 * registry lets maps be found by file name.
 */
package com.minonix.gunringtoneapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
	
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and set to null
	 * in onDestroy; the null checks keep a second onCreate from registering twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Name of the cache file that currentCache belongs to; empty means none. It is the fallback
	 * name for SAVE_CACHE and LOAD_CACHE, and downloads are tagged with it.
	 */
	String currentFilename = "";
	/**
	 * A load that arrived while a save was in flight. Only the latest request is kept. The saver
	 * receiver starts it once the save succeeds, is cancelled or fails, and loadCache clears it
	 * when it starts that name.
	 */
	private String queuedFilename = "";

	LocalBroadcastManager localBroadcastManager;
	/**
	 * Gets each status change after the STATUS_CHANGE broadcast, but only when it is non-null.
	 */
	private AudioCacheInterface.StatusListener listener;

	/**
	 * Name of the save in flight, or empty when idle. Saver results for any other name are
	 * ignored, and startSaver refuses to start the same name twice.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or empty when idle. Loader results for other names are ignored,
	 * except in merge mode, and loadCache will not start the same name twice.
	 */
	private String loadingFilename;
	/**
	 * The cache counts as changed while lastChangeTime > lastSaveTime. For example, a change at
	 * 5000 after a save at 4000 makes it dirty, and a save finishing at 6000 makes it clean again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Raised once per download started (startForegroundNotification) and lowered when a tracked
	 * download finishes, is cancelled or fails. It is clamped at 0, and reaching 0 triggers a save
	 * if changed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in progress. The set is created on first add and set back to null when
	 * it empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager; 
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static, so it is shared by all instances of the service and outlives any one of them. It
	 * maps a cache file name to its map and is created lazily by putCache.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Turns a map's delete result into either a DELETED broadcast or an error broadcast that
	 * carries the path in the message.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = 
			new AudioCacheMap.DeleteListener() {
				@Override
				public final void onDeleted(String fromUri, String toPath, boolean success) {
					if(success) {
						broadcastDeleted(fromUri, toPath);
					}
					else {
						broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
					}
				}
			};

	/**
	 * Built at construction so the field is never null before onCreate; getMaxCacheSize is static,
	 * so it can be called here.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);

	/**
	 * Every item status change stamps lastChangeTime, which is what marks the cache as needing a
	 * save; the change is then broadcast with the status enum name and the item key.
	 */
	private AudioCacheInterface.StatusListener statusListenerInstance =
			new AudioCacheInterface.StatusListener() {
				@Override
				public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
					lastChangeTime = System.currentTimeMillis();
					
					Intent intent = new Intent();
					intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.minonix.gunringtoneapp.extra.STATUS", status.name());
					intent.putExtra("com.minonix.gunringtoneapp.extra.FILE", key);
					// Use localBroadcastManager to notify only components within
					// this application
					localBroadcastManager.sendBroadcast(intent);

					// Call the listener if it was set
					if(listener != null)
						listener.onStatusChanged(key, status);
				}
			};
			
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service, so callers use the
		// AudioCacheInterface methods directly.
		return new CacheServiceBinder<AudioCacheInterface>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only on API 26 and later. The id "audio_cache" must match
		// the one used in getNotificationBuilder, or download notifications have no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map or the shared EMPTY one, then attaches the status listener so
		// that changes mark the cache as dirty.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) 
			currentCache = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
		currentCache.statusListener = statusListenerInstance;
		
		// Receiver for files being downloaded
		if(this.fileDownloaderReceiver == null) {
			final IntentFilter fileDownloaderFilter = new IntentFilter("com.minonix.gunringtoneapp.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.minonix.gunringtoneapp.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderFilter.addAction("com.minonix.gunringtoneapp.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.minonix.gunringtoneapp.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.minonix.gunringtoneapp.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if(this.fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, fileDownloaderFilter);
		}
		
		// Listens for saver results and starts with no save in flight.
		if(this.saverReceiver == null) {
			final IntentFilter saverReceiverFilter = new IntentFilter("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				localBroadcastManager.registerReceiver(this.saverReceiver, saverReceiverFilter);
				this.savingFilename = "";
			}
		}
		
		// Listens for loader results and starts with no load in flight.
		if(this.loaderReceiver == null) {
			final IntentFilter loaderReceiverFilter = new IntentFilter("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				localBroadcastManager.registerReceiver(this.loaderReceiver, loaderReceiverFilter);
				loadingFilename = "";
			}
		}

		// Listens for AudioCacheUpdater results for downloads recorded into a cache file that is
		// not current.
		if(this.updaterReceiver == null) {
			final IntentFilter updaterReceiverFilter = new IntentFilter("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null)
				localBroadcastManager.registerReceiver(this.updaterReceiver, updaterReceiverFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so that no late result changes state during teardown.
		// savingFilename is cleared before saveCurrentIfChanged, so startSaver does not mistake
		// the final save for a duplicate.
		if(this.fileDownloaderReceiver!= null) {
			localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		
		if(this.saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if(this.loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if(this.updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Must run before currentCache is set to null, because it saves currentCache under
		// currentFilename.
		saveCurrentIfChanged();

		// The map can stay in the static caches registry after this service is gone, so its
		// listeners are detached so they no longer reference this service.
		if(currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Sends each action to its handler. Every path returns START_NOT_STICKY, so the system does
	 * not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if(action.equals("com.minonix.gunringtoneapp.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		else if(action.equals("com.minonix.gunringtoneapp.AudioCache.action.SAVE_CACHE")){
			// With no name given, the current file name is used. If both are empty, startSaver
			// returns without doing anything.
			String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last completed save.
			boolean ifChanged = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.ONLY_IF_CHANGED", false);
			if(!ifChanged || isChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if(action.equals("com.minonix.gunringtoneapp.AudioCache.action.LOAD_CACHE")){
			String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
			
			if(filename == null || filename.length() == 0) { 
				if(currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			
			// While any save is in flight, the request is only remembered; the saver receiver
			// starts it when the save ends.
			if(savingFilename != null && savingFilename.length() > 0)
				queuedFilename = filename;
			else
				loadCache(filename);
		}
		else if(action.equals("com.minonix.gunringtoneapp.AudioCache.action.SET_ITEM")){
		}
		else if(action.equals("com.minonix.gunringtoneapp.AudioCache.action.DOWNLOAD")) {
			// Extras are passed straight through, and autoplayIntent may be null.
			String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY", false);			
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY_INTENT");
			
			downloadToCache(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.minonix.gunringtoneapp.AudioCache.action.DELETE")) {
			// The boolean result is dropped here, so a failed delete of a started service request
			// is seen only through broadcasts.
			String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	
	/**
	 * AudioCacheUpdater is started from the DOWNLOADED handler for downloads tagged with another
	 * cache file. It reports under the KEY and PATH extras, and this receiver finishes that
	 * download's bookkeeping.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			
			// The autoplay intent is fired before any bookkeeping; a cancelled PendingIntent is
			// silently ignored.
			if("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0)
					return;
				
				final String toPath = intent.getStringExtra("com.minonix.gunringtoneapp.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY", false);
				
				if(autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY_INTENT");
					if(autoplayIntent != null) {
						try { autoplayIntent.send(); } catch(PendingIntent.CanceledException ignored) {}
					}
				}
				
				// Only a URI in the pending set counts against activeDownloads; otherwise just the
				// DOWNLOADED broadcast is sent.
				if(isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					broadcastDownloaded(fromUri, toPath);
	
					// When the last tracked download ends, the cache is saved once if changed and
					// stopForeground(true) also removes the progress notification.
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
	
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0)
					return;

				if(isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
	
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.minonix.gunringtoneapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0)
					return;

				if(isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
	
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	

	/**
	 * Handles loader results, either for a normal load that replaces currentCache or for a
	 * merge-and-delete load that folds another file into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			

			// The loaded map is looked up in the static registry by name. If it is not there, the
			// merge branch does nothing.
			if("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						// Merging the current file into itself is refused.
						if(filename == null || filename.length() <= 0 || filename.equals(currentFilename))
							return;
						
						final AudioCacheMap cache = getCache(filename);
						if(cache != null) {
							cache.deleteListener = mapDeleteListener;
							cache.statusListener = statusListenerInstance;
							
							if(cache != currentCache) {
								if(currentCache != null) {
									// Merging current into previously saved
									cache.merge(currentCache);
								}
								currentCache = cache;
							}
							// The merged map is registered under the current file name; putCache
							// ignores this when currentFilename is empty.
							putCache(currentFilename, currentCache);
							
							// Delete the merged cache
							File cacheFile = getFileStreamPath(filename);
							final String path = cacheFile.getAbsolutePath();
							if(cacheFile.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
									@Override
									public final void onResult(boolean success) {
									}
								}).execute(path);
							}					
							// The merged file is flagged as not found in preferences and dropped
							// from the registry, so getCache no longer returns it.
							markNotFound(AudioCacheService.this, filename);
							putCache(filename, null);
							
							// The merged content is not on disk under the current name yet, so it
							// is marked unsaved.
							lastChangeTime = System.currentTimeMillis();
							
							broadcastLoaded(filename);
						}
						
					}
					else if(filename.equals(currentFilename) || filename.equals(loadingFilename)){
						// Switch to this cache
						switchCache(filename, true);

						if(filename.equals(queuedFilename))
							queuedFilename = "";
						
						lastChangeTime = System.currentTimeMillis();
						
						broadcastLoaded(filename);

						// Cleared only after switchCache; that ordering is what suppresses the
						// reload described above.
						loadingFilename = "";
					}
				}
			}
			else if("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				if(filename == null || !filename.equals(loadingFilename))
					return;

				broadcastCancelled(filename);
				loadingFilename = "";
			}
			else if("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.MERGE_AND_DELETE", false);
				
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				
				if(filename == null || !filename.equals(loadingFilename)) 
					return;

				broadcastError();
				loadingFilename = "";
			}
			else if("com.minonix.gunringtoneapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.MERGE_AND_DELETE", false);
				
				// Merge-mode failures are ignored, so the current cache stays as it is.
				if(mergeAndDelete) {
					return;
				}

				if(filename == null || !filename.equals(loadingFilename)) 
					return;

				broadcastError();
				loadingFilename = "";
			}
		}
	}

	/**
	 * Writes a boolean "notfound_" + name flag into a private preferences file named after this
	 * class, so a file "cache1" gets the key "notfound_cache1". apply() writes asynchronously, and
	 * empty names are skipped.
	 */
	private static void markNotFound(Context c, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences s = c.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if(s != null) {
				SharedPreferences.Editor editor = s.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * A registered map is adopted directly, and with mergePrevious the old current map is merged
	 * into it unless it is the same object. Without one, an empty map becomes current, is
	 * registered, and a load from disk is started. In both cases currentFilename switches to the
	 * new name.
	 */
	final void switchCache(String filename, boolean mergePrevious) {
		AudioCacheMap cache = getCache(filename);
		if(cache == null) {
			this.currentCache = new AudioCacheMap(getMaxCacheSize(), this.mapDeleteListener);
			this.currentCache.statusListener = this.statusListenerInstance;
			putCache(filename, this.currentCache);

			loadCache(filename);
		}
		else {

			cache.deleteListener = this.mapDeleteListener;
			cache.statusListener = this.statusListenerInstance;

			if(mergePrevious && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			
			this.currentCache = cache;
		}
		
		currentFilename = filename;
	}
	
	/**
	 * Results for any name other than savingFilename are ignored. Any outcome clears
	 * savingFilename and then starts a queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			
			if("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				
				if(filename == null || !filename.equals(savingFilename)) 
					return;

				// Stamping the save time makes isChangedSinceSave false until the next status
				// change.
				lastSaveTime = System.currentTimeMillis();
				
				Intent i = new Intent();
				i.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
				// Use localBroadcastManager to notify only components within this application
				localBroadcastManager.sendBroadcast(i);

				savingFilename = "";

				// savingFilename is already empty here, so later LOAD_CACHE requests go straight
				// to loadCache instead of being queued.
				if(queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
			else if("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				if(filename == null || !filename.equals(savingFilename)) 
					return;

				broadcastCancelled(filename);
				savingFilename = "";

				if(queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
			else if("com.minonix.gunringtoneapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FILENAME");
				if(filename == null || !filename.equals(savingFilename)) 
					return;

				broadcastError();
				savingFilename = "";

				if(queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Skips empty names, a null map, or a name that is already saving. A different name started
	 * during a save replaces savingFilename, so results for the earlier save are then ignored. The
	 * map is registered under the name so getCache can find it by name. startForegroundService is
	 * used, so the started service must call startForeground on API 26+.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if(filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) 
			return;
		
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		AudioCacheService.putCache(filename, cacheMap);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}
	
	/**
	 * Saves the current map under currentFilename, but only when it is dirty.
	 */
	private void saveCurrentIfChanged() {
		if(isChangedSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}
	
	/**
	 * loadingFilename is set before the loader starts so that its result broadcast is accepted.
	 * The same name is never started twice while still loading.
	 */
	final void loadCache(String filename) {
		if(filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) 
			return;
		
		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		
		if(filename.equals(queuedFilename))
			queuedFilename = "";
	}

	/**
	 * isCurrent means the download was tagged with the current cache file. Untagged or foreign
	 * downloads are still handled if currentCache marks the URI as downloading.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			
			final String filename = intent.getStringExtra("com.minonix.gunringtoneapp.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (filename != null && filename.equals(currentFilename));
			
			// Marks the item as downloading, tracks it as pending and rebroadcasts, but only for
			// downloads that concern the current map.
			if("com.minonix.gunringtoneapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.isDownloading(fromUri)))
					return;

				final String toPath = intent.getStringExtra("com.minonix.gunringtoneapp.extra.TO_PATH");
				
				currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
				addPendingDownload(fromUri);
				broadcastDownloading(fromUri, toPath);
			}
			
			if("com.minonix.gunringtoneapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
					return;

				// The current map records the file as cached and downloaded; this fires status
				// broadcasts and marks the cache dirty.
				if(isCurrent || currentCache.isDownloading(fromUri)) {
					// Update the cacheMap
					final String toPath = intent.getStringExtra("com.minonix.gunringtoneapp.extra.TO_PATH");
	
					currentCache.setCached(fromUri, true);
					currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
	
					final boolean autoplay = intent.getBooleanExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try { autoplayIntent.send(); } catch(PendingIntent.CanceledException ignored) {}
						}
					}
					
					// Worked out before the URI is removed from the set, because isPending reads
					// that set.
					boolean removePending = (isCurrent || isPending(fromUri));
					
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					broadcastDownloaded(fromUri, toPath);
	
					if(removePending) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
		
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download tagged with another cache file is forwarded to AudioCacheUpdater with
				// all original extras plus file name, KEY and PATH. If currentCache also marks it
				// as downloading, both this branch and the one above run.
				if(!isCurrent) {
					// Record the download in the cache file it belongs to
					final String toPath = intent.getStringExtra("com.minonix.gunringtoneapp.extra.TO_PATH");
					if(filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
						return;
					
					Intent updateIntent = new Intent("com.minonix.gunringtoneapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if(intent != null)
						updateIntent.putExtras(intent.getExtras());
					updateIntent.putExtra("com.minonix.gunringtoneapp.extra.AUDIO_CACHE_FILENAME", filename);
					updateIntent.putExtra("com.minonix.gunringtoneapp.extra.KEY", fromUri);
					updateIntent.putExtra("com.minonix.gunringtoneapp.extra.PATH", toPath);

					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
				}
			}
			else if("com.minonix.gunringtoneapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.isDownloading(fromUri)))
					return;

				final long progressBytes = intent.getLongExtra("com.minonix.gunringtoneapp.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.minonix.gunringtoneapp.extra.TOTAL_BYTES", 0);
				
				final String toPath = intent.getStringExtra("com.minonix.gunringtoneapp.extra.TO_PATH");
				String displayName = "";
				if(toPath != null) {
					displayName = toPath;
					int slashIndex = toPath.lastIndexOf('/');
					if(slashIndex < 0)
						slashIndex = toPath.lastIndexOf('\\');
					if(slashIndex >= 0) 
						displayName = toPath.substring(slashIndex+1);
				}

				// The casts keep only the low 32 bits, so the bar is exact only for sizes up to
				// Integer.MAX_VALUE bytes. Using the foreground notification id updates that
				// notification in place.
				Notification notification = getNotificationBuilder()
						.setContentText(displayName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();					
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if("com.minonix.gunringtoneapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.isDownloading(fromUri)))
					return;

				currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
				if(isCurrent || isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
	
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.minonix.gunringtoneapp.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.isDownloading(fromUri)))
					return;

				currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

				String errorMessage = intent.getStringExtra("com.minonix.gunringtoneapp.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.minonix.gunringtoneapp.extra.FILE", errorMessage);
					localBroadcastManager.sendBroadcast(errorIntent);
				}
				else
					broadcastError();
				
				if(isCurrent || isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
	
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Static so the field initializer for currentCache can use it before the service is created.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Built once and reused for both the start and the progress notifications; setOnlyAlertOnce
	 * keeps progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = 
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		
		return notificationBuilder;
	}

	/**
	 * Called for every download started, even when already in the foreground; each call is paired
	 * with one decrement in the receivers.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
	 */
	private boolean isChangedSinceSave() { return lastChangeTime > lastSaveTime; }
	private void addPendingDownload(String fromUri) { 
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Null-safe: false when the set is null or the URI is null.
	 */
	final boolean isPending(String fromUri) { return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri)); }

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FILENAME", filename);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.minonix.gunringtoneapp.extra.TO_PATH", toPath);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.minonix.gunringtoneapp.extra.TO_PATH", toPath);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only by downloadToCache, when a non-overwrite request finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.minonix.gunringtoneapp.extra.TO_PATH", toPath);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE is empty here. The download error path puts the message text in FILE, while
	 * broadcastErrorMessage puts the URI in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FILE", "");
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FILE", fromUri);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.minonix.gunringtoneapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minonix.gunringtoneapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.minonix.gunringtoneapp.extra.TO_PATH", toPath);
		// Use localBroadcastManager to notify only components within this application
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Empty names are ignored, and a null map removes the entry, which is how merged files are
	 * dropped from the registry.
	 */
	public static void putCache(String filename, AudioCacheMap cacheMap) {
		if(filename == null || filename.length() <= 0)
			return;
		
		if(caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		
		if(caches != null) {
			if(cacheMap != null)
				caches.put(filename, cacheMap);
			else
				caches.remove(filename);
		}
	}
	
	/**
	 * Returns null for an empty name, before anything has been registered, or for unknown names.
	 */
	public static AudioCacheMap getCache(String filename) {
		return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
	}

	/**
	 * These interface setters change only currentCache and do nothing once onDestroy has set it to
	 * null.
	 */
	@Override
	public final void setItemProgress(String key, int progress) {
		if(currentCache != null)
			currentCache.setProgress(key, progress);
	}

	@Override
	public final void setItemProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status) {
		if(currentCache != null)
			currentCache.setProgress(key, progress, status);
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
		if(currentCache != null)
			currentCache.setStatus(key, status);
	}

	/**
	 * Pinning is stored as the map's cached flag.
	 */
	@Override
	public final void setItemPinned(String key, boolean pinned) {
		if(currentCache != null)
			currentCache.setCached(key, pinned);
	}

	/**
	 * Always saves the current map, even under a name other than currentFilename.
	 */
	final void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Returns false when there is no map, the URI is empty, storage is unavailable, or the item is
	 * not cached. Otherwise it returns true before the delete finishes, and a failure is reported
	 * only by broadcast.
	 */
	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		if(currentCache == null || fromUri == null || fromUri.length() <= 0 ||
				!StorageState.isAvailable() || !currentCache.isCached(fromUri)) 
			return false;
		
		// Get the item's file path and delete it
		final String path = currentCache.getFilePath(fromUri);
		if(path != null && path.length() > 0) {
			File cacheFile = new File(path);
			if(cacheFile.exists()) {
				// The delete runs asynchronously, and the cache entry is updated only from the
				// callback, in the map it was started on, which may no longer be current.
				final AudioCacheMap cache = currentCache;
				new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
					@Override
					public final void onResult(boolean success) {
						if(success) {
							cache.setCached(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

							broadcastDeleted(fromUri, path);
						}
						else
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
			}
			else { 
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				currentCache.setCached(fromUri, false);
				currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
			}
		}
		
		return true;
	}

	@Override
	public final boolean download(String fromUri) {
		return downloadToCache(fromUri, false, false, null);
	}

	@Override
	public final boolean downloadToCache(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already being downloaded reports success without starting another download.
		if(isPending(fromUri))
			return true;

		if(currentCache != null && fromUri != null && fromUri.length() > 0) {
			// An existing cached file short-circuits the request: status READY, ALREADY_IN_CACHE
			// broadcast, true.
			if(!overwrite && currentCache.isCached(fromUri)) {
				// Skip if file already exists and not overwriting
				String file = currentCache.getFilePath(fromUri);
				File f = new File(file);
				if(f.exists()) {
					currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
					
					broadcastAlreadyInCache(fromUri, file);
					return true;
				}
			}

			// The storage check comes before the notification and counter increment, so a refusal
			// leaves activeDownloads unchanged.
			if(!StorageState.isAvailable())
				return false;
			
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();					
			startForegroundNotification(notification);

			currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

			// The cache directory is created if needed, and a fresh file name is assigned before
			// the target path is read from the map.
			File cacheDir = new File(currentCache.getDirectory());
			cacheDir.mkdirs();
			final String filename = currentCache.generateFilename(fromUri);
			currentCache.setFilename(fromUri, filename);
			
			Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
			i.putExtra("com.minonix.gunringtoneapp.extra.FROM_URI", fromUri);
			i.putExtra("com.minonix.gunringtoneapp.extra.TO_PATH", currentCache.getFilePath(fromUri));
			i.putExtra("com.minonix.gunringtoneapp.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY", autoplay);
			// Tags the download with the current cache file so that, if the cache switches before
			// results arrive, the receiver sends them to AudioCacheUpdater.
			i.putExtra("com.minonix.gunringtoneapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
			i.putExtra("com.minonix.gunringtoneapp.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null)
				i.putExtra("com.minonix.gunringtoneapp.extra.AUTOPLAY_INTENT", autoplayIntent);
			// The overwrite parameter only decides whether the cached check above is skipped; the
			// downloader always receives OVERWRITE false.
			i.putExtra("com.minonix.gunringtoneapp.extra.OVERWRITE", false);
			// Responses of type text/html are listed as unacceptable to the downloader.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			i.putStringArrayListExtra("com.minonix.gunringtoneapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			
			startService(i);
			
			// Added after the downloader is started; its broadcasts are delivered later, through
			// LocalBroadcastManager.
			addPendingDownload(fromUri);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null; the other getters return ""
	 * or false.
	 */
	@Override
	public final CacheItem getItem(String key) {
		if(currentCache != null)
			return currentCache.getItem(key);
		
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	@Override
	public final String getItemPath(String key) {
		return (currentCache != null) ? currentCache.getItemPath(key) : "";
	}

	@Override
	public final boolean isCached(String key) {
		return (currentCache != null) ? currentCache.isCached(key) : false;
	}

	@Override
	public final boolean isDownloading(String key) {
		return (currentCache != null) ? currentCache.isDownloading(key) : false;
	}

	@Override
	public final String getFilePath(String key) {
		return (currentCache != null) ? currentCache.getFilePath(key) : "";
	}

}

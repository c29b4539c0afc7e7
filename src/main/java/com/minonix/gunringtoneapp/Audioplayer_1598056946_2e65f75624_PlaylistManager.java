/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to the app through local broadcasts. A cancel request is acted on in
 * onStartCommand, which runs as soon as the intent arrives and so does not wait for the current
 * job; onHandleIntent does the queued work. The loaded or expanded playlist is kept in a static
 * field that later expand and save requests read. Each status change is also written to private
 * SharedPreferences, so other components can check progress through readStatus and the is...
 * helpers without talking to the service.
 */
package com.minonix.gunringtoneapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598056946_2e65f75624_PlaylistManager extends IntentService {

	public Audioplayer_1598056946_2e65f75624_PlaylistManager() {
		super("Audioplayer_1598056946_2e65f75624_PlaylistManager");
    }

    /**
     * Shared by the action and broadcast names; the extras use a different prefix, declared at the
     * end of the class.
     */
    private static final String ACTION_PREFIX = "com.minonix.gunringtoneapp.Audioplayer_1598056946_2e65f75624.PlaylistManager.";
    
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String PREFS_NAME = "com.minonix.gunringtoneapp.Audioplayer_1598056946_2e65f75624" + ".PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance. The loaded and expanded broadcast helpers set
     * it, and the EXPAND and SAVE actions read it. Without a prior load or expand, EXPAND reports
     * ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
     * read or change them from the main thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL. It is checked before an expand and after a load, and it lasts for
     * the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    		
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted. If the extra were left out, the default of one day would apply.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598056946_2e65f75624_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    @Override
    public void onCreate() {
    	
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// Skipped while saving, because loader then holds the save loader created in savePlaylist,
    	// not a load.
    	if(status != PlaylistState.SAVING && loader != null
    			&& (loader.state == Playlist.PlaylistLoader.State.PENDING || loader.state == Playlist.PlaylistLoader.State.RUNNING))
    	
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	
    	if(expander != null
    			&& (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING))
    		
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if(intent != null) {
        	
        	final String action = intent.getAction();
        	
        	// Handled here because a queued CANCEL would only reach onHandleIntent after the
        	// running job had finished. The flags set here are checked by that job.
        	if(ACTION_CANCEL.equals(action)) {
        		
        		cancelled = true;
        		
        		if(loader != null)
        			
        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        		
        		if(expander != null)
        			
        			expander.cancel();
        		
        		stopSelf();
        	}
        }

        // The intent is still queued, CANCEL included, and onHandleIntent simply ignores it there.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if(intent != null) {
        	
        	final String action = intent.getAction();
        	
        	if(ACTION_LOAD.equals(action)) {
        		
        		// Set before the filename is checked, so even a rejected request passes through
        		// LOADING before it ends in ERROR_LOADING.
        		this.setStatus(PlaylistState.LOADING);
        		
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// defaults to one day
    			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

    			// For a null or empty name, the error broadcast carries no filename extra, because
    			// broadcastError skips null values.
    			if(filename != null && !"".equals(filename)) {

    				final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
	        		
	        		// Cancellation is checked only after loading returns, and it overrides the
	        		// status set by loadPlaylist (for example FRESH becomes CANCELLED_LOADING).
	        		// The result is then neither broadcast nor stored as the current playlist.
	        		if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
	        			
	        			if(playlist != null)
	        				
	        				this.broadcastPlaylistLoaded(playlist, filename);
	        		
	        			else
	        				
	        				this.broadcastPlaylistNotLoaded(filename);
	        		
	        		else { 
		        		
			    		this.setStatus(PlaylistState.CANCELLED_LOADING);

		        		this.broadcastError(filename, null);
	        		}
        		}
        		
        		else {
        			
		    		this.setStatus(PlaylistState.ERROR_LOADING);

			    	this.broadcastError(filename, null);
        		}
        	}

        	else if(ACTION_EXPAND.equals(action)) {
        		
        		this.setStatus(PlaylistState.EXPANDING);
        		
        		Playlist playlistToExpand = Audioplayer_1598056946_2e65f75624_PlaylistManager.getCurrentPlaylist();

        		if(playlistToExpand != null) {

	            	String playlistId = playlistToExpand.id;
	        		// Each id has to name a string-array resource. A missing extra gives 0, which
	        		// names no resource.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
	    			
	    			// An empty filename turns saving off. A null one does not, but savePlaylist
	    			// then rejects it and reports ERROR_SAVING.
	    			boolean saveAfterExpanding = "".equals(filenameForSaving) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    			Playlist playlist = null;
	    			
	    			// An earlier cancel stops the expand before any tracks are built.
	    			if(cancelled) {
		        		
	    				this.setStatus(PlaylistState.CANCELLED_EXPANDING);

	    				this.broadcastError(null, playlistToExpand.id);
	    				
	    				return;
	    			}
		        	else if(playlistToExpand != null) {
		        		
		        		Resources resources = this.getResources();
		        		
		        		if(resources != null) {
		        		
			        		// Stored in the field so that onStartCommand or onDestroy can cancel
			        		// it while tracks are being added.
			        		this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

			        		if(expander != null) {
			        		
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			        			String[] trackTypes = resources.getStringArray(trackTypesResId);
			        	        
			        			// The new playlist takes its metadata from the current playlist,
			        			// and only its tracks come from the resources.
			        			this.expander.description = playlistToExpand.description;

			        			this.expander.album = playlistToExpand.album;
			        			this.expander.artist = playlistToExpand.artist;
			        			this.expander.artworkUri = playlistToExpand.artworkUri;
			        			
			        			playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        		
	        		// Cancellation wins even when a playlist was built, so a cancelled result is
	        		// never stored or saved.
	        		if(expander != null && expander.isCancelled()) {
		        		
			    		this.setStatus(PlaylistState.CANCELLED_EXPANDING);

			    		this.broadcastError(null, playlistId);
	        		}
	        		else if(playlist != null) {
	        			
			        	// AudioService is told before receivers are. The broadcast helper also
			        	// makes this the current playlist, and an optional save then moves the
			        	// status on to SAVING and then SAVED or ERROR_SAVING.
			        	this.setStatus(PlaylistState.EXPANDED);

			    		AudioService.onPlaylistExpanded(playlist);

			    		this.broadcastPlaylistExpanded(playlist);

		        		if(saveAfterExpanding)
		        			
		        			this.savePlaylist(playlist, filenameForSaving);
	        		}
	        		else {
	        			
			    		this.setStatus(PlaylistState.ERROR_EXPANDING);

			    		this.broadcastError(null, playlistId);
	        		}
        		}
        		else {

		    		// There was no current playlist, so the error broadcast has neither a filename
		    		// nor an id.
		    		this.setStatus(PlaylistState.ERROR_EXPANDING);

		    		this.broadcastError(null, null);
        		}
        	}

        	else if(ACTION_SAVE.equals(action)) {
        		
        		// Saves whatever playlist is current under the name in the intent. savePlaylist
        		// sends either the saved broadcast or the error broadcast.
        		this.setStatus(PlaylistState.SAVING);

        		Playlist playlistToSave = Audioplayer_1598056946_2e65f75624_PlaylistManager.getCurrentPlaylist();
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
        		this.savePlaylist(playlistToSave, filename);
        	}
        	else if(ACTION_CANCEL.equals(action)) {
        		
        		// cancelling is handled in onStartCommand
        	}
        }
    }

    /**
     * Returns a playlist only if the file loads, isn't cancelled and is recent enough. Otherwise
     * it returns null and leaves the reason in status. For example, with a one-day limit
     * (86,400,000 ms), a file whose timestamp is two hours old (age 7,200,000) is FRESH, and one
     * that is 25 hours old is STALE. A negative age, meaning a timestamp in the future, is STALE
     * unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
   		
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	
    	if(loader != null) {
    	
    		try {
    			
        		// Taken before loading, so the time spent reading the file does not count toward
        		// the age.
        		long currentTimeMilliseconds = System.currentTimeMillis();
        		long age;
    			
        		loader.load(this, filename);
        		
        		// When the loader is cancelled or FAILED, null is returned and no status is set
        		// here, so the status stays LOADING.
        		if(!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
		    		
		    		age = currentTimeMilliseconds - loader.timestamp;
		    		
		    		if(maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {

		    			playlist = new Playlist(loader, this);
		    				
		    			this.setStatus(PlaylistState.FRESH);
	
	    		    	// AudioService receives the playlist here, before onHandleIntent checks
	    		    	// cancellation and broadcasts.
	    		    	AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else 
		    			
		    			this.setStatus(PlaylistState.STALE);
        		}
    		}
    		catch(FileNotFoundException e) {
    			
    			this.setStatus(PlaylistState.NOT_FOUND);
    		} 
    		catch(IOException e) {

    			e.printStackTrace();
    			
		    	this.setStatus(PlaylistState.ERROR_LOADING);
		    } 
    	}
    	
    	return(playlist);
    }

    /**
     * Success sends the saved broadcast and returns early. A null playlist, a null or empty name,
     * or an IOException all fall through to ERROR_SAVING, and that broadcast includes the filename
     * when it isn't null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		
	    	this.setStatus(PlaylistState.SAVING);

	    	// This reuses the loader field, which is why onDestroy does not cancel it while the
	    	// status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	
	    	if(loader != null) {
	    	
	    		try {
	    			
		    		loader.save(this, filename);
		    		
			    	this.setStatus(PlaylistState.SAVED);
	
			    	this.broadcastPlaylistSaved(filename);
		    		
		    		return;
	    		} 
	    		catch(IOException e) {
	    			
	    			e.printStackTrace();
			    } 
	    	}
    	}

    	this.setStatus(PlaylistState.ERROR_SAVING);
    	
    	this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is on disk before
     * the broadcast that follows.
     */
    private void storeStatus(final String key, final PlaylistState status) {
    	
    	final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if(prefs != null) {
    		
    		final SharedPreferences.Editor editor = prefs.edit();
    		
    		if(editor != null) {
    			
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Keeps the field, which the broadcasts use for EXTRA_STATUS, and the stored copy, which
     * readStatus uses, in step.
     */
    private void setStatus(final PlaylistState status) {
    		
    	this.status = status;
    	
    	this.storeStatus(PREFS_STATUS, this.status);
    }
    
    /**
     * Returns UNKNOWN if no status has ever been stored. Because the value persists, the last
     * stored state (for example LOADING) is still reported after the service or process has
     * stopped. valueOf accepts only PlaylistState names, and storeStatus always writes those.
     */
    static PlaylistState readStatus(final ContextWrapper context) {
    	
    	PlaylistState state = PlaylistState.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if(prefs != null && prefs.contains(PREFS_STATUS)) {
    				
        	state = PlaylistState.valueOf(prefs.getString(PREFS_STATUS, PlaylistState.UNKNOWN.name()));
    	}

    	return(state);
    }
    
    /**
     * These helpers read the stored status rather than a live field, so they work from any
     * component that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    		
    	PlaylistState state = readStatus(context);

    	return(state == PlaylistState.LOADING || state == PlaylistState.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
    		
    	return(readStatus(context) == PlaylistState.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    		
    	PlaylistState state = readStatus(context);

    	return(state == PlaylistState.SAVING || state == PlaylistState.EXPANDING);
    }

    /**
     * The status is always included, but the filename and playlist id only when they are non-null,
     * so receivers must check that those extras are present.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	
    	Intent broadcast = new Intent();
    	
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcast.putExtra(EXTRA_STATUS, this.status.name());

	    if(filename != null)
	    	
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
	    
	    if(playlistId != null)
	    	
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	    localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
    	
    	Intent broadcast = new Intent();
    	
    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    // Setting the current playlist is a side effect of this broadcast helper, and it happens
	    // before receivers run.
	    Audioplayer_1598056946_2e65f75624_PlaylistManager.setCurrentPlaylist(playlist);

	    broadcast.putExtra(EXTRA_FILENAME, filename);

	    if(playlist != null)
	    	
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	    localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {

    	Intent broadcast = new Intent();

    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcast.putExtra(EXTRA_STATUS, this.status.name());
	    broadcast.putExtra(EXTRA_FILENAME, filename);

	    localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
    	
    	Intent broadcast = new Intent();
    	
    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    // Replaces the current playlist with the expanded one, so a following SAVE writes the
	    // expanded version.
	    Audioplayer_1598056946_2e65f75624_PlaylistManager.setCurrentPlaylist(playlist);

	    if(playlist != null)
	    	
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	    localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
    	
    	Intent broadcast = new Intent();
    	
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcast.putExtra(EXTRA_FILENAME, filename);

	    localBroadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * The extras use a different prefix from ACTION_PREFIX, so senders and receivers must use
	 * these constants and not build the keys by hand.
	 */
	private static final String EXTRA_PREFIX = "com.minonix.gunringtoneapp.PlaylistManager.extra.";
	
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}

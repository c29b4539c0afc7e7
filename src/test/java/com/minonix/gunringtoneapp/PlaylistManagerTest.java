/*
 * Robolectric tests for the playlist manager IntentService. Each test builds the service, feeds
 * intents straight to onHandleIntent on the test thread, and checks the last local broadcast and
 * the status stored in shared preferences. setUp clears the static current playlist and
 * AudioService.playlist and registers a receiver that records each playlist broadcast into got,
 * which handle() empties before every call. Saving writes a private app file, so the load tests
 * first run an expand-and-save and then read that file back. A cancel sent through onStartCommand
 * makes the later load and expand on that instance end as cancelled.
 */
package com.minonix.gunringtoneapp;

import static com.minonix.gunringtoneapp.Audioplayer_1598056946_2e65f75624_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist manager: expand from the array resources, save, load back with the age check, and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in order of delivery; handle() clears it so each check sees only the broadcasts
	 * of one intent.
	 */
	private final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp() {
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
			filter.addAction(action);
		// The category lets the filter also match broadcasts whose intents carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	private Audioplayer_1598056946_2e65f75624_PlaylistManager service(Intent intent) {
		// create() runs onCreate but not onHandleIntent, so the tests choose when the work runs
		// and with which intent.
		return Robolectric.buildIntentService(Audioplayer_1598056946_2e65f75624_PlaylistManager.class, intent).create().get();
	}

	private void handle(Audioplayer_1598056946_2e65f75624_PlaylistManager service, Intent intent, String action, PlaylistState status) {
		got.clear();
		// onHandleIntent runs synchronously here; idling the main looper then delivers the local
		// broadcasts, which LocalBroadcastManager posts to the main thread.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last broadcast is checked, so an expand that also saves is judged by its SAVED
		// broadcast.
		assertEquals(action, got.get(got.size() - 1).getAction());
		assertEquals(status, readStatus(app));
	}

	private Intent intent(String action, String filename) {
		return new Intent(action, null, app, Audioplayer_1598056946_2e65f75624_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
	}

	/**
	 * Expands the four parallel array resources into tracks and asks for a save to filename
	 * afterwards.
	 */
	private Intent expand(String filename) {
		return intent(ACTION_EXPAND, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILES_RES_ID, R.array.audioplayer_1598056946_2e65f75624_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.audioplayer_1598056946_2e65f75624_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1598056946_2e65f75624_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1598056946_2e65f75624_track_types);
	}

	private Playlist expandAndSave(String filename) {
		// An empty playlist with id "id" is set first, and the EXPANDED broadcast is expected to
		// carry that id.
		setCurrentPlaylist(new Playlist.PlaylistExpander("id", "title").build());
		Intent intent = expand(filename);
		handle(service(intent), intent, BROADCAST_PLAYLIST_SAVED, PlaylistState.SAVED);
		return getCurrentPlaylist();
	}

	@Test
	public void expandBuildsOneTrackPerEntryAndSaves() {
		Playlist playlist = expandAndSave("pl");
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
		assertEquals("id", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		String[] titles = app.getResources().getStringArray(R.array.audioplayer_1598056946_2e65f75624_titles);
		// The array resources hold three entries, giving three tracks, and the third track's title
		// comes from titles[2].
		assertEquals(3, playlist.tracks.size());
		assertEquals(titles[2], playlist.tracks.get(2).title);
		assertSame(playlist, AudioService.playlist);
		assertTrue(app.getFileStreamPath("pl").exists());
	}

	@Test
	public void loadReadsTheSavedPlaylistInAFreshProcess() {
		Playlist saved = expandAndSave("pl");
		setCurrentPlaylist(null);
		Intent load = createLoadIntent(app, "pl");
		handle(service(load), load, BROADCAST_PLAYLIST_LOADED, PlaylistState.FRESH);
		assertEquals("id", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist loaded = getCurrentPlaylist();
		assertEquals(3, loaded.tracks.size());
		for(int i = 0; i < 3; i++) {
			Playlist.Track a = saved.tracks.get(i), b = loaded.tracks.get(i);
			// Concatenating the four fields compares the content of each track in a single
			// assertion.
			assertEquals(a.file + a.title + a.description + a.trackType, b.file + b.title + b.description + b.trackType);
		}
	}

	@Test
	public void loadReportsStaleMissingEmptyAndCutShortFiles() throws Exception {
		expandAndSave("pl");
		setCurrentPlaylist(null);
		// Sleeping 5 ms makes the saved file older than the 1 ms max age, so the load reports
		// STALE and sets no playlist.
		Thread.sleep(5);
		Intent load = createLoadIntent(app, "pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
		handle(service(load), load, BROADCAST_PLAYLIST_NOT_LOADED, PlaylistState.STALE);
		assertNull(getCurrentPlaylist());
		// The service instance is reused and only the handled intent differs: a missing file gives
		// NOT_FOUND, while an empty filename gives an error.
		handle(service(load), createLoadIntent(app, "missing"), BROADCAST_PLAYLIST_NOT_LOADED, PlaylistState.NOT_FOUND);
		handle(service(load), createLoadIntent(app, ""), BROADCAST_ERROR, PlaylistState.ERROR_LOADING);
		try(OutputStream out = app.openFileOutput("cut", Context.MODE_PRIVATE)) {
			out.write(new byte[] {1, 2, 3});
		}
		// A three-byte file is cut short, so the load broadcasts NOT_LOADED and the stored status
		// stays at LOADING.
		handle(service(load), createLoadIntent(app, "cut"), BROADCAST_PLAYLIST_NOT_LOADED, PlaylistState.LOADING);
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() {
		Intent save = intent(ACTION_SAVE, "saved");
		// No current playlist is set yet, so the save fails with ERROR_SAVING.
		handle(service(save), save, BROADCAST_ERROR, PlaylistState.ERROR_SAVING);
		setCurrentPlaylist(new Playlist.PlaylistExpander("id", "title").build());
		handle(service(save), save, BROADCAST_PLAYLIST_SAVED, PlaylistState.SAVED);
		assertTrue(app.getFileStreamPath("saved").exists());
		handle(service(save), intent(ACTION_SAVE, ""), BROADCAST_ERROR, PlaylistState.ERROR_SAVING);
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception {
		Playlist current = expandAndSave("pl");
		Intent cancel = intent(ACTION_CANCEL, null);
		Audioplayer_1598056946_2e65f75624_PlaylistManager service = service(cancel);
		// The cancel reaches this instance before any work runs, and both requests handled on it
		// afterwards end as cancelled.
		service.onStartCommand(cancel, 0, 1);
		handle(service, createLoadIntent(app, "pl"), BROADCAST_ERROR, PlaylistState.CANCELLED_LOADING);
		handle(service, expand("other"), BROADCAST_ERROR, PlaylistState.CANCELLED_EXPANDING);
		// Because handle() clears got first, a single broadcast means the cancelled expand sent
		// only its ERROR, with no EXPANDED or SAVED.
		assertEquals(1, got.size());
		assertSame(current, getCurrentPlaylist());
		assertFalse(app.getFileStreamPath("other").exists());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		// Cancelling the expander before addTracks leaves build() with no tracks.
		expander.cancel();
		assertTrue(expander.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"a"}).build().tracks.isEmpty());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// A loader already in the CANCELLED state stays cancelled through load().
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(app, "pl");
		assertTrue(loader.isCancelled());
	}

	@Test
	public void statusQueriesAnswerFromTheStoredStatus() {
		// With no status stored yet, the read gives UNKNOWN.
		assertEquals(PlaylistState.UNKNOWN, readStatus(app));
		String[] states = {"EXPANDING", "SAVING", "LOADING", "SAVED"};
		// Each expected string gives the status, then isLoadingOrExpanding, isExpanding and
		// isSavingOrExpanding; for example, SAVING is counted only by isSavingOrExpanding.
		String[] expected = {"EXPANDING true true true", "SAVING false false true", "LOADING true false false", "SAVED false false false"};
		for(int i = 0; i < states.length; i++) {
			// commit() writes synchronously, so readStatus sees the new value on the next line.
			app.getSharedPreferences("com.minonix.gunringtoneapp.Audioplayer_1598056946_2e65f75624.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", states[i]).commit();
			assertEquals(expected[i], readStatus(app) + " " + isLoadingOrExpanding(app) + " " + isExpanding(app) + " " + isSavingOrExpanding(app));
		}
	}
}

/*
 * Holds a playlist's metadata and tracks, and two builders for it. PlaylistExpander fills a new
 * playlist from parallel resource arrays and sets its metadata on build; PlaylistLoader writes a
 * playlist to a private app file with DataOutputStream and reads it back in the same field order.
 * Both track their progress in a volatile state, which another thread can set to CANCELLED to stop
 * them between tracks.
 */
package com.minonix.gunringtoneapp;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of tracks, built from resources by PlaylistExpander and saved and loaded by
 * PlaylistLoader.
 */
public class Playlist {

	/**
	 * Immutable once built.
	 */
	public static final class Track {
		
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(final String file, final String title, final String description, final String trackType) {
			
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String title;
	public String description = "";
	public String album = "";
	public String artist = "";
	public String artworkUri = "";
	public final List<Track> tracks = new ArrayList<>();

	private Playlist(final String id, final String title) {
		
		this.id = id;
		this.title = title;
	}
	
	/**
	 * The playlist a loader has read.
	 */
	public Playlist(final PlaylistLoader loader, final Context context) {
		
		// The loader must hold a playlist, loaded or given; its track objects are shared, not
		// copied.
		this(loader.playlist.id, loader.playlist.title);
		
		this.description = loader.playlist.description;
		this.album = loader.playlist.album;
		this.artist = loader.playlist.artist;
		this.artworkUri = loader.playlist.artworkUri;
		this.tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * Reads and writes a playlist file in the app's files folder: the save time, the playlist's
	 * fields, the track count and each track's fields.
	 */
	public static final class PlaylistLoader {
		
		public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		/**
		 * Volatile so a cancel set from another thread is seen by the reading loop.
		 */
		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}
		
		public PlaylistLoader(final Playlist playlist) {
			
			this.playlist = playlist;
		}
		
		public boolean isCancelled() {
			
			return(state == State.CANCELLED);
		}
		
		/**
		 * Ends FAILED on a file cut short or not in this format, and stops once cancelled.
		 */
		public void load(final Context context, final String filename) throws IOException {
			
			try(DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				
				// A state set before loading, such as CANCELLED, is kept.
				if(state == State.PENDING)
					
					state = State.RUNNING;
				
				// Read in exactly the order save writes: time, six strings, track count, then four
				// strings per track.
				timestamp = in.readLong();
				
				Playlist playlist = new Playlist(in.readUTF(), in.readUTF());
				
				playlist.description = in.readUTF();
				playlist.album = in.readUTF();
				playlist.artist = in.readUTF();
				playlist.artworkUri = in.readUTF();
				
				for(int i = 0, n = in.readInt(); i < n; i++) {
					
					// Returning here leaves this loader's playlist unset and the state CANCELLED.
					if(isCancelled())
						
						return;
					
					playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				
				this.playlist = playlist;
				
				if(!isCancelled())
					
					state = State.FINISHED;
			}
			catch(EOFException | UTFDataFormatException e) {
				
				// A short or malformed file ends FAILED without an exception; other IOExceptions,
				// such as a missing file, reach the caller.
				state = State.FAILED;
			}
		}
		
		/**
		 * Needs the playlist passed to the constructor; MODE_PRIVATE replaces any earlier file of
		 * that name.
		 */
		public void save(final Context context, final String filename) throws IOException {
			
			state = State.RUNNING;
			
			try(DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				
				timestamp = System.currentTimeMillis();
				
				// writeUTF stores a two-byte length then modified UTF-8, so each string must
				// encode to at most 65535 bytes or UTFDataFormatException is thrown.
				out.writeLong(timestamp);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.title);
				out.writeUTF(playlist.description);
				out.writeUTF(playlist.album);
				out.writeUTF(playlist.artist);
				out.writeUTF(playlist.artworkUri);
				out.writeInt(playlist.tracks.size());
				
				for(Track track : playlist.tracks) {
					
					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.trackType);
				}
			}
			
			state = State.FINISHED;
		}
	}

	/**
	 * Builds a playlist from the track arrays of an audio player's resources.
	 */
	public static final class PlaylistExpander {
		
		public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

		public volatile State state = State.PENDING;
		public String description = "";
		public String album = "";
		public String artist = "";
		public String artworkUri = "";
		private final Playlist playlist;

		public PlaylistExpander(final String id, final String title) {
			
			this.playlist = new Playlist(id, title);
		}
		
		/**
		 * Adds one track per file, with the title, description and track type at its index.
		 * Stops once cancelled.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			
			// Cancelling before the first call keeps CANCELLED, so nothing is added.
			if(state == State.PENDING)
				
				state = State.RUNNING;
			
			// The other arrays must be at least as long as files, or the index throws.
			for(int i = 0; i < files.length && !isCancelled(); i++)
				
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			
			return(this);
		}
		
		public Playlist build() {
			
			// Metadata is copied here, so set the public fields before build.
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.artworkUri = artworkUri;
			
			// A cancelled expander still returns its partial playlist.
			if(!isCancelled())
				
				state = State.FINISHED;
			
			return(playlist);
		}
		
		public void cancel() {
			
			state = State.CANCELLED;
		}
		
		public boolean isCancelled() {
			
			return(state == State.CANCELLED);
		}
	}
}

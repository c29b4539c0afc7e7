/*
 * Fetches one URI per request over HTTP into a file on a background service thread, reporting each
 * stage by a local broadcast that copies the request's extras. It sends DOWNLOADING first, then
 * PROGRESS after every chunk written, then DOWNLOADED; a non-200 reply, a refused MIME type or an
 * I/O failure ends it with ERROR and a message instead.
 */
package com.minonix.gunringtoneapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.minonix.gunringtoneapp.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String fromUri = intent.getStringExtra("com.minonix.gunringtoneapp.extra.FROM_URI");
		final File toFile = new File(intent.getStringExtra("com.minonix.gunringtoneapp.extra.TO_PATH"));
		
		// Sent before connecting, so listeners hear of the attempt even when it fails at once.
		broadcast(intent, "DOWNLOADING");
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra("com.minonix.gunringtoneapp.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			
			final int responseCode = connection.getResponseCode();
			// Only 200 counts; any other code, including other 2xx ones, ends in ERROR before a
			// file is created.
			if(responseCode != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP error " + responseCode + " for " + fromUri);
				return;
			}
			
			// The MIME type is the content type without its parameters.
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.minonix.gunringtoneapp.extra.UNACCEPTABLE_MIME_TYPES");
			if(contentType != null && unacceptableMimeTypes != null) {
				// E.g. "text/html; charset=utf-8" gives "text/html", which must match a listed
				// type in lower case.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptableMimeTypes.contains(mimeType)) {
					broadcastError(intent, "Unacceptable content type " + mimeType + " for " + fromUri);
					return;
				}
			}
			
			// -1 when the server sends no length; passed on as is in TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					
					// One broadcast per read, so a large file sends many; PROGRESS_BYTES counts
					// bytes written so far.
					Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
					progress.addCategory(Intent.CATEGORY_DEFAULT);
					progress.putExtras(intent);
					progress.putExtra("com.minonix.gunringtoneapp.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.minonix.gunringtoneapp.extra.TOTAL_BYTES", totalBytes);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}
			
			broadcast(intent, "DOWNLOADED");
		}
		catch(IOException e) {
			// Drops whatever part of the file was written.
			toFile.delete();
			broadcastError(intent, "Download of " + fromUri + " failed: " + e);
		}
		finally {
			// Runs on every path, including the early returns for errors.
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Copying the request's extras lets receivers match a result to its request.
	 */
	private void broadcast(Intent request, String result) {
		Intent intent = new Intent(BROADCAST_PREFIX + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String errorMessage) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		intent.putExtra("com.minonix.gunringtoneapp.extra.ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

package com.minonix.gunringtoneapp;

import android.content.Context;
import android.content.Intent;

final class ShareIntents {

	/**
	 * The intent that shares the app as plain text.
	 */
	static Intent createShareIntent(final Context context) {
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
		
		return(intent);
	}
}

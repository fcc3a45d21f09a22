package com.zalvitor.mp3.almulk.artinya;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(@Nullable DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// No paths gives true.
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path already gone counts as deleted. Only one that still exists, such as a folder
			// with content, fails.
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
			callback.onComplete(success);
	}
}

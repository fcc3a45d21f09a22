package com.zalvitor.mp3.almulk.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's private file FILENAME, off the main thread, into the map registered under that
 * name, registering a new map when there is none. Answers LOADED, FILE_NOT_FOUND or ERROR, each
 * with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
		String action = "com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.ERROR";
		// A null or empty FILENAME reads nothing and answers ERROR.
		if (fileName != null && fileName.length() > 0) {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			// Registered before loading, so the items read are reachable through the registry
			// under this name.
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				AudioCacheService.registerCacheMap(fileName, cacheMap);
			}
			// A bad line, number or status leaves the answer at ERROR. Items read before the bad
			// line stay in the map.
			try {
				if (cacheMap.load(this, fileName))
					action = "com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.LOADED";
				else
					action = "com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException | RuntimeException e) {
			}
		}
		// Sent in every case, so whoever started the load always hears back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.MERGE_AND_DELETE",
						intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.MERGE_AND_DELETE", false)));
	}
}

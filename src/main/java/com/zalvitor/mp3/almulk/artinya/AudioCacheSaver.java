package com.zalvitor.mp3.almulk.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, off the main thread, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must show a notification at once.
		startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.build());
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
		String action = "com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.ERROR";
		// A map not registered under this name is not read from the file, and the answer is ERROR.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		if (cacheMap != null) {
			try {
				// SAVED is sent only after save returns, so the file is complete when the answer
				// arrives.
				cacheMap.save(this, fileName);
				action = "com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
			}
		}
		// Sent from the worker thread. LocalBroadcastManager delivers it to receivers on the main
		// thread.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName));
	}
}

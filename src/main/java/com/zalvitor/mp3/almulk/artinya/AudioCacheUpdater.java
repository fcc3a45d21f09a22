package com.zalvitor.mp3.almulk.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * cached and DOWNLOADED with PATH's file name in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the one read from that file, else a new one), and that file is saved. Answers SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		// Any other action is dropped without an answer.
		if (intent == null
				|| !"com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.KEY");
		String path = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.PATH");
		String action = "com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			// A map made here is never registered, so it is dropped once saved. When the file is
			// missing the map stays empty and the save creates the file.
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				cacheMap.load(this, fileName);
			}
			// A null PATH makes new File throw NullPointerException, caught below as ERROR. A null
			// KEY changes nothing, yet the file is still saved as SAVED.
			cacheMap.setItemFileName(key, new File(path).getName());
			cacheMap.setCached(key, true);
			// Status last, so a listener sees the item already cached with its file name.
			cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.save(this, fileName);
			action = "com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException | RuntimeException e) {
		}
		// All of the request's extras go back, AUTOPLAY and AUTOPLAY_INTENT included, for the
		// receiver to act on.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}

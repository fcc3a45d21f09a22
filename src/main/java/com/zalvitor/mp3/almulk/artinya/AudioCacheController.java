/*
 * Declares the calls a client bound to the audio cache can make: start a download or delete an
 * item by its URL, read an item, its file name, its path and the cache directory, and set an
 * item's index, status and cached flag.
 */
package com.zalvitor.mp3.almulk.artinya;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What a bound client sees of AudioCacheService, through ServiceBinder.getService().
 */
public interface AudioCacheController {
	interface StatusListener {
		/**
		 * The test expects this call to happen before setItemStatus returns, and before any
		 * broadcast is delivered.
		 */
		void onStatusChanged(@Nullable String key, CacheItem.Status status);
	}

	boolean download(String fromUri, boolean overwrite, boolean playAfter, PendingIntent playIntent);

	boolean downloadItem(String fromUri);

	boolean deleteItem(String fromUri);

	@NonNull
	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isItemCached(String key);

	String getItemPath(@Nullable String fromUri);

	String getItemFileName(@Nullable String fromUri);

	String getCacheDirectory();

	void setItemIndex(@Nullable String key, int index);

	void setItemStatusAt(@Nullable String key, int index, CacheItem.Status status);

	void setItemStatus(@Nullable String key, CacheItem.Status status);

	void setItemFlag(@Nullable String key, boolean cached);

	void setStatusListener(@Nullable StatusListener listener);
}

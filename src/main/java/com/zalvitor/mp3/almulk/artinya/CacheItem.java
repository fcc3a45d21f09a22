package com.zalvitor.mp3.almulk.artinya;

import android.support.annotation.NonNull;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, its index, its
 * status and whether its file is cached.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Never null: an empty name means the item has no file.
	 */
	String fileName = "";
	int index;
	Status status = Status.READY;
	boolean cached;

	/**
	 * A new object on each call, so changing it affects no other caller and no map.
	 */
	@NonNull
	public static CacheItem empty() {
		return new CacheItem();
	}
}

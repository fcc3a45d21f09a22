package com.zalvitor.mp3.almulk.artinya;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio URL of each item mapped to its CacheItem, at most maxSize items: past that the least
 * recently used item is dropped, and its file, if cached, deleted. The files live in the folder
 * "audio" of java.io.tmpdir, which Android sets to the app's cache directory. The methods are
 * synchronized, as the cache file services read and write maps off the main thread.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(@Nullable String key, @Nullable String filePath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCacheController.StatusListener statusListener;
	DeleteListener deleteListener;

	private final int maxSize;
	private final String directory;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(int maxSize, @Nullable DeleteListener listener) {
		this.maxSize = maxSize;
		this.deleteListener = listener;
		this.directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
		// Access order: each get or put moves the entry to the end. The head is the least recently
		// used item, and save writes it first.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put that adds a key, putAll in merge and load included. Only one
				// entry is ever over the limit, so dropping the eldest is enough.
				if (size() <= AudioCacheMap.this.maxSize)
					return false;
				// The entry leaves the map once this returns, so the path is taken from the item
				// now.
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Only a cached item with a file name has a file to delete. Any other entry goes with no
	 * DeleteListener call.
	 */
	private void evict(final String key, CacheItem item) {
		if (!item.cached || item.fileName.length() <= 0)
			return;
		final String filePath = new File(directory, item.fileName).getPath();
		// FileDeleteTask calls back on the main thread, after the lock held during the put is
		// released.
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public final void onComplete(boolean success) {
				// Read when the delete ends, so a listener set after the eviction still hears it.
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleted(key, filePath, success);
			}
		}).execute(filePath);
	}

	/** The key's item, made and added when the key is new. */
	private CacheItem obtain(String key) {
		// Callers hold the lock. With maxSize 0 the new item is evicted at once, and writes to the
		// returned item change nothing.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * The listener is called outside the lock, on the caller's thread, so a slow listener does not
	 * hold other threads out of the map.
	 */
	final void setItemStatus(@Nullable String key, CacheItem.Status status) {
		if (key == null)
			return;
		synchronized (this) {
			obtain(key).status = status;
		}
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	/**
	 * Two separate locks, so another thread may see the new index before the new status.
	 */
	final void setItemStatusAt(@Nullable String key, int index, CacheItem.Status status) {
		setItemIndex(key, index);
		setItemStatus(key, status);
	}

	final synchronized void setItemIndex(@Nullable String key, int index) {
		if (key != null)
			obtain(key).index = index;
	}

	/**
	 * Null is stored as an empty name, which getItemPath and evict take as no file.
	 */
	final synchronized void setItemFileName(@Nullable String key, @Nullable String fileName) {
		if (key != null)
			obtain(key).fileName = fileName != null ? fileName : "";
	}

	final synchronized void setCached(@Nullable String key, boolean cached) {
		if (key != null)
			obtain(key).cached = cached;
	}

	/**
	 * A hit counts as use and moves the item to the end. A miss gives a fresh item outside the
	 * map, so writing to it changes nothing.
	 */
	@NonNull
	final synchronized CacheItem getItem(@Nullable String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * containsKey does not count as use and leaves the eviction order alone.
	 */
	final synchronized boolean hasItem(@Nullable String key) {
		return items.containsKey(key);
	}

	final synchronized boolean isCached(@Nullable String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	@NonNull
	final synchronized String getItemFileName(@Nullable String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	@NonNull
	final synchronized String getItemPath(@Nullable String key) {
		String fileName = getItemFileName(key);
		return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
	}

	/**
	 * Needs no lock: the directory is fixed when the map is made, from java.io.tmpdir as it was
	 * then.
	 */
	@NonNull
	final String getDirectory() {
		return directory;
	}

	/**
	 * A file name for the key's download, from the last segment of its URL, that no item and no
	 * file in the directory uses yet: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
	 */
	@NonNull
	final synchronized String makeFileName(@Nullable String key) {
		String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
		if (segment == null || segment.length() <= 0)
			segment = "audio";
		// dot > 0 keeps a leading dot in the base, so ".mp3" has no extension and its next name is
		// ".mp3-1".
		int dot = segment.lastIndexOf('.');
		String base = dot > 0 ? segment.substring(0, dot) : segment;
		String extension = dot > 0 ? segment.substring(dot) : "";
		String fileName = segment;
		// With "s.mp3" an item's name and "s-1.mp3" an existing file, this returns "s-2.mp3".
		// Nothing is reserved until an item takes the name or the file is made.
		for (int n = 1; isFileNameUsed(fileName); ++n)
			fileName = base + "-" + n + extension;
		return fileName;
	}

	/**
	 * The caller holds the lock. Each call scans every item.
	 */
	private boolean isFileNameUsed(String fileName) {
		if (new File(directory, fileName).exists())
			return true;
		for (CacheItem item : items.values())
			if (fileName.equals(item.fileName))
				return true;
		return false;
	}

	/** Puts every item of other into this map, in place of an item with the same key. */
	final void merge(@NonNull AudioCacheMap other) {
		// Copies other under its lock, then puts under this one, never holding both, so two maps
		// merging into each other cannot deadlock.
		LinkedHashMap<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			// Merged items count as most recently used, in other's order, and may evict this map's
			// oldest items and delete their files.
			items.putAll(copy);
		}
	}

	/**
	 * Writes the map to the app's private file fileName, one line per item, least recently used
	 * first: key, file name, index, status and cached, separated by tabs.
	 */
	final synchronized void save(@NonNull Context context, @NonNull String fileName) throws IOException {
		Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
				StandardCharsets.UTF_8);
		try {
			// Iterating entrySet is not use, so saving keeps the order. Keys and file names must
			// hold no tab or newline.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.index + "\t"
						+ item.status.name() + "\t" + item.cached + "\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads the items that save wrote to the app's private file fileName into this map, in place of
	 * items with the same key. Returns false when there is no such file.
	 */
	final synchronized boolean load(@NonNull Context context, @NonNull String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);
		if (!file.exists())
			return false;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// With limit -1, empty fields at the end are kept, so the field count is always
				// the tab count plus one.
				String[] fields = line.split("\t", -1);
				// Stops the load. Lines read before stay in the map.
				if (fields.length != 5)
					throw new IOException("Bad cache line: " + line);
				CacheItem item = new CacheItem();
				item.fileName = fields[1];
				// parseInt and valueOf throw RuntimeException on bad input. parseBoolean never
				// throws: anything but "true", in any case, is false.
				item.index = Integer.parseInt(fields[2]);
				item.status = CacheItem.Status.valueOf(fields[3]);
				item.cached = Boolean.parseBoolean(fields[4]);
				// Put in file order, so the last line ends most recently used, as when saved. More
				// lines than maxSize evict the earliest ones and delete their files.
				items.put(fields[0], item);
			}
		} finally {
			reader.close();
		}
		// An empty file still counts as found, with no items read.
		return true;
	}
}

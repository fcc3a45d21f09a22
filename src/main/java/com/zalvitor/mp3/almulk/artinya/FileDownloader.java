/*
 * Runs download requests one at a time on the IntentService worker thread. Each request first has
 * its target checked, then DOWNLOADING is sent and an HTTP connection is opened. Non-2xx codes and
 * listed MIME types are rejected, and the body is then streamed into the file through copy. Every
 * reply copies all of the request's extras, so a receiver can tell which request it answers. The
 * destroyed flag is set by onDestroy on the main thread and read by copy on the worker thread; it
 * is the only way a running transfer is stopped.
 */
package com.zalvitor.mp3.almulk.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Downloads FROM_URI to TO_PATH, one request at a time off the main thread, and reports each step
 * as a local broadcast that carries all of the request's extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED when the service is destroyed before the
 * transfer ends. No partial file is left at TO_PATH after ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
	/**
	 * Volatile because it is written on the main thread and read on the worker thread inside copy.
	 */
	private volatile boolean destroyed;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@NonNull
	private static Intent reply(@NonNull String action, @NonNull Intent request) {
		return new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request);
	}

	private void send(@NonNull Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendError(@NonNull Intent request, @NonNull String message) {
		send(reply("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.ERROR", request)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null)
			return;
		String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH"));
		// An existing file without OVERWRITE ends the request with ERROR alone: no DOWNLOADING is
		// sent and the file is left untouched.
		if (file.exists() && !intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.OVERWRITE", false)) {
			sendError(intent, "File already exists: " + file.getPath());
			return;
		}
		// Sent before connecting, so a connection failure shows up as DOWNLOADING followed by
		// ERROR.
		send(reply("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Performs the request. For example, a 404 reply gives an ERROR whose message starts
			// with "HTTP 404 ", and the return still passes through the finally block that
			// disconnects.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zalvitor.mp3.almulk.artinya.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, trimmed and lower-cased: "Text/HTML;
			// charset=utf-8" becomes "text/html", so list entries must be lower case. If either
			// the header or the list is missing, any type passes.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
				return;
			}
			// The length is -1 when the server sends none, and copy passes that on as TOTAL_BYTES.
			if (copy(connection.getInputStream(), file, intent, connection.getContentLengthLong()))
				send(reply("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADED", intent));
			else
				send(reply("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.CANCELLED", intent));
		} catch (IOException | RuntimeException e) {
			// A URL that is not HTTP fails the cast with a RuntimeException, and it is reported as
			// ERROR just like an I/O failure.
			sendError(intent, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Writes the body to file with PROGRESS at most every quarter second. Returns false when the
	 * service was destroyed first. Deletes the file unless the copy completes.
	 */
	private boolean copy(InputStream in, File file, Intent request, long total) throws IOException {
		// Becomes true only when the stream ends; an early return or an exception leaves it false,
		// so the finally block deletes the partial file.
		boolean complete = false;
		// Creates or truncates the file, so with OVERWRITE a failed copy removes the former file
		// as well.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long progress = 0;
			long lastReport = 0;
			int count;
			while ((count = in.read(buffer)) >= 0) {
				// Checked once per read, so a cancel takes effect only when a blocked read
				// returns.
				if (destroyed)
					return false;
				out.write(buffer, 0, count);
				progress += count;
				long now = System.currentTimeMillis();
				// Because lastReport starts at 0, the first chunk always reports. The final byte
				// count may go unreported, since DOWNLOADED follows instead.
				if (now - lastReport >= 250) {
					lastReport = now;
					send(reply("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.PROGRESS", request)
							.putExtra("com.zalvitor.mp3.almulk.artinya.extra.PROGRESS_BYTES", progress)
							.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TOTAL_BYTES", total));
				}
			}
			complete = true;
		} finally {
			in.close();
			out.close();
			if (!complete)
				file.delete();
		}
		// Reached only after the stream has ended.
		return true;
	}
}

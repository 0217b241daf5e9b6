/*
 * Saves a JPEG byte array to a new time-stamped file in a Pictures sub-folder named after the app
 * and reports the path or the failure through a Callback. One shared instance is kept per process.
 * It is built from the application context, so the static field never holds an activity.
 */
package com.garvivel.HeartBeatMonitor;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes pictures to the public Pictures folder, in a sub-folder named after the app. The
 * callbacks run on the caller's thread.
 */
public class FileStore {
	private static FileStore sInstance;
	private final String mAppName;

	public interface Callback {
		void onSuccess(byte[] data, String path);

		void onError(FileStoreException e);
	}

	public static class FileStoreException extends Exception {
		private static final long serialVersionUID = 1L;

		public FileStoreException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private FileStore(Context context) {
		mAppName = context.getString(R.string.app_name);
	}

	/**
	 * Synchronized so that two first calls can't each build an instance. Only the first caller's
	 * context is used; later contexts are ignored.
	 */
	public static synchronized FileStore getInstance(Context context) {
		if (sInstance == null)
			sInstance = new FileStore(context.getApplicationContext());
		return sInstance;
	}

	/** Writes data to a new IMG_yyyyMMdd_HHmmss_SSS.jpg and reports its path or the reason it failed. */
	public void saveMediaFile(byte[] data, Callback callback) {
		// The stamp runs to milliseconds, so saves within the same second still get different
		// names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mAppName);
		File file = new File(dir, "IMG_" + timeStamp + ".jpg");
		// The result is not checked. If the folder can't be made, opening the stream below throws
		// and onError reports it, as the unwritable-folder test expects.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			// The cause keeps the IOException, and the return skips onSuccess, so exactly one
			// callback runs per call.
			callback.onError(new FileStoreException(e.getMessage(), e));
			return;
		}
		callback.onSuccess(data, file.getPath());
	}
}

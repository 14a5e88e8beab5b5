/*
 * Takes one path in execute, deletes that file in doInBackground, and passes File.delete's result
 * to the callback in onPostExecute.
 */
package com.miritix.oumousangare;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the result to the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. File.delete gives false for a missing file or a non-empty
		// directory rather than throwing.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}

}

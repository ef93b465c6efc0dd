/*
 * Callbacks mirroring the background task's stages; the finish callback also carries a detection
 * flag.
 */
package com.galnenia.avabel;

public interface AsyncCallback {
	public abstract void onPreExecute();
	public abstract void onProgressUpdate(int progress);
	public abstract void onPostExecute(String result, boolean is_detected);
	public abstract void onCancelled();
}

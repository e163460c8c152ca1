/*
 * Callback given total and downloaded sizes; it returns a status string.
 */
package me.welvilix.newgirl.task;

public interface MyProgressListener {
	String onProgress(long totalSize, long downloadedSize);
}

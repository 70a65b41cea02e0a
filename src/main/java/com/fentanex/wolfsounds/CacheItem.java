/*
 * The fields are package-private and volatile: AudioCacheMap and the services write them on their
 * own threads, and callers read them through the public getters. key is fixed at construction.
 */
package com.fentanex.wolfsounds;

/**
 * One cached URL: its key, the name of its file in the cache directory, its download status and
 * progress, and whether its file is downloaded.
 */
public class CacheItem {

	public enum DownloadStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	final String key;
	/**
	 * Starts as "" rather than null, so getPath can test its length.
	 */
	volatile String filename = "";
	volatile DownloadStatus status = DownloadStatus.READY;
	volatile int progress;
	volatile boolean downloaded;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * The item for a key that the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	/**
	 * A snapshot made field by field; later writes to either item do not reach the other.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem(key);
		item.filename = filename;
		item.status = status;
		item.progress = progress;
		item.downloaded = downloaded;
		return item;
	}

	public String getKey() {
		return key;
	}

	public String getFilename() {
		return filename;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}

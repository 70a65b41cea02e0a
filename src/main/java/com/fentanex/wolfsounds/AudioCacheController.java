/*
 * Item methods take a string key and read or set one field of that key's item, while download and
 * deleteDownload act on a URL and return a boolean.
 */
package com.fentanex.wolfsounds;

/**
 * What in-package clients ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheController {

	/**
	 * Stored on AudioCacheMap as statusListener; AudioCacheMap.setStatus calls it only when an
	 * item's status really changes.
	 */
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.DownloadStatus status);
	}

	CacheItem getItem(String key);

	boolean containsItem(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	void setItemStatus(String key, CacheItem.DownloadStatus status);

	void setItemProgress(String key, int progress);

	void setItemDownloaded(String key, boolean downloaded);

	boolean download(String url);

	boolean deleteDownload(String uri);

	/**
	 * Registers the one listener that hears every status change of the active map.
	 */
	void setCacheStatusListener(CacheStatusListener listener);
}

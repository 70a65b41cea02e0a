/*
 * Holds the service given at construction and returns it unchanged; getService is package-private,
 * so only in-package code such as AudioCacheHost reaches the service this way.
 */
package com.fentanex.wolfsounds;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: hands the service to clients in this package.
 */
public class ServiceBinder extends Binder {

	private final AudioCacheService service;

	ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	AudioCacheService getService() {
		return service;
	}
}

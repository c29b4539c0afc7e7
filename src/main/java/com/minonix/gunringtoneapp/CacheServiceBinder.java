package com.minonix.gunringtoneapp;

import android.os.Binder;

/**
 * Hands a bound client the service's interface.
 */
public class CacheServiceBinder<T> extends Binder {
	private final T service;

	public CacheServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}

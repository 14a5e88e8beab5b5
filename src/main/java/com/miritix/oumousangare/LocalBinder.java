/*
 * Wraps the service in a Binder so a client in the same process can reach it through getService.
 */
package com.miritix.oumousangare;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}

}

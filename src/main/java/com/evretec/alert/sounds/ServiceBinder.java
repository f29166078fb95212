package com.evretec.alert.sounds;

/**
 * The Binder that AudioCacheService hands a bound client.
 */
public class ServiceBinder<T> extends AudioService.LocalBinder<T> {
    public ServiceBinder(T service) {
        super(service);
    }
}

package com.s.di;

/**
 * The service ProvidedServiceFactory hands out, a new one on every get().
 */
public final class ProvidedService {
}

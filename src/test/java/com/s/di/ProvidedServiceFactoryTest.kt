/*
 * Checks that getInstance returns one shared factory and that each get on it builds a new
 * ProvidedService, compared by identity.
 */
package com.s.di

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class ProvidedServiceFactoryTest {
    @Test
    fun eachGetBuildsANewServiceFromTheOneFactory() {
        val factory = ProvidedServiceFactory.getInstance()
        assertSame(factory, ProvidedServiceFactory.getInstance())

        val services = List(3) { factory.get() as ProvidedService }

        assertNotSame(services[0], services[1])
        assertNotSame(services[1], services[2])
    }
}

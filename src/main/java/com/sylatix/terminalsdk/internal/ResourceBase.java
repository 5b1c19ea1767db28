/*
 * Gives subclasses access to resources through the ResourceProvider handed in by the library's
 * user. openResource wraps the provider's stream in a UTF-8 reader and records the raw stream
 * under the resource name. closeResource looks that name up again and closes the stream, so each
 * open must be paired with a close on the same name.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Base of the types that read resource files through the user's ResourceProvider.
 */
abstract class ResourceBase {

    private final ResourceProvider resourceProvider;
    private final HashMap<String, InputStream> openStreams = new HashMap<>();

    ResourceBase(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    final boolean hasResource(String name) {
        return resourceProvider.hasResource(name);
    }

    /** Opens the named resource as UTF-8 text; closeResource closes it. */
    final BufferedReader openResource(String name) throws LibraryCheckedException {
        InputStream stream;
        try {
            stream = resourceProvider.openResource(name);
        } catch (IOException e) {
            // An I/O failure from the provider is turned into a checked library exception with
            // code X0132, and nothing is recorded in openStreams.
            throw new LibraryCheckedException(ExceptionCode.X0132);
        }
        openStreams.put(name, stream);
        return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    final void closeResource(String name) {
        // Removing the entry before closing means a second close on the same name finds nothing
        // and does nothing.
        InputStream stream = openStreams.remove(name);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Nothing is left to read from it.
            }
        }
    }
}

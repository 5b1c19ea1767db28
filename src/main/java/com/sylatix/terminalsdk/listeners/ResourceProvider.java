package com.sylatix.terminalsdk.listeners;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the library's resource files (tag tables and the like); handed in by the library's user.
 */
public interface ResourceProvider {

    boolean hasResource(String name);

    InputStream openResource(String name) throws IOException;
}

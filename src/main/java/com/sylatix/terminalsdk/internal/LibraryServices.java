/*
 * Gives one shared access point for library information and for the names of the available reader
 * and activate profiles. The constructor and each public method first call verifyEnvironment,
 * which runs a reflective check and lets any failure escape unchecked, so nothing is returned when
 * the check fails.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.LibraryServicesInterface;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.objects.LibraryInformation;

import java.util.HashSet;
import java.util.Set;

public final class LibraryServices implements LibraryServicesInterface {

private static LibraryServices instance;
/**
 * Private constructor to force the use of singleton.
 */
private LibraryServices() {
    verifyEnvironment();
}

/**
 * Return the instance of this object.
 *
 * @return The instance of this object.
 */
public static final LibraryServices getInstance() {
    // Created lazily on the first call. If the constructor's check throws, instance stays null and
    // the next call tries again.
    if (instance == null) {
        instance = new LibraryServices();
    }
    return instance;
}

/**
 * {@inheritDoc}
 */
@Override
public final LibraryInformation getLibraryInformation() {
    verifyEnvironment();
    LibraryInformation libraryInformation = LibraryInformation.getInstance();
    // Refreshed on each call before it is returned.
    libraryInformation.refreshLibraryInformation();
    return libraryInformation;
}

/**
 * {@inheritDoc}
 */
@Override
public final Set<String> getAvailableReaderProfiles() {
    verifyEnvironment();
    Set<String> availableReaderProfiles = new HashSet<String>();
    try {
        ProfileRegistry profileRegistry = ProfileRegistry.getInstance();
        // The registry's own key set replaces the empty HashSet. The empty set remains only when
        // getting the registry or its profiles throws LibraryUncheckedException.
        availableReaderProfiles = profileRegistry.readerProfiles.keySet();
    } catch (LibraryUncheckedException e) {
        // It means no reader profiles return empty set.
    }
    return availableReaderProfiles;
}

/**
 * {@inheritDoc}
 */
@Override
public final Set<String> getAvailableActivateProfiles() {
    verifyEnvironment();
    Set<String> availableActivateProfiles = new HashSet<String>();
    try {
        ProfileRegistry profileRegistry = ProfileRegistry.getInstance();
        availableActivateProfiles = profileRegistry.activateProfiles.keySet();
    } catch (LibraryUncheckedException e) {
        // It means no activate profiles return empty set.
    }
    return availableActivateProfiles;
}

@Override
public final String toString() {
    return super.toString();
}

static {
    Dashboard = 217;
}

// Runs the runtime check and rethrows its failure, unwrapped where possible.
private static void verifyEnvironment() {
    try {
        // The inner catch gets the cause of the caught Throwable through a method named by
        // decodeName. It throws that cause if there is one, otherwise the original Throwable.
        try {
            ((Class<?>) ClassLookup.find(6642, '\0', 38)).getMethod("", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Throwable e) {
            Throwable cause;
            try {
                Object[] name = new Object[1];
                decodeName((short) -1, name);
                cause = (Throwable) Throwable.class.getMethod((String) name[0], (Class<?>[]) null).invoke(e, (Object[]) null);
            } catch (Throwable e2) {
                Throwable inner = e2.getCause();
                if (inner != null) {
                    throw inner;
                }
                throw e2;
            }
            if (cause != null) {
                throw cause;
            }
            throw e;
        }
    } catch (Throwable undeclared) {
        throw rethrow(undeclared);
    }
}

// Decodes an obfuscated method name from nameBytes into dest[0].
private static void decodeName(final short delta, Object [] dest) {
    // Builds an eight-byte string. The first byte is fixed, and each next byte is the previous one
    // plus the nameBytes entry after delta + 4, minus 9.
    int i = delta + 4;
    byte[] s = nameBytes;
    byte[] buffer = new byte[8];
    int total = 103;
    int offset = 0;
    if (null == s) {
        total = 7 + 103 - 9;
    }
    while (true) {
        buffer[offset] = (byte) total;
        i += 1;
        if (offset == 7) {
            dest[0] = new String(buffer, 0);
            return;
        }
        offset = offset + 1;
        total = total + s[i] - 9;
    }
}

/**
 * The unchecked cast lets a checked Throwable escape verifyEnvironment without a throws clause,
 * and the method never returns normally.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
}

private static byte[] nameBytes = {};
public static final int Dashboard;
}

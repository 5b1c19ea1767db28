package com.sylatix.terminalsdk.objects;

/**
 * Information about the library: its version, read from its package.
 */
public final class LibraryInformation {

    private static LibraryInformation instance;
    private String version = "";

    private LibraryInformation() {
    }

    public static LibraryInformation getInstance() {
        if (instance == null) {
            instance = new LibraryInformation();
        }
        return instance;
    }

    /** Reads the version again; empty when the package does not name one. */
    public void refreshLibraryInformation() {
        String implementationVersion = LibraryInformation.class.getPackage().getImplementationVersion();
        version = implementationVersion != null ? implementationVersion : "";
    }

    public String getVersion() {
        return version;
    }
}

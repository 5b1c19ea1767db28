package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.objects.LibraryInformation;

import java.util.Set;

/**
 * Library-wide services: information about the library and the profiles it holds.
 */
public interface LibraryServicesInterface {

    LibraryInformation getLibraryInformation();

    Set<String> getAvailableReaderProfiles();

    Set<String> getAvailableActivateProfiles();
}

package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.iso8825.TlvList;

import java.util.HashMap;

/**
 * The reader and activate profiles the library holds, each a named TLV list.
 */
public final class ProfileRegistry {

    private static ProfileRegistry instance;
    final HashMap<String, TlvList> readerProfiles = new HashMap<>();
    final HashMap<String, TlvList> activateProfiles = new HashMap<>();

    private ProfileRegistry() {
    }

    public static ProfileRegistry getInstance() throws LibraryUncheckedException {
        if (instance == null) {
            instance = new ProfileRegistry();
        }
        return instance;
    }

    /** The TLV list of the named reader profile, else of the named activate profile, else null. */
    TlvList getTlvList(String name) {
        TlvList list = readerProfiles.get(name);
        return list != null ? list : activateProfiles.get(name);
    }
}

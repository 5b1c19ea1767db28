package com.sylatix.terminalsdk.internal;

/**
 * Names of the resource files the library reads through its ResourceProvider.
 */
final class ConfigHolder {

    static final String tablesCResource = "tags_c.json";
    static final String tablesEResource = "tags_e.json";
    static final String tablesBResource = "tags_b.json";
    static final String tablesFResource = "tags_f.json";

    private ConfigHolder() {
    }
}

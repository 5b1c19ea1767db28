package com.sylatix.terminalsdk.exception;

/**
 * Codes of the library's failures.
 */
public enum ExceptionCode {
    /** A tag table could not be read. */
    X0132,
    /** A tag table is not valid JSON. */
    X0133,
    /** The type was used before it was initialized. */
    X6F30,
    /** A tag table has no data dictionary. */
    X6F31,
    /** A tag table's data dictionary is empty. */
    X6F32,
    /** A required argument is missing. */
    X6F42,
    /** A CA public key value is not valid hex. */
    XCA02,
    /** A CA public key value could not be read. */
    XCA03,
    /** A CA public key does not match its checksum. */
    XCA04
}

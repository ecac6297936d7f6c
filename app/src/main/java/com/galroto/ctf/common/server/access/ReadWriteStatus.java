package com.galroto.ctf.common.server.access;

/**
 * What the site lets its users change, given the numbers of users against the licensed limits.
 */
public enum ReadWriteStatus {

    /** All users may make changes. */
    ReadWriteAny,
    /** Only changes to source code management are allowed. */
    ReadWriteSCM,
    /** Nothing may be changed, source code management data may still be read. */
    ReadOnlySCM,
    /** Nothing may be changed. */
    ReadOnlyAny
}

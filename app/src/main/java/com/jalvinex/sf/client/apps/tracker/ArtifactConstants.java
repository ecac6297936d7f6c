package com.jalvinex.sf.client.apps.tracker;

/**
 * Byte limits for artifact text; the parse limit is a tenth of the storage limit.
 */
public class ArtifactConstants {

    /** The maximun number of bytes stored for text artifact field */
    public static final int MAX_TEXT_SIZE = 100000;

    /** The maximun number of bytes of an artifact field using in parsing artifact fields */
    public static final int MAX_PARSABLE_TEXT_SIZE = 10000;

}

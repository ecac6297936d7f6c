/*
 * String constants for custom events: the two supported SOAP API levels, the event wildcard, the
 * mode names, the SOAP data object class name for each level, and a delimiter.
 */
package com.jalvinex.sf.server.apps.sfmain.event;

public class CustomEventConstants {

    public static final String API_LEVEL_61 = "6.1";
    public static final String API_LEVEL_62 = "6.2";
    public static final String EVENT_WILDCARD = "*";
    public static final String MODE_SYNCHRONOUS = "synchronous";
    public static final String MODE_PRE = "pre";
    public static final String MODE_ASYNCHRONOUS = "asynchronous";
    public static final String MODE_POST = "post";
    public static final String SOAP_61_DO_CLASS_NAME = "com.galroto.ce.soap60.webservices.cemain.ObjectSoapDO";
    /**
     * Same value as the 6.1 name, so both levels use one class.
     */
    public static final String SOAP_62_DO_CLASS_NAME = "com.galroto.ce.soap60.webservices.cemain.ObjectSoapDO";
    public static final String DELIM = ".";
}

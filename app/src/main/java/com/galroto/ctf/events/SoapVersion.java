package com.galroto.ctf.events;

/**
 * The SOAP API version whose data objects a custom event handler works with.
 */
public enum SoapVersion {
    /** The SOAP 6.0 API. */
    SOAP_60
}

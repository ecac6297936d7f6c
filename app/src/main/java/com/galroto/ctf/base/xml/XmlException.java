package com.galroto.ctf.base.xml;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an XML document cannot be read or parsed.
 */
public class XmlException extends SfApplicationException {

    private static final long serialVersionUID = -6312866423361846577L;

    /**
     * @param message what failed
     */
    public XmlException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the parser or I/O exception
     */
    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the parser or I/O exception
     */
    public XmlException(Throwable cause) {
        super(cause);
    }
}

/*
 * Exception reporting a problem with an event JAR.
 */
package com.jalvinex.sf.server.apps.sfmain.event;

import com.galroto.ctf.base.SfApplicationException;

public class InvalidEventJarException extends SfApplicationException {

    private static final long serialVersionUID = 4838816449417689380L;

    /**
     * Only this form adds the "JAR Parse Exception: " prefix; the other passes its message
     * unchanged along with the cause.
     */
    public InvalidEventJarException(String message) {
        super("JAR Parse Exception: " + message);
    }

    public InvalidEventJarException(String message, Exception wrapped) {
        super(message, wrapped);
    }

}

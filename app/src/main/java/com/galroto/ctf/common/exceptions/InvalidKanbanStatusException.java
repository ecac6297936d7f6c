package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a kanban status or its limits are not valid.
 */
public class InvalidKanbanStatusException extends SfApplicationException {

    private static final long serialVersionUID = -528897057320314071L;

    /**
     * @param message the error message
     */
    public InvalidKanbanStatusException(String message) {
        super(message);
    }
}

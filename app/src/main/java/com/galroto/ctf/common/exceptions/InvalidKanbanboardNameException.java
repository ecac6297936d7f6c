package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the name of a kanban board is not valid.
 */
public class InvalidKanbanboardNameException extends SfApplicationException {

    private static final long serialVersionUID = -58172009641927803L;

    public static final String CODE_INVALID_KANBANBOARD_NAME = "The kanban board name is not valid";

    public InvalidKanbanboardNameException() {
        super(CODE_INVALID_KANBANBOARD_NAME);
    }

    /**
     * @param message the error message
     */
    public InvalidKanbanboardNameException(String message) {
        super(message);
    }
}

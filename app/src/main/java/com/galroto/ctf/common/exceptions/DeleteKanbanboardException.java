package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a kanban board cannot be deleted.
 */
public class DeleteKanbanboardException extends SfApplicationException {

    private static final long serialVersionUID = -442830833025880983L;

    /**
     * @param message the error message
     */
    public DeleteKanbanboardException(String message) {
        super(message);
    }
}

package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a kanban board cannot be made the default one.
 */
public class KanbanboardSetDefaultException extends SfApplicationException {

    private static final long serialVersionUID = -816944443311436137L;

    public static final String CODE_KANBANBOARD_SET_DEFAULT = "The kanban board cannot be made the default board";

    public KanbanboardSetDefaultException() {
        super(CODE_KANBANBOARD_SET_DEFAULT);
    }
}

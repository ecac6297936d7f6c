package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a kanban board is used before it is configured.
 */
public class KanbanboardNotConfiguredException extends SfApplicationException {

    private static final long serialVersionUID = 462815603026463770L;

    public static final String CODE_KANBANBOARD_NOT_CONFIGURED = "The kanban board is not configured";

    public KanbanboardNotConfiguredException() {
        super(CODE_KANBANBOARD_NOT_CONFIGURED);
    }
}

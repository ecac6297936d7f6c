package com.jalvinex.sf.server.services.core;

/**
 * A list of the projects and folders above an object, from the top, as {@link PathRow}s.
 */
public class PathList extends CustomDataList<PathRow> {

    private static final long serialVersionUID = -4603487493329322189L;
}

package com.jalvinex.sf.server.services.core;

/**
 * A list of requests for new projects, as {@link ProjectRequestRow}s.
 */
public class ProjectRequestList extends CustomDataList<ProjectRequestRow> {

    private static final long serialVersionUID = -4026341691770054105L;
}

package com.jalvinex.sf.server.services.core;

/**
 * A list of project membership requests, as {@link ProjectMembershipRequestRow}s.
 */
public class ProjectMembershipRequestList extends CustomDataList<ProjectMembershipRequestRow> {

    private static final long serialVersionUID = -8088119910598118012L;
}

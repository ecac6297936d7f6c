package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.services.user.UserListFilter;

/**
 * The columns of a {@link ProjectMemberList} that filters can be set on, those of a user list.
 */
public class ProjectMemberListFilter extends UserListFilter {

    private static final long serialVersionUID = 3525609723914032372L;
}

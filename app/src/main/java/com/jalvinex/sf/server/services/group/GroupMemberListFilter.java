package com.jalvinex.sf.server.services.group;

import com.jalvinex.sf.server.services.user.UserListFilter;

/**
 * The columns of a {@link GroupMemberList} that filters can be set on, those of a user list.
 */
public class GroupMemberListFilter extends UserListFilter {

    private static final long serialVersionUID = -2152499045409958566L;
}

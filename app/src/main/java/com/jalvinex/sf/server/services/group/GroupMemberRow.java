package com.jalvinex.sf.server.services.group;

import com.jalvinex.sf.server.services.user.UserRow;

/**
 * A row of a {@link GroupMemberList}: a member of a user group.
 */
public class GroupMemberRow extends UserRow {

    private static final long serialVersionUID = -1823142116553739826L;
}

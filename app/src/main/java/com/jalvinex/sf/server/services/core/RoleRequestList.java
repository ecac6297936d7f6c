package com.jalvinex.sf.server.services.core;

/**
 * A list of role requests, as {@link RoleRequestRow}s.
 */
public class RoleRequestList extends CustomDataList<RoleRequestRow> {

    private static final long serialVersionUID = -4635797287264151851L;
}

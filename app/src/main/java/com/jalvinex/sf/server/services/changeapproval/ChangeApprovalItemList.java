package com.jalvinex.sf.server.services.changeapproval;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of pending change transactions of items.
 */
public class ChangeApprovalItemList extends CustomDataList<ChangeApprovalItemRow> {

    private static final long serialVersionUID = -5926180373914221137L;
}

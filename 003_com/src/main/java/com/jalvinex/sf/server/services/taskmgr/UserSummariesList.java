package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.DataList;

// H12-WIP
public class UserSummariesList extends DataList<UserSummariesRow> {
}

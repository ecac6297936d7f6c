package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.DataRow;

// H12-WIP
public class ForumRow extends DataRow {
}

package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.DataRow;

// H12-WIP
public class OutstandingReviewRow extends DataRow {
}

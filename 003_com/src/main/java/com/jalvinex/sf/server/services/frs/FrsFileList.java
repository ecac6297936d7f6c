package com.jalvinex.sf.server.services.frs;

// H13 WORK IN PROGRESS
public class FrsFileList extends com.jalvinex.sf.server.services.core.DataList<FrsFileRow> {
}

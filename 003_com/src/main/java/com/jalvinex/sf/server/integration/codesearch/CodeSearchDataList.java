package com.jalvinex.sf.server.integration.codesearch;

// H13 WORK IN PROGRESS
public class CodeSearchDataList extends com.jalvinex.sf.server.services.core.DataList<CodeSearchDataRow> {
}

package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class RepositoryAccessRequestList extends com.jalvinex.sf.server.services.core.DataList<RepositoryAccessRequestRow> {
}

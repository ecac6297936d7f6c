package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class ScmFileList extends com.jalvinex.sf.server.services.core.DataList<ScmFileRow> {
}

package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class RepositoryRow extends com.jalvinex.sf.server.services.core.DataRow {
}

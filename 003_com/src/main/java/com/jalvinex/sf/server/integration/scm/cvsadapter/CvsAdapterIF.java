package com.jalvinex.sf.server.integration.scm.cvsadapter;

// H13 WORK IN PROGRESS
public interface CvsAdapterIF {
}

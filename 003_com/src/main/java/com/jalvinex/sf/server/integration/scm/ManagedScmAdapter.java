package com.jalvinex.sf.server.integration.scm;

// H13 WORK IN PROGRESS
public abstract class ManagedScmAdapter {
}

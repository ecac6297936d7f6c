package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class InvalidCommitMessageException extends com.galroto.ctf.base.SfApplicationException {
    public InvalidCommitMessageException(String m) { super(m); }
}

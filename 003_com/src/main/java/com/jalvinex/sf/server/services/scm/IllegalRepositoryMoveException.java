package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class IllegalRepositoryMoveException extends com.galroto.ctf.base.SfApplicationException {
    public IllegalRepositoryMoveException(String m) { super(m); }
}

package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class NoSuchRepositoryException extends com.galroto.ctf.base.SfApplicationException {
    public NoSuchRepositoryException(String m) { super(m); }
}

package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class CouldNotCreateRepositoryException extends com.galroto.ctf.base.SfApplicationException {
    public CouldNotCreateRepositoryException(String m) { super(m); }
}

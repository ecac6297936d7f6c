package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class ScmLimitationException extends com.galroto.ctf.base.SfApplicationException {
    public ScmLimitationException(String m) { super(m); }
}

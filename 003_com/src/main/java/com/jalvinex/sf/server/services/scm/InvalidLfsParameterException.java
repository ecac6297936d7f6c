package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class InvalidLfsParameterException extends com.galroto.ctf.base.SfApplicationException {
    public InvalidLfsParameterException(String m) { super(m); }
}

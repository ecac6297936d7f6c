package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class NoSuchReplicaException extends com.galroto.ctf.base.SfApplicationException {
    public NoSuchReplicaException(String m) { super(m); }
}

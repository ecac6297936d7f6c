package com.jalvinex.sf.server.services.scm;

// H13 WORK IN PROGRESS
public class CouldNotCreateReplicaException extends com.galroto.ctf.base.SfApplicationException {
    public CouldNotCreateReplicaException(String m) { super(m); }
}

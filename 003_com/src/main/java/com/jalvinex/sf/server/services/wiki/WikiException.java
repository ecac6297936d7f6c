package com.jalvinex.sf.server.services.wiki;

// H13 WORK IN PROGRESS
public class WikiException extends com.galroto.ctf.base.SfApplicationException {
    public WikiException(String m) { super(m); }
}

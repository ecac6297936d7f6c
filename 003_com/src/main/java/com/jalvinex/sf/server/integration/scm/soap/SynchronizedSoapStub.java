package com.jalvinex.sf.server.integration.scm.soap;

// H13 WORK IN PROGRESS
public class SynchronizedSoapStub {
}

// Small working replacement for a service class of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.cemain;

/** The main service that ApiTool makes with its no-argument constructor; its one operation, getSessionId, callers reach through ClientSoapStubFactory. */
public class GalroToSoap {
}

// Small working replacement for a service interface of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.planning;

/** A service of the SOAP API that ApiTool loads by name; the project calls none of its operations through it. */
public interface IPlanningAppSoap {
}

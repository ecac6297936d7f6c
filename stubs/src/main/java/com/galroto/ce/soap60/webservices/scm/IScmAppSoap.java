// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.scm;

/**
 * The source code management service of the SOAP API. The project's velocity tool (ApiTool) loads it by name; it calls none of its
 * operations.
 */
public interface IScmAppSoap {
}

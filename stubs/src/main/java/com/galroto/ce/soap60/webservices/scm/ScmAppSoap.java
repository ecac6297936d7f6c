// Small working replacement for a service class of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.scm;

/** The service that ApiTool makes with its no-argument constructor and puts behind a proxy of IScmAppSoap. */
public class ScmAppSoap implements IScmAppSoap {
}

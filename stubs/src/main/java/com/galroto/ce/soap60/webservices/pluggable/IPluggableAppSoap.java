// Small working replacement for the integrated application service interface of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.pluggable;

/**
 * The integrated application service of the SOAP API, served at
 * &lt;site&gt;/ce-soap60/services/PluggableApp. The project calls none of its operations.
 */
public interface IPluggableAppSoap {
}

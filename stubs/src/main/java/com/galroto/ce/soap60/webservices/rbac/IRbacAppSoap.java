// Small working replacement for the role service interface of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.rbac;

/**
 * The role based access control service of the SOAP API, served at
 * &lt;site&gt;/ce-soap60/services/RbacApp. The project calls none of its operations.
 */
public interface IRbacAppSoap {
}

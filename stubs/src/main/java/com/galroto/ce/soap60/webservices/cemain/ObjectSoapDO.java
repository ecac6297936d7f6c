// Small working replacement for a data class of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.cemain;

/**
 * The SOAP data object of an object of the site. RegisteredEventProcessor loads it by name for the API levels a
 * customization's event.xml may name (6.1, 6.2); the project uses none of its members.
 */
public class ObjectSoapDO {
}

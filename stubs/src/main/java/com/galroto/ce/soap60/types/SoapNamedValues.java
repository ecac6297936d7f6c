// Small working replacement for a value type of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.types;

/** ApiTool makes empty arrays of this type for the calls of its API level. */
public class SoapNamedValues {
}

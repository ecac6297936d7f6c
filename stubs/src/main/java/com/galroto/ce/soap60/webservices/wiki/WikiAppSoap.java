// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.wiki;

/**
 * The client of the wiki service of the SOAP API (ApiTool makes one with its no-argument constructor).
 */
public class WikiAppSoap implements IWikiAppSoap {
}

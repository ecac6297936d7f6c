// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.news;

/**
 * The client of the news service of the SOAP API (ApiTool makes one with its no-argument constructor).
 */
public class NewsAppSoap implements INewsAppSoap {
}

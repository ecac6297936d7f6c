// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.taskmgr;

/**
 * The client of the tasks service of the SOAP API (ApiTool makes one with its no-argument constructor).
 */
public class TaskAppSoap implements ITaskAppSoap {
}

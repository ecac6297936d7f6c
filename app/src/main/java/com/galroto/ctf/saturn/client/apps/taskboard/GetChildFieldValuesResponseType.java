/*
 * Outcome codes the child field values endpoint sets on its response.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public enum GetChildFieldValuesResponseType {

	Success,
	
	ErrorFetchingFieldValues
		
}

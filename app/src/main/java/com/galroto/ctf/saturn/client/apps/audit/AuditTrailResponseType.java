/*
 * Four outcomes an AuditTrailResponse reports as its response type.
 */
package com.galroto.ctf.saturn.client.apps.audit;

public enum AuditTrailResponseType {
  Error, PermissionDenied, InvalidUsername, Success;
}

/*
 * Outcome codes that the reports component commands send back to the client.
 */
package com.galroto.ctf.saturn.client.apps.page;

public enum ReportsComponentResponseType
 {
         Success,
         ReportsComponentSaved,
         Error,
         PermissionDenied
 }

/*
 * Two possible outcomes of the email unblacklist command: succeeded or failed.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum UnblacklistEmailResponse {
  UnblacklistOk,
  UnblacklistFail;
}

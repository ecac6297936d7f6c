/*
 * Outcomes SendHashEmail returns: success or one per caught exception.
 */
package com.galroto.ctf.saturn.client.apps.main;

public enum SendHashEmailResponse {
    EmailSent, 
    InvalidUsername, 
    MessagingError
}

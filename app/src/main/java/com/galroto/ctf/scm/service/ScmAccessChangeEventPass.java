package com.galroto.ctf.scm.service;

/**
 * The pass in which an event that changes SCM access (a user, membership or password change) is
 * handed to the SCM adapters: within the event, or after it completed. Each adapter is told in one
 * of the passes only.
 */
public enum ScmAccessChangeEventPass {
    /** Within the event. */
    Synchronous,
    /** After the event completed. */
    Asynchronous
}

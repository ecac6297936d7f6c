/*
 * Signals a failed index removal; ElasticRemoteIndex.delete throws it when the DELETE answers a
 * status other than 200 or 404, with that status in the message.
 */
package com.galroto.codesearch.indexing.elastic;

import com.galroto.codesearch.indexing.IndexingException;

/**
 * Thrown when index couldn't be deleted
 */
public class IndexDeletionFailedException extends IndexingException {

    private static final long serialVersionUID = 0L;

    public IndexDeletionFailedException() {
    }

    public IndexDeletionFailedException(String s) {
        super(s);
    }

    public IndexDeletionFailedException(Throwable throwable) {
        super(throwable);
    }

    public IndexDeletionFailedException(String s, Throwable throwable) {
        super(s, throwable);
    }
}

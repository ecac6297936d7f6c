/*
 * Signals that the remote index could not be created; ElasticRemoteIndex throws it when the
 * creating PUT answers other than 200 or 400, with status and body in the message.
 */
package com.galroto.codesearch.indexing.elastic;

import com.galroto.codesearch.indexing.IndexingException;

/**
 * Thrown when index can not be created
 */
public class IndexCreationFailedException extends IndexingException {

    private static final long serialVersionUID = 0L;

    public IndexCreationFailedException() {
    }

    public IndexCreationFailedException(String s) {
        super(s);
    }

    public IndexCreationFailedException(Throwable throwable) {
        super(throwable);
    }

    public IndexCreationFailedException(String s, Throwable throwable) {
        super(s, throwable);
    }
}

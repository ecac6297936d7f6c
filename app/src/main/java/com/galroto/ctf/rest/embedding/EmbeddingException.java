/*
 * Rest exception for embedding failures that carries HTTP status 400 with the caller's error code
 * and message.
 */
package com.galroto.ctf.rest.embedding;

import com.galroto.rest.RestException;

public class EmbeddingException extends RestException {

    private static final long serialVersionUID = 1L;

    public EmbeddingException(String errorCode, String errorMessage) {
        super(400, errorCode, errorMessage);
    }

}

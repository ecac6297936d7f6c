package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ArtifactKey;

/**
 * Thrown when an artifact cannot be ranked as asked, e.g. relative to an artifact that is not
 * ranked in the same planning folder.
 */
public class InvalidRankException extends SfApplicationException {

    private static final long serialVersionUID = -1850784893178487141L;

    private static final String CODE_INVALID_RANK = "Invalid rank for artifact ";

    /**
     * @param artifactId the artifact
     */
    public InvalidRankException(ArtifactKey artifactId) {
        super(CODE_INVALID_RANK + artifactId);
    }
}

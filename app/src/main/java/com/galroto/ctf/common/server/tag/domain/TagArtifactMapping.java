package com.galroto.ctf.common.server.tag.domain;

/**
 * The attachment of a tag to an artifact.
 */
public interface TagArtifactMapping {
}

package com.galroto.ctf.common.server.tag.domain;

/**
 * The attachment of a tag to a document.
 */
public interface TagDocumentMapping {
}

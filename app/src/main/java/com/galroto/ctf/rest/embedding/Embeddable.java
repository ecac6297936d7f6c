package com.galroto.ctf.rest.embedding;

/**
 * A tagging interface that marks objects that can be embedded into an entity.
 */
public interface Embeddable {

}

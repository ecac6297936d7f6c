package com.jalvinex.sf.server.services.relationship;

/**
 * Something that can be a member of a relationship: an object key, a path, a user name or a
 * versioned object. The relationship service turns each into the key of the object it names.
 */
public interface Relatable {
}

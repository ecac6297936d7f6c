/*
 * Wraps field entities as a version 1 unpaged collection; the constructor only forwards the items
 * to the UnpagedEntityCollection base class.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.Collection;

/**
 * A model for showing list of Fields.
 */
@EntityVersion(1)
public class GetFieldsEntity extends UnpagedEntityCollection<GetFieldEntity> {

    public GetFieldsEntity(Collection<GetFieldEntity> items) {
        super(items);
    }
}

/*
 * Wraps a collection of environment type entities as a version 1 unpaged collection, passing the
 * given items straight to the UnpagedEntityCollection base.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.Collection;

/**
 * A model for showing list of EnvironmentTypes.
 */
@EntityVersion(1)
public class GetEnvironmentTypesEntity extends UnpagedEntityCollection<GetEnvironmentTypeEntity> {

    public GetEnvironmentTypesEntity(Collection<GetEnvironmentTypeEntity> items) {
        super(items);
    }
}

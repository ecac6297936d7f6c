/*
 * Wraps environment entities in a version 1 unpaged collection, documented for the API as the
 * GetEnvironments model. The constructor only forwards the items to the UnpagedEntityCollection
 * base, so all listing behaviour comes from that class.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import io.swagger.annotations.ApiModel;

import java.util.Collection;

/**
 * A model for showing list of Environments.
 */
@ApiModel(value = "GetEnvironments", description = "Model for showing list of Applications for project")
@EntityVersion(1)
public class GetEnvironmentsEntity extends UnpagedEntityCollection<GetEnvironmentEntity> {

    public GetEnvironmentsEntity(Collection<GetEnvironmentEntity> items) {
        super(items);
    }
}

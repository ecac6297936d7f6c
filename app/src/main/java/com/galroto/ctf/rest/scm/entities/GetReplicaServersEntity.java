/*
 * Holds replica server entities as an unpaged collection; Jackson can rebuild it from an "items"
 * array through the annotated constructor.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.Collection;

@ApiModel(value = "Collection of Replica servers")
@EntityVersion(1)
public class GetReplicaServersEntity extends UnpagedEntityCollection<GetReplicaServerEntity> {

    @JsonCreator
    public GetReplicaServersEntity(
            @JsonProperty("items") Collection<GetReplicaServerEntity> items) {
        super(items);
    }

}

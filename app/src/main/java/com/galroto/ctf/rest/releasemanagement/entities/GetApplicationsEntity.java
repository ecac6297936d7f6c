/*
 * Wraps GetApplicationEntity items as an unpaged list resource for a project's applications. The
 * list behaviour comes from UnpagedEntityCollection, and this type fixes the element type and
 * entity version 1.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import io.swagger.annotations.ApiModel;

import java.util.Collection;

@ApiModel (description = "Model for showing list of Applications for project", value = "GetApplications")
@EntityVersion(1)
public class GetApplicationsEntity extends UnpagedEntityCollection<GetApplicationEntity> {

    public GetApplicationsEntity(Collection<GetApplicationEntity> items) {
        super(items);
    }

}

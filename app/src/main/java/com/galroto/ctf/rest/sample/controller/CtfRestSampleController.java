/*
 * Answers GET /sample/{sampleId} with a sample entity built from the path id. For requests whose
 * resource-space version is below 2 it first downgrades the entity, and it tags every response
 * with a weak entity tag.
 */
package com.galroto.ctf.rest.sample.controller;

import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.sample.entities.SampleEntity;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/sample")
public class CtfRestSampleController extends AbstractController {

    /**
     * JAX-RS injects this per request, and it supplies the version checked before downgrading.
     */
    @Context
    private ResourceSpace resourceSpace;

    @GET
    @Path("/{sampleId}")
    public Response getItem(@PathParam("sampleId") int sampleId) {
        SampleEntity sampleEntity = new SampleEntity(sampleId, "Ctf Rest Sample", null);
        // Older API versions receive the entity downgraded to their version
        if(resourceSpace.getVersion().isBelow(2)) {
            // closeAsVersion accepts only 1, so a below-2 version number such as 0 ends in
            // IllegalArgumentException.
            sampleEntity = sampleEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        
        return Response
          .ok()
          .entity(sampleEntity)
          .tag(new EntityTag(String.valueOf(1), true))
          .build();
    }
}

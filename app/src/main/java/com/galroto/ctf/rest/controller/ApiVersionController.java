/*
 * JAX-RS resource at /versions that lists every API version number from a configured minimum to a
 * maximum, inclusive, as an unpaged collection with a self link. The constructor clamps the bounds
 * so the range is never empty.
 */
package com.galroto.ctf.rest.controller;

import com.galroto.ctf.rest.hypermedia.ApiVersionEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Controller to List the all the api versions available
 */
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path("/versions")
public class ApiVersionController {

    private final int minVersion;
    private final int maxVersion;

    public ApiVersionController(int minVersion, int maxVersion){
        // A minimum below 1 becomes 1, and a maximum below the minimum is raised to it; e.g. (0,
        // -3) gives the range 1..1, so the list has at least one entry.
        this.minVersion = Math.max(minVersion, 1);
        this.maxVersion = Math.max(maxVersion, this.minVersion);
    }

    @GET
    public Response getApiVersions() {
        List<ApiVersionEntity> resultList = new ArrayList<>();
        // Inclusive on both ends: bounds 1 and 3 yield entities for versions 1, 2 and 3.
        for (int versionNo = minVersion; versionNo <= maxVersion; versionNo++) {
            resultList.add(new ApiVersionEntity(versionNo));
        }
        UnpagedEntityCollection<ApiVersionEntity> result = new UnpagedEntityCollection<>(resultList);
        result.getLinks().addSelf(Link.to(ApiVersionController.class));
        return Response.ok(result).build();
    }
    
}

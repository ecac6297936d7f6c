/*
 * Holds OAuth services as an unpaged collection of service entities, each converted at the
 * requested version.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents collection of service entities.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetOAuthServicesEntity extends UnpagedEntityCollection<GetOAuthServiceEntity> {
    @JsonCreator
    public GetOAuthServicesEntity(Collection<GetOAuthServiceEntity> items)
    {
        super(items);
    }

    /**
     * Converts in the iterable's order, and an empty iterable gives an empty collection. When at
     * least one service is present, a version other than 1 makes the first conversion throw, so
     * nothing is returned.
     */
    public static GetOAuthServicesEntity fromServicesList(Iterable<OAuthService> services, int version) {
        Collection<GetOAuthServiceEntity> entities = new ArrayList<GetOAuthServiceEntity>();
        
        for (OAuthService oAuthService : services) {
            entities.add(GetOAuthServiceEntity.fromOAuthServiceDomain(oAuthService, version));
        }

        return new GetOAuthServicesEntity(entities);
    }
}

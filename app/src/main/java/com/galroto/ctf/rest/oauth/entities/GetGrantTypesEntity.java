/*
 * Wraps grant-type entities in an unpaged collection, converting each domain grant type with the
 * same API version.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Entity for grant type list
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetGrantTypesEntity extends UnpagedEntityCollection<GetGrantTypeEntity> {

    /**
     * Jackson builds the collection from the item array through this constructor.
     */
    @JsonCreator
    public GetGrantTypesEntity(Collection<GetGrantTypeEntity> items) {
        super(items);
    }

    /**
     * An empty iterable gives an empty collection, and an unsupported version throws from the
     * first item it reaches.
     */
    public static GetGrantTypesEntity fromGrantTypesList(Iterable<OAuthGrantType> grantTypes, int version) {
        Collection<GetGrantTypeEntity> entities = new ArrayList<GetGrantTypeEntity>();
        // Keeps the iteration order of the source.
        for (OAuthGrantType oAuthGrantType : grantTypes) {
            entities.add(
                    GetGrantTypeEntity.fromGrantTypeDomain(oAuthGrantType, version));
        }
        return new GetGrantTypesEntity(entities);
    }
}

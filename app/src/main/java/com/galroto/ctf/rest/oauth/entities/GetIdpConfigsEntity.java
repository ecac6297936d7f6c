/*
 * Unpaged collection of identity-provider configuration entries built from KeyValue domain
 * objects.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Entity for list of configs per idp
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetIdpConfigsEntity extends UnpagedEntityCollection<GetIdpConfigEntity> {

    public GetIdpConfigsEntity(Collection<GetIdpConfigEntity> items) {
        super(items);
    }

    /**
     * Items keep the iteration order of the source, not displayOrder; an empty iterable gives an
     * empty collection.
     */
    public static GetIdpConfigsEntity fromIdpConfigList(Iterable<KeyValue> configsIterable) {
        Collection<GetIdpConfigEntity> entities = new ArrayList<GetIdpConfigEntity>();

        for (KeyValue keyValue : configsIterable) {
            entities.add(
                    GetIdpConfigEntity.fromOAuthConfigDomain(keyValue));
        }
        return new GetIdpConfigsEntity(entities);
    }

}

/*
 * Lists identity providers as an unpaged collection and gives the list a self link to the IDP
 * controller's resource path.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.oauth.controller.OAuthIDPController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * Model to describe list of identity providers.
 *
 */
@ApiModel(
        value = "ListOAuthIDP",
        description = "Model to describe list of identity providers"
)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ListOAuthIDPEntity extends UnpagedEntityCollection<GetOAuthIDPEntity> {
    @JsonCreator
    public ListOAuthIDPEntity(Collection<GetOAuthIDPEntity> items) {
        super(items);
    }

    public static ListOAuthIDPEntity fromIDPList(Iterable<OAuthIDP> oAuthIDPs, int version) {
        Collection<GetOAuthIDPEntity> entities = new ArrayList<GetOAuthIDPEntity>();
        // Each provider is converted at the given version, so any version but 1 throws as soon as
        // one provider is present. An empty input still yields a list with its self link.
        for (OAuthIDP oAuthIDP : oAuthIDPs) {
            entities.add(GetOAuthIDPEntity.fromOAuthIDPDomain(oAuthIDP, version));
        }

        ListOAuthIDPEntity oAuthEntities = new ListOAuthIDPEntity(entities);
        // The link is the controller's resource path prefixed with "~", the same form the client
        // page links use.
        oAuthEntities.getLinks().addSelf(new Link("~" + UriBuilder.fromResource(OAuthIDPController.class).build().toString()));
        return oAuthEntities;
    }

}

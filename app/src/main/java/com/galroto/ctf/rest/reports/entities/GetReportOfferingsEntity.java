/*
 * Unpaged collection of per-category offerings entities; setLinks lets callers attach
 * collection-level links after the items are given to the constructor.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.Collection;

public class GetReportOfferingsEntity extends UnpagedEntityCollection<GetReportCategoryOfferingsEntity> {

    public GetReportOfferingsEntity(Collection<GetReportCategoryOfferingsEntity> items) {
        super(items);
    }

    public void setLinks(LinkMap links) {
        this.links = links;
    }

}

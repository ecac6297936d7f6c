/*
 * Wraps GetDetailedApplPackageEntity items as an unpaged collection resource at entity version 1.
 * All list handling comes from UnpagedEntityCollection.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.Collection;

@EntityVersion(1)
public class GetDetailedApplPackagesEntity extends
        UnpagedEntityCollection<GetDetailedApplPackageEntity> {

    public GetDetailedApplPackagesEntity(Collection<GetDetailedApplPackageEntity> items) {
        super(items);
    }

}

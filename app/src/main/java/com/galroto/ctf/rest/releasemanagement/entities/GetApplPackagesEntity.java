/*
 * Wraps a collection of package entities as one unpaged collection entity, marked as entity
 * version 1, by passing the items to the superclass.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.Collection;

@EntityVersion(1)
public class GetApplPackagesEntity extends
		UnpagedEntityCollection<GetApplPackageEntity> {

	public GetApplPackagesEntity(Collection<GetApplPackageEntity> items) {
		super(items);
	}

}

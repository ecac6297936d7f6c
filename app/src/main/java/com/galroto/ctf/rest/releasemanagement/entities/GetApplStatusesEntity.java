/*
 * Wraps a collection of application status entities as one unpaged collection entity, marked as
 * version 1, by passing the items straight to the superclass.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import java.util.Collection;

@EntityVersion(1)
public class GetApplStatusesEntity extends
		UnpagedEntityCollection<GetApplicationStatusEntity> {

	public GetApplStatusesEntity(Collection<GetApplicationStatusEntity> items) {
		super(items);
	}

}

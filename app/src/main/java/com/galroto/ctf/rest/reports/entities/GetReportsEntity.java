/*
 * Holds one page of report detail entities together with the offset, page size and total count,
 * which are passed straight to the paged collection base class; links are set afterwards through
 * setLinks.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;

import java.util.Collection;

/**
 * Class Model for paginated List of Reports
 */
public class GetReportsEntity extends PagedEntityCollection<GetReportDetailEntity> {

	public GetReportsEntity(Collection<GetReportDetailEntity> items, int offset, int pageSize,
			int total) {
		super(items, offset, pageSize, total);
	}
	
	public void setLinks(LinkMap links) {
		this.links = links;
	}
}

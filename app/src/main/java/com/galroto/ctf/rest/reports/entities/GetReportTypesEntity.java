/*
 * Turns an iterable of ReportType domain objects into an unpaged collection of GetReportTypeEntity
 * items, converting each one at the requested entity version. The factory sets no links, so a
 * caller attaches them afterwards through setLinks.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class for Entity Model to get list of report types
 */
@JsonSerialize
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetReportTypesEntity extends UnpagedEntityCollection<GetReportTypeEntity> {

	public GetReportTypesEntity(Collection<GetReportTypeEntity> items) {
		super(items);
	}
	/**
	 * Writes the inherited links field, because the constructor and the factory leave it unset.
	 */
	public void setLinks(LinkMap links) {
		this.links = links;
	}

	/**
	 * Factory method to create GetReportTypesEntity from list of report types.
	 */
	public static GetReportTypesEntity fromReportTypeList(
			Iterable<ReportType> reportTypes, int entityVersion) {
		// Items keep the iteration order of the input; an empty iterable yields an empty
		// collection.
		Collection<GetReportTypeEntity> entities = new ArrayList<GetReportTypeEntity>();
		for (ReportType reportType : reportTypes) {
			GetReportTypeEntity entity = GetReportTypeEntity.fromReportType(reportType, entityVersion);
			entities.add(entity);
		}
		GetReportTypesEntity result = new GetReportTypesEntity(entities);
		
		return result;
	}

}

/*
 * Unpaged collection of report-category entities, built by converting each ReportCategory into a
 * GetReportCategoryEntity for the requested entity version. Links are not set during the build, so
 * callers attach them afterwards with setLinks.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@JsonSerialize
@JsonInclude(
    value = JsonInclude.Include.NON_NULL
)
public class GetReportCategoriesEntity extends UnpagedEntityCollection<GetReportCategoryEntity> {

    public GetReportCategoriesEntity(Collection<GetReportCategoryEntity> items) {
        super(items);
    }

    /**
     * Replaces the inherited links field; fromReportCategoryList never sets it.
     */
    public void setLinks(LinkMap links) {
        this.links = links;
    }
    
    public static GetReportCategoriesEntity fromReportCategoryList(Iterable<ReportCategory> reportCategories, int entityVersion) {
        Collection<GetReportCategoryEntity> entities = new ArrayList<>();
        Iterator<ReportCategory> iterator = reportCategories.iterator();

        // Items keep the input's iteration order. An empty iterable gives an empty collection, and
        // an unsupported version throws IllegalArgumentException on the first element.
        while (iterator.hasNext()) {
            ReportCategory reportCategory = iterator.next();
            GetReportCategoryEntity entity = GetReportCategoryEntity.fromReportCategory(reportCategory, entityVersion);
            entities.add(entity);
        }

        return new GetReportCategoriesEntity(entities);
    }
}

package com.galroto.ctf.rest.scm.entities.recentactivities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.scm.controller.MyRecentActivitiesController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Entity container for a recent repository collection.
 */
@ApiModel(value="RecentRepositories",description="Recent repository collection")
@EntityVersion(1)
public class RecentRepositoriesEntity extends UnpagedEntityCollection<RecentRepositoryEntity> {

    @JsonCreator
    public RecentRepositoriesEntity(@JsonProperty("items") Collection<RecentRepositoryEntity> items) {
        super(items);
    }

    /**
     * Converts an RMI (SOAP) RecentObjectList into a RecentRepositoriesEntity.
     *
     * @param list recent objects to convert
     * @param resourceVersion resource version applied to each item
     * @return collection entity with a self link
     */
    public static RecentRepositoriesEntity fromRecentObjectList(RecentObjectList list, int resourceVersion) {
        // An empty list still yields an entity, with no items but with a self link.
        Collection<RecentRepositoryEntity> entityList = new ArrayList<RecentRepositoryEntity>();
        for (Object rmiObj : list) {
            // Every element must be a RecentObjectRow or the cast throws ClassCastException. A
            // resourceVersion other than 1 makes each conversion throw IllegalArgumentException,
            // so the whole list fails.
            RecentObjectRow row = (RecentObjectRow) rmiObj;
            // Pass on the resource version
            RecentRepositoryEntity entity = RecentRepositoryEntity.fromRecentObjectRow(row, resourceVersion);
            entityList.add(entity);
        }
        RecentRepositoriesEntity result = new RecentRepositoriesEntity(entityList);
        LinkMap links = new LinkMap();
        // The collection's self link always names getMyRecentRepositories, while each item carries
        // its own repository links.
        links.addSelf(Link.toMethod(MyRecentActivitiesController.class, "getMyRecentRepositories"));
        result.links = links;
        return result;
    }
}

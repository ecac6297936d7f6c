/*
 * Builds the unpaged collection of recent objects, which Jackson can also rebuild from an "items"
 * array. fromRecentObjectList converts each RecentObjectRow, in list order, into a
 * RecentObjectEntity closed at the requested version. It then wraps the entities and attaches a
 * self link built from MyRecentActivitiesController's getMyRecentObjects method.
 */
package com.galroto.ctf.rest.foundation.entities.recentactivities;

import com.galroto.ctf.rest.foundation.controller.MyRecentActivitiesController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@ApiModel(
    value = "RecentObjects",
    description = "Recent object collection"
    )
@EntityVersion(1)
public class RecentObjectsEntity extends UnpagedEntityCollection<RecentObjectEntity> {
  @JsonCreator
  public RecentObjectsEntity(
      @JsonProperty("items") Collection<RecentObjectEntity> items) {
    super(items);
  }

  public static RecentObjectsEntity fromRecentObjectList(
      RecentObjectList recentObjectList,
      int resourceVersion) {
    Collection<RecentObjectEntity> recentObjectEntityList = new ArrayList<RecentObjectEntity>();
    // The list is iterated raw, so any element that is not a RecentObjectRow makes the cast throw
    // ClassCastException.
    Iterator recentObjectsListIterator = recentObjectList.iterator();
    while (recentObjectsListIterator.hasNext()) {
      RecentObjectRow recentObjectRow = (RecentObjectRow) recentObjectsListIterator.next();
      // Versions are checked per row. With an empty list no row is closed, so an unsupported
      // version returns an empty collection instead of throwing.
      RecentObjectEntity projectNB =
          RecentObjectEntity.fromRecentObjectRow(recentObjectRow, resourceVersion);
      recentObjectEntityList.add(projectNB);
    }

    RecentObjectsEntity recentObjectsEntity =
        new RecentObjectsEntity(recentObjectEntityList);

    LinkMap links = new LinkMap();
    links.addSelf(Link.toMethod(MyRecentActivitiesController.class, "getMyRecentObjects"));
    // The constructor takes only items, so the self link is assigned afterwards, and an empty
    // collection still gets it.
    recentObjectsEntity.links = links;

    return recentObjectsEntity;
  }


}

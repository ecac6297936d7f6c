/*
 * Builds the unpaged collection of recent projects, which Jackson can also rebuild from an "items"
 * array. Each RecentProjectRow is converted, in list order, into a RecentProjectEntity closed at
 * the requested version. The collection then gets a self link built from
 * MyRecentActivitiesController's getMyRecentProjects method.
 */
package com.galroto.ctf.rest.foundation.entities.recentactivities;

import com.galroto.ctf.rest.foundation.controller.MyRecentActivitiesController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.auditing.RecentProjectList;
import com.jalvinex.sf.server.services.auditing.RecentProjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@ApiModel(
    value = "RecentProjects",
    description = "Recent project collection"
    )
@EntityVersion(1)
public class RecentProjectsEntity extends UnpagedEntityCollection<RecentProjectEntity> {
  @JsonCreator
  public RecentProjectsEntity(
      @JsonProperty("items") Collection<RecentProjectEntity> items) {
    super(items);
  }

  public static RecentProjectsEntity fromRecentProjectList(
      RecentProjectList recentProjectList,
      int resourceVersion) {
    Collection<RecentProjectEntity> recentProjectEntityList = new ArrayList<RecentProjectEntity>();
    // The list is iterated raw, so any element that is not a RecentProjectRow makes the cast throw
    // ClassCastException.
    Iterator projectsListIterator = recentProjectList.iterator();
    while (projectsListIterator.hasNext()) {
      RecentProjectRow recentProjectRow = (RecentProjectRow) projectsListIterator.next();
      // An unsupported version throws on the first row, while an empty list returns an empty
      // collection whatever the version.
      RecentProjectEntity projectNB =
          RecentProjectEntity.fromRecentProjectRow(recentProjectRow, resourceVersion);
      recentProjectEntityList.add(projectNB);
    }

    RecentProjectsEntity recentProjectsEntity =
      new RecentProjectsEntity(recentProjectEntityList);

    LinkMap links = new LinkMap();
    links.addSelf(Link.toMethod(MyRecentActivitiesController.class, "getMyRecentProjects"));
    // The constructor takes only items, so the self link is assigned afterwards, and an empty
    // collection still gets it.
    recentProjectsEntity.links = links;

    return recentProjectsEntity;
  }


}

/*
 * Holds a project listing plus a flag telling the client that more projects exist than were
 * returned.
 */
package com.galroto.ctf.saturn.client.apps.project;

import java.util.List;

public class ListMyProjectsResponse
{
   /**
    * Set by ListMyProjects when the listing was cut at its cap.
    */
   boolean mHasMore;

   List<ProjectInfo> mProjectsInfo;

   public boolean isHasMore()
   {
      return mHasMore;
   }

   public void setHasMore(final boolean hasMore)
   {
      mHasMore = hasMore;
   }

   public void setProjectsInfo(final List<ProjectInfo> projectsInfo)
   {
      mProjectsInfo = projectsInfo;
   }

   public List<ProjectInfo> getProjectsInfo()
   {
      return mProjectsInfo;
   }
}

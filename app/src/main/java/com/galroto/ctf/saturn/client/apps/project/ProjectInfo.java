/*
 * Mutable data holder describing one project in client responses, filled in part by each command
 * that uses it. The listing commands set only a few fields, such as id, title, path and
 * description, and leave the rest null, false or zero. The nested ParentProjectInfo holds the
 * title and path of an ancestor project.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.users.SimpleUser;

import java.util.Date;
import java.util.List;

public class ProjectInfo
{
   /**
    * Null unless a caller sets it; none of the listing commands here do.
    */
   List<ParentProjectInfo> mParentProjects;

   /**
    * Holds the project guid string in both ListMyProjects and ListProjectsForTemplate.
    */
   String                  mId;

   String                  mTitle;

   String                  mDescription;

   boolean                 mLocked;

   boolean                 mAllowed;

   /**
    * ListMyProjects fills this with the path's project name, not with a full path string.
    */
   String                  mPath;

   String                  mProjectPathSeperator;

   /**
    * Null when unset; the listing commands here do not fill it.
    */
   Date                    mCreationDate;

   ParentProjectInfo       mPrimaryParent;

   /**
    * A count held as an int, zero when unset.
    */
   int                     mProjectMembers;

   List<SimpleUser>        mProjectAdmins;

   List<String>            mProjectAdminGroups;

   /**
    * Written only through setProjectAsFavorite; ListMyProjects sets it for ids found in the user's
    * favorites and leaves the rest false.
    */
   boolean                 mStarred;

   /**
    * The template fields are not filled by ListProjectsForTemplate, which sets only id and title.
    */
   String                  templateId;

   String                  templateName;

   boolean                 templateDeleted;

   public List<ParentProjectInfo> getParentProjects()
   {
      return mParentProjects;
   }

   public void setParentProjects(final List<ParentProjectInfo> parentProjects)
   {
      mParentProjects = parentProjects;
   }

   public String getId()
   {
      return mId;
   }

   public void setId(final String id)
   {
      mId = id;
   }

   public String getTitle()
   {
      return mTitle;
   }

   public void setTitle(final String title)
   {
      mTitle = title;
   }

   public String getDescription()
   {
      return mDescription;
   }

   public void setDescription(final String description)
   {
      mDescription = description;
   }

   public boolean getLocked()
   {
      return mLocked;
   }

   public void setLocked(final boolean locked)
   {
      mLocked = locked;
   }

   public boolean getAllowed()
   {
      return mAllowed;
   }

   public void setAllowed(final boolean allowed)
   {
      mAllowed = allowed;
   }

   public String getPath()
   {
      return mPath;
   }

   public void setPath(final String path)
   {
      mPath = path;
   }

   public String getProjectPathSeperator()
   {
      return mProjectPathSeperator;
   }

   public void setProjectPathSeperator(final String projectPathSeperator)
   {
      mProjectPathSeperator = projectPathSeperator;
   }

   public Date getCreationDate()
   {
      return mCreationDate;
   }

   public void setCreationDate(final Date creationDate)
   {
      mCreationDate = creationDate;
   }

   public ParentProjectInfo getPrimaryParent()
   {
      return mPrimaryParent;
   }

   public void setPrimaryParent(final ParentProjectInfo primaryParent)
   {
      mPrimaryParent = primaryParent;
   }

   public int getProjectMembers()
   {
      return mProjectMembers;
   }

   public void setProjectMembers(final int projectMembers)
   {
      mProjectMembers = projectMembers;
   }

   public List<SimpleUser> getProjectAdmins()
   {
      return mProjectAdmins;
   }

   public void setProjectAdmins(final List<SimpleUser> projectAdmins)
   {
      mProjectAdmins = projectAdmins;
   }

   public List<String> getProjectAdminGroups()
   {
      return mProjectAdminGroups;
   }

   public void setProjectAdminGroups(final List<String> projectAdminGroups)
   {
      mProjectAdminGroups = projectAdminGroups;
   }

   public boolean isStarred()
   {
      return mStarred;
   }

   /**
    * Under JavaBeans naming this setter forms a property projectAsFavorite, separate from the
    * starred property read by isStarred.
    */
   public void setProjectAsFavorite(final boolean starred)
   {
      mStarred = starred;
   }

   public String getTemplateId()
   {
      return templateId;
   }

   public void setTemplateId(final String templateId)
   {
      this.templateId = templateId;
   }

   public String getTemplateName()
   {
      return templateName;
   }

   public boolean isTemplateDeleted()
   {
      return templateDeleted;
   }

   public void setTemplateDeleted(final boolean templateDeleted)
   {
      this.templateDeleted = templateDeleted;
   }

   public void setTemplateName(final String templateName)
   {
      this.templateName = templateName;
   }

   /**
    * Static, so it can be built without an enclosing ProjectInfo, and final, so it cannot be
    * subclassed.
    */
   public final static class ParentProjectInfo
   {
      String mTitle;

      String mPath;

      public String getPath()
      {
         return mPath;
      }

      public void setPath(final String path)
      {
         mPath = path;
      }

      public String getTitle()
      {
         return mTitle;
      }

      public void setTitle(final String title)
      {
         mTitle = title;
      }
   }

}

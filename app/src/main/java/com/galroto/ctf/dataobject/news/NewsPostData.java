/*
 * Carries one news post between the news queries and their callers: its identity, folder and
 * project location, title and body, and creator and last-modifier audit values. The four
 * constructors take 15, 13, 8 and 7 arguments, so the argument count alone picks the overload that
 * matches a query's select list. Title and body have setters and can change after construction;
 * every other value is fixed when the object is built and can only be read through getters.
 */
package com.galroto.ctf.dataobject.news;

import java.io.Serializable;
import java.util.Date;

/**
 * One news post as read by the news queries. Each constructor fills the subset its query selects;
 * the other values stay null.
 */
public class NewsPostData implements Serializable {

    /**
     * Declared explicitly, so the serialization id stays the same when fields or methods are
     * added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All four constructors assign itemId, projectPath, projectTitle, title and newsPostBody;
     * every other field is left null by at least one of them.
     */
    private String itemId;
    /**
     * Assigned only by the 15-argument constructor; the others leave it null.
     */
    private String folderId;
    private String projectId;
    private String folderPath;
    private String projectPath;
    private String projectTitle;
    /**
     * Like folderId, assigned only by the 15-argument constructor.
     */
    private String name;
    private String title;
    private Date dateCreated;
    private String createdByUserName;
    private String createdByFullName;
    private Date dateLastModified;
    private String modifiedByUserName;
    private String modifiedByFullName;
    private String newsPostBody;

    /**
     * A news post with its folder, project, creator and last modifier.
     */
    public NewsPostData(String itemId, String folderId, String projectId, String folderPath, String projectPath, String name, String title, Date dateCreated, Date dateLastModified, String createdByUserName, String createdByFullName, String modifiedByUserName, String modifiedByFullName, String projectTitle, String newsPostBody) {
        // The argument order differs from the 13-argument form: the two dates come before the user
        // names, and projectTitle is second to last. Because most parameters are Strings, a
        // misordered call still compiles.
        this.itemId = itemId;
        this.folderId = folderId;
        this.projectId = projectId;
        this.folderPath = folderPath;
        this.projectPath = projectPath;
        this.name = name;
        this.title = title;
        this.dateCreated = dateCreated;
        this.dateLastModified = dateLastModified;
        this.createdByUserName = createdByUserName;
        this.createdByFullName = createdByFullName;
        this.modifiedByUserName = modifiedByUserName;
        this.modifiedByFullName = modifiedByFullName;
        this.projectTitle = projectTitle;
        this.newsPostBody = newsPostBody;
    }

    /**
     * A news post with its project, creator and last modifier.
     */
    public NewsPostData(String itemId, String folderPath, String projectId, String projectPath, String projectTitle, String title, Date dateCreated, String createdByUserName, String createdByFullName, Date dateLastModified, String modifiedByUserName, String modifiedByFullName, String newsPostBody) {
        // Leaves folderId and name null. Here the creator values come before the modifier values,
        // unlike in the 15-argument form.
        this.itemId = itemId;
        this.folderPath = folderPath;
        this.projectId = projectId;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
        this.title = title;
        this.dateCreated = dateCreated;
        this.createdByUserName = createdByUserName;
        this.createdByFullName = createdByFullName;
        this.dateLastModified = dateLastModified;
        this.modifiedByUserName = modifiedByUserName;
        this.modifiedByFullName = modifiedByFullName;
        this.newsPostBody = newsPostBody;
    }

    /**
     * A news post of a project with its last modifier.
     */
    public NewsPostData(String itemId, String folderPath, String projectPath, String projectTitle, String title, Date dateLastModified, String modifiedByFullName, String newsPostBody) {
        // Leaves folderId, projectId, name, dateCreated, both creator values and
        // modifiedByUserName null; of the modifier, only the full name is kept.
        this.itemId = itemId;
        this.folderPath = folderPath;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
        this.title = title;
        this.dateLastModified = dateLastModified;
        this.modifiedByFullName = modifiedByFullName;
        this.newsPostBody = newsPostBody;
    }

    /**
     * A news post with its project and creator, across projects.
     */
    public NewsPostData(String itemId, String projectPath, String projectTitle, String title, Date dateCreated, String createdByFullName, String newsPostBody) {
        // Leaves folderId, projectId, folderPath, name, createdByUserName and all three
        // last-modified values null.
        this.itemId = itemId;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
        this.title = title;
        this.dateCreated = dateCreated;
        this.createdByFullName = createdByFullName;
        this.newsPostBody = newsPostBody;
    }

    public String getItemId() {
        return itemId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored Date itself, so changing it through the returned reference also changes
     * this post. getDateLastModified works the same way.
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    public String getCreatedByUserName() {
        return createdByUserName;
    }

    public String getCreatedByFullName() {
        return createdByFullName;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public String getModifiedByUserName() {
        return modifiedByUserName;
    }

    public String getModifiedByFullName() {
        return modifiedByFullName;
    }

    public String getNewsPostBody() {
        return newsPostBody;
    }

    /**
     * One of only two setters, so title and body are the only values that can be replaced after
     * construction.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setNewsPostBody(String newsPostBody) {
        this.newsPostBody = newsPostBody;
    }
}

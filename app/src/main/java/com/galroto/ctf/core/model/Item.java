package com.galroto.ctf.core.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.IItem;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.validation.constraints.NotNull;

/**
 * Base entity representing an Item.
 * <p>
 * This entity represents one row in the main item table and holds the
 * information shared by all item types. It belongs to a project through its
 * parent folder and can be used for generic item queries, such as finding items
 * by path, by folder, or by folder and name.
 */
@Entity
@NamedQueries({ @NamedQuery(name = Item.BY_PATH, query = "SELECT i FROM Item i, Folder f, Project p WHERE i.folder.id = f.id AND f.project.id = p.id AND p.path = :projectPath AND f.path = :folderPath AND i.name = :itemName AND i.deleted = FALSE"),
        @NamedQuery(name = Item.BY_FOLDER_AND_NAME, query = "SELECT i FROM Item i WHERE i.folder.id = :folder AND  i.name = :itemName AND   i.deleted = FALSE"),
        @NamedQuery(name = Item.BY_FOLDER, query = "SELECT i FROM Item i WHERE i.folder.id = :folder AND i.deleted = FALSE") })
@SuppressWarnings("serial")
public class Item extends CTFObject implements IItem, Serializable {
    // All three queries filter on deleted = FALSE, so soft-deleted items are never returned.
    // BY_PATH walks from item to folder to project and needs all three of project path, folder
    // path and item name to match.
    public static final String BY_PATH = "Item.findByPath";
    public static final String BY_FOLDER_AND_NAME = "Item.findByFolderAndName";
    public static final String BY_FOLDER = "Item.findByFolder";
    // Changing this value stops previously serialized instances from deserializing.
    private static final long serialVersionUID = -518478104702840200L;

    /**
     * Primary key of item.
     */
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    /**
     * Name of an Item.
     */
    @Column(name = "name")
    private String name;

    /**
     * Title of an Item.
     */
    @Column(name = "title")
    private String title;

    /**
     * Version of an Item.
     */
    @Column(name = "version")
    private int version;

    /**
     * Date Created of an Item.
     */
    @Column(name = "date_created")
    private Date dateCreated;

    /**
     * Date last modified of an Item.
     */
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    /**
     * Deleted flag of an Item.
     */
    @Column(name = "is_deleted")
    private boolean deleted;

    /**
     * Type of an Item.
     */
    @Column(name = "type_id")
    private String typeInternal;

    /**
     * Parent folder.
     */
    @ManyToOne
    @JoinColumn(name = "folder_id")
    private Folder folder;

    /**
     * Planning folder of an Item.
     */
    @Column(name = "planning_folder_id")
    private String planningFolder;

    // Like planningFolder, this stores only an id string rather than a relation, so JPQL cannot
    // navigate through it.
    @Column(name = "team_id")
    private String team;

    /*
     * Audit fields
     */
    /**
     * Creator of an Item.
     */
    @Column(name = "created_by_id")
    private String createdBy;

    /**
     * Last modifier of an Item.
     */
    @Column(name = "last_modified_by_id")
    private String lastModifiedBy;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // A primitive, so an item that was never set reports 0 rather than null.
    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    // A primitive boolean with a get prefix. The named queries rely on this flag to hide deleted
    // items.
    @Override
    public boolean getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }

    public String getTypeInternal() {
        return typeInternal;
    }

    public void setTypeInternal(String typeId) {
        this.typeInternal = typeId;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public String getPlanningFolder() {
        return planningFolder;
    }

    public void setPlanningFolder(String planningFolderId) {
        this.planningFolder = planningFolderId;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String teamId) {
        this.team = teamId;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdById) {
        this.createdBy = createdById;
    }

    @Override
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedById) {
        this.lastModifiedBy = lastModifiedById;
    }

    // This always returns null here, so callers must handle a missing prefix.
    public String getPrefix() {
        return null;
    }

}

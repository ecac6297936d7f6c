/*
 * Maps the folder table for JPA. Each row points to its project and, except at the root, to its
 * parent folder. The named queries resolve folders by path, list and count live children in
 * display order, and find the siblings after a given position. Ids are not generated here, because
 * the id field carries no @GeneratedValue. The native queries return bare id columns rather than
 * Folder entities, so their results are lists of ids.
 */
package com.galroto.ctf.core.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.IFolder;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * A folder: a container of items or of other folders inside a project. Folders form a tree
 * below the root folder of their project; deleted folders keep their row with the deleted flag set
 * and are skipped by the named queries. The DocFolders queries return only document folders: the
 * folder "docman.root" of the document application and the folders below it. The hierarchy walks
 * are native queries, one for Oracle and one for the other databases (recursive WITH); both return
 * ids, the parents nearest first.
 */
@Entity
@Table(name = "folder")
@NamedQueries({
        // Folder.findByPath resolves both paths, so it needs only the project path and the folder
        // path, and it rejects folders of a deleted project; Folder.findByProjectAndPath checks
        // only the folder's own flag. findByParentAndGreaterThanDisplayPosition returns the live
        // siblings after a position: for position 2 it yields those at 3, 4 and so on, in order.
        // findByProjectAndPathList admits docman.root itself, while the parent-id queries take
        // only paths below it. filterValidParentFolders keeps only the given parent ids that have
        // at least one live document subfolder: of ids A and B where only A has one, it returns A.
        @NamedQuery(name = "Folder.findByPath",
                query = "SELECT f FROM Folder f WHERE f.project.path = :projectPath AND f.path = :folderPath AND " +
                        "f.deleted = FALSE AND f.project.deleted = FALSE"),
        @NamedQuery(name = "Folder.findByProjectAndPath", query = "SELECT f FROM Folder f WHERE f.project.id = :projectId AND f.path = :path AND f.deleted = FALSE"),
        @NamedQuery(name = "Folder.findByParent", query = "SELECT f FROM Folder f WHERE f.parentFolder.id = :parentFolderId AND f.deleted = FALSE ORDER BY f.displayPosition"),
        @NamedQuery(name = "Folder.findByParentAndGreaterThanDisplayPosition",
                query = "SELECT f FROM Folder f WHERE f.parentFolder.id = :parentFolderId AND " +
                        "f.displayPosition > :displayPosition AND f.deleted = FALSE ORDER BY f.displayPosition"),
        @NamedQuery(name = "Folder.parentFolderIdCount", query = "SELECT COUNT(f) FROM Folder f WHERE f.parentFolder.id = :parentFolderId AND f.deleted = FALSE"),
        @NamedQuery(name = "DocFolders.findByProjectAndPathList",
                query = "SELECT f FROM Folder f WHERE " +
                        "(f.path = 'docman.root' OR f.path LIKE 'docman.root.%') AND " +
                        "f.project.id = :projectId AND f.path IN (:folderPaths) AND f.deleted = FALSE " +
                        "ORDER BY f.path"),
        @NamedQuery(name = "DocFolders.findByProjectAndParentId",
                query = "SELECT f FROM Folder f WHERE " +
                        "f.path LIKE 'docman.root.%' AND " +
                        "f.project.id = :projectId AND f.parentFolder.id = :parentDocFolderId AND f.deleted = FALSE " +
                        "ORDER BY f.displayPosition"),
        @NamedQuery(name = "DocFolders.findByProjectAndParentIdList",
                query = "SELECT f FROM Folder f WHERE " +
                        "f.path LIKE 'docman.root.%' AND " +
                        "f.project.id = :projectId AND f.parentFolder.id IN (:parentDocFolderIds) AND f.deleted = FALSE " +
                        "ORDER BY f.parentFolder.id, f.displayPosition"),
        @NamedQuery(name = "DocFolders.filterValidParentFolders",
                query = "SELECT DISTINCT f.parentFolder.id FROM Folder f WHERE " +
                        "f.path LIKE 'docman.root.%' AND " +
                        "f.project.id = :projectId AND f.parentFolder.id IN (:parentDocFolderIds) AND f.deleted = FALSE") })
@NamedNativeQueries({
        // None of the four walks tests the deleted flag, so deleted folders appear in their
        // results. The parent walks drop the start folder (f.id <> :folderId, or depth > 0) and
        // order by distance: for folder C under B under root R, both return B then R. The child
        // walks have no ORDER BY, so their order is whatever the database gives. The Oracle child
        // walk drops the start folder, and the recursive one begins from the direct children, so
        // it never includes the start folder.
        @NamedNativeQuery(name = "Folder.getAllParentFoldersForGivenFolderForOracle",
                query = "SELECT f.id FROM folder f WHERE f.id <> :folderId " +
                        "START WITH f.id = :folderId CONNECT BY PRIOR f.parent_folder_id = f.id " +
                        "ORDER BY LEVEL"),
        @NamedNativeQuery(name = "Folder.getAllParentFoldersForGivenFolderForDB2",
                query = "WITH RECURSIVE parents (id, parent_folder_id, depth) AS ( " +
                        "SELECT f.id, f.parent_folder_id, 0 FROM folder f WHERE f.id = :folderId " +
                        "UNION ALL " +
                        "SELECT p.id, p.parent_folder_id, c.depth + 1 FROM folder p, parents c WHERE p.id = c.parent_folder_id ) " +
                        "SELECT id FROM parents WHERE depth > 0 ORDER BY depth"),
        @NamedNativeQuery(name = "Folder.getAllChildFoldersForGivenFolderForOracle",
                query = "SELECT f.id FROM folder f WHERE f.id <> :folderId " +
                        "START WITH f.id = :folderId CONNECT BY PRIOR f.id = f.parent_folder_id"),
        @NamedNativeQuery(name = "Folder.getAllChildFoldersForGivenFolderForDB2",
                query = "WITH RECURSIVE children (id) AS ( " +
                        "SELECT f.id FROM folder f WHERE f.parent_folder_id = :folderId " +
                        "UNION ALL " +
                        "SELECT f.id FROM folder f, children c WHERE f.parent_folder_id = c.id ) " +
                        "SELECT id FROM children") })
public class Folder extends CTFObject implements IFolder, Serializable {
    private static final long serialVersionUID = 1L;

    // Required and not generated: a folder must have its id set before it is persisted, unlike
    // Project, whose id comes from a generator.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    // Path of the folder within its project, e.g. "docman.root.specs"; "." for the root folder.
    @Column(name = "path")
    private String path;

    // Position among the children of the parent folder, counting from 0.
    @Column(name = "display_position")
    private int displayPosition;

    // A ManyToOne is fetched eagerly by JPA default, so loading a folder loads its project too;
    // Folder.findByPath navigates this link to the project's path and deleted flag.
    @ManyToOne
    @JoinColumn(name = "project_id")
    private Project project;

    // Null for the root folder of a project.
    @ManyToOne
    @JoinColumn(name = "parent_folder_id")
    private Folder parentFolder;

    // The id of the object type of the folder, as a plain string.
    @Column(name = "type_id")
    private String folderTypeInternal;

    // The id of the object type of the items the folder holds, or null.
    @Column(name = "contained_type_id")
    private String containedTypeInternal;

    // A plain column with no @Version annotation, read and written through the overriding
    // accessors below.
    @Column(name = "version")
    private int version;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    @Column(name = "created_by_id")
    private String createdBy;

    @Column(name = "last_modified_by_id")
    private String lastModifiedBy;

    // Soft delete: setting this keeps the row, and every named JPQL query drops rows where it is
    // true.
    @Column(name = "is_deleted")
    private boolean deleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The DocFolders queries match this path against docman.root and its dotted descendants, so a
    // folder stays a document folder only while its path keeps that prefix.
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // Folder.findByParent and the DocFolders listings sort children by this value, ascending.
    public int getDisplayPosition() {
        return this.displayPosition;
    }

    public void setDisplayPosition(int displayPosition) {
        this.displayPosition = displayPosition;
    }

    public Project getProject() {
        return this.project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    // The parent link is eager by JPA default, so the chain up to the root is loaded along with
    // the folder; walking up through this getter reads entities already loaded.
    public Folder getParentFolder() {
        return this.parentFolder;
    }

    public void setParentFolder(Folder parentFolder) {
        this.parentFolder = parentFolder;
    }

    public String getFolderTypeInternal() {
        return this.folderTypeInternal;
    }

    public void setFolderTypeInternal(String folderTypeInternal) {
        this.folderTypeInternal = folderTypeInternal;
    }

    public String getContainedTypeInternal() {
        return this.containedTypeInternal;
    }

    public void setContainedTypeInternal(String containedTypeInternal) {
        this.containedTypeInternal = containedTypeInternal;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Folder ids are generated by the creator from the folder type, so there is no fixed prefix.
    public String getPrefix() {
        return null;
    }
}

/*
 * Maps the project table for JPA. The id comes from a custom Hibernate generator. The parent
 * project is held as a bare id string, while the root folder is a mapped entity. Lookups go
 * through named queries by path, by parent id or by template id. Locking and soft deletion are
 * plain boolean columns that those queries test.
 */
package com.galroto.ctf.core.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.IProject;
import com.jalvinex.sf.server.types.ProjectType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A project. Deleted projects keep their row with the deleted flag set; only
 * Project.findByPathWithDeleted finds them.
 */
@Entity
@Table(name = "project")
@NamedQueries({
        // Project.findByPath skips deleted rows, while findByPathWithDeleted also returns them.
        // findChildrenProjects compares the string column parentProject with the given id and
        // sorts by title. findIfProjectLocked returns a row only when the project is live and
        // locked, so an empty result means the project is unlocked, deleted or absent.
        // findByTemplateId selects two columns, so each result is an Object[] of id and title, not
        // a Project. projectCountByTemplateId counts the same live projects.
        @NamedQuery(name = "Project.findByPath", query = "SELECT p FROM Project p WHERE p.path = :path AND p.deleted = FALSE"),
        @NamedQuery(name = "Project.findByPathWithDeleted", query = "SELECT p FROM Project p WHERE p.path = :path"),
        @NamedQuery(name = "Project.findChildrenProjects", query = "SELECT p FROM Project p WHERE p.parentProject = :parentProjectId AND p.deleted = FALSE ORDER BY p.title"),
        @NamedQuery(name = "Project.findIfProjectLocked", query = "SELECT p FROM Project p WHERE p.path = :path AND p.locked = TRUE AND p.deleted = FALSE"),
        @NamedQuery(name = "Project.findByTemplateId", query = "SELECT p.id, p.title FROM Project p WHERE p.templateId = :templateId AND p.deleted = FALSE ORDER BY p.title"),
        @NamedQuery(name = "Project.projectCountByTemplateId", query = "SELECT COUNT(p) FROM Project p WHERE p.templateId = :templateId AND p.deleted = FALSE") })
public class Project extends CTFObject implements IProject, Serializable {
    private static final long serialVersionUID = 1L;

    // Assigned at persist by the PROJECT_SEQ generator: the strategy class
    // StringSequenceGenerator, given the sequence name project_key_seq as its parameter, produces
    // the string id, so a new project needs no id from the caller.
    @Id
    @GenericGenerator(name = "PROJECT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
                      parameters = @Parameter(name = "sequence", value = "project_key_seq"))
    @GeneratedValue(generator = "PROJECT_SEQ")
    @NotNull
    @Column(name = "id")
    private String id;

    // Unique path of the project, e.g. "projects.p1".
    @Column(name = "path")
    private String path;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "status")
    private String status;

    @Column(name = "access_level")
    private int accessLevel;

    // The id of the template the project was created from, if any.
    @Column(name = "template_id")
    private String templateId;

    @Column(name = "home_page")
    private String homePage;

    @Column(name = "quota")
    private long quota;

    // Tested by Project.findIfProjectLocked together with the deleted flag.
    @Column(name = "is_locked")
    private boolean locked;

    @Column(name = "preserve_html_head")
    private boolean preserveHtmlHead;

    // The id of the parent project, as a plain string.
    @Column(name = "parent_project_id")
    private String parentProject;

    // Eager by JPA default for a one-to-one link, and the root folder refers back to this project
    // through Folder.project, so the two load together.
    @OneToOne
    @JoinColumn(name = "root_folder_id")
    private Folder rootFolder;

    // A plain column with no @Version annotation, read and set through the overriding accessors
    // below.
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

    // Also tested by Folder.findByPath through the folder's project link, so the folders of a
    // deleted project are not found by path.
    @Column(name = "is_deleted")
    private boolean deleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getHomePage() {
        return this.homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public long getQuota() {
        return this.quota;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public boolean getLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getPreserveHtmlHead() {
        return this.preserveHtmlHead;
    }

    public void setPreserveHtmlHead(boolean preserveHtmlHead) {
        this.preserveHtmlHead = preserveHtmlHead;
    }

    // Returns the parent's id string, not a Project; getting the parent entity needs a separate
    // lookup, and findChildrenProjects queries the reverse direction.
    public String getParentProject() {
        return this.parentProject;
    }

    public void setParentProject(String parentProject) {
        this.parentProject = parentProject;
    }

    public Folder getRootFolder() {
        return this.rootFolder;
    }

    public void setRootFolder(Folder rootFolder) {
        this.rootFolder = rootFolder;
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

    // Unlike Folder, which returns no prefix, a project takes its prefix from the project type
    // returned by the static ProjectType.getType(), independent of this instance's fields.
    public String getPrefix() {
        return ProjectType.getType().getPrefix();
    }
}

/*
 * Maps one row of the ancestor_project table, linking a project to another project (the ancestor
 * side) and tagging the link with a parent_type string. The twelve named queries select these rows
 * by project id, ancestor id and type, using the type values 'pgroup', 'ancestor' and 'primary'.
 * Callers run a query by passing one of the name constants to the persistence API. Every :project
 * and :ancestorProject parameter is compared with an .id path, so they must be bound to id values,
 * not Project entities. Both relations are many-to-one, so a project can appear in many rows on
 * either side.
 */
package com.galroto.ctf.core.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * This entity is basically the mapping between projects and project groups
 */
@Entity
@Table(name = "ancestor_project")
@NamedQueries({ @NamedQuery(name = AncestorProject.BY_PROJECTID_AND_ANCESTORID, query = "SELECT ap FROM AncestorProject ap WHERE ap.project.id = :project and ap.ancestorProject.id = :ancestorProject and ap.parentTypeDescription = 'pgroup'"),
        @NamedQuery(name = AncestorProject.BY_ANCESTORS_PROJECTID_AND_ANCESTORID, query = "SELECT ap FROM AncestorProject ap WHERE ap.project.id = :project and ap.ancestorProject.id = :ancestorProject and ap.parentTypeDescription = 'ancestor'"),
        @NamedQuery(name = AncestorProject.BY_ANCESTOR_PROJECTS, query = "SELECT ap FROM AncestorProject ap WHERE ap.project.id = :project and  ap.parentTypeDescription = 'ancestor'"),
        @NamedQuery(name = AncestorProject.BY_PARENTS_FOR_PROJECT, query = "SELECT ap FROM AncestorProject ap WHERE ap.project.id = :project"),
        @NamedQuery(name = AncestorProject.BY_CHILDREN_WITH_ANCESTORS, query = "SELECT DISTINCT b FROM AncestorProject a, AncestorProject b, AncestorProject c WHERE a.project.id = :project and b.ancestorProject = a.ancestorProject and c.ancestorProject.id = :ancestorProject and c.project = b.project"),
        @NamedQuery(name = AncestorProject.BY_CHILDREN_WITH_PROJECTGROUP, query = "SELECT b FROM AncestorProject a, AncestorProject b, AncestorProject c WHERE a.project.id = :project and b.ancestorProject = a.ancestorProject and c.ancestorProject.id = :project and c.project = b.project and b.ancestorProject.id = :ancestorProject and b.parentTypeDescription = 'ancestor'"),
        @NamedQuery(name = AncestorProject.BY_CHILDREN_PROJECTS, query = "SELECT ap FROM AncestorProject ap WHERE ap.ancestorProject.id = :ancestorProject"),
        @NamedQuery(name = AncestorProject.BY_PRIMARY_CHILDREN_PROJECTS, query = "SELECT ap FROM AncestorProject ap WHERE ap.ancestorProject.id = :ancestorProject and ap.parentTypeDescription = 'primary'"),
        @NamedQuery(name = AncestorProject.BY_PROJECTID, query = "SELECT ap FROM AncestorProject ap WHERE ap.project.id = :project and ap.parentTypeDescription = 'primary'"),
        @NamedQuery(name = AncestorProject.BY_PROJECTS_PROJECTGROUP, query = "SELECT ap FROM AncestorProject ap WHERE ap.ancestorProject.id = :ancestorProject and ap.parentTypeDescription = 'pgroup'"),
        @NamedQuery(name = AncestorProject.BY_PROJECTGROUPS_PROJECTID, query = "SELECT ap FROM AncestorProject ap WHERE ap.project.id = :project and ap.parentTypeDescription = 'pgroup'"),
        @NamedQuery(name = AncestorProject.BY_PROJECTGROUPTYPE, query = "SELECT ap FROM AncestorProject ap WHERE ap.parentTypeDescription = 'pgroup'") })
@SuppressWarnings("serial")
public class AncestorProject implements Serializable {

    // Rows for :project whose ancestor id is :ancestorProject and whose type is 'pgroup'.
    public static final String BY_PROJECTID_AND_ANCESTORID = "AncestorProject.findByProjectIdAndAncestorId";
    // Same pair match as the previous query, but only rows typed 'ancestor'.
    public static final String BY_ANCESTORS_PROJECTID_AND_ANCESTORID = "AncestorProject.findAncestorsByProjectIdAndAncestorId";
    // Every 'ancestor'-typed row for :project, whatever the ancestor.
    public static final String BY_ANCESTOR_PROJECTS = "AncestorProject.findAllAncestorProjects";
    // Every row for :project of any type, so 'pgroup', 'ancestor' and 'primary' links come back
    // together.
    public static final String BY_PARENTS_FOR_PROJECT = "AncestorProject.findAllParentsForProject";
    // Self-join: a gives the ancestors of :project, b is any row sharing one of those ancestors,
    // and c requires b's project to also have :ancestorProject as an ancestor. Example: P has a
    // row to G, Q has rows to G and to A; binding :project=P and :ancestorProject=A returns Q's
    // row to G. DISTINCT drops the repeats the three-way join can produce.
    public static final String BY_CHILDREN_WITH_ANCESTORS = "AncestorProject.findAllMyChildrenWithMyAncestors";
    // Like the previous join, but c requires b's project to have :project itself as an ancestor,
    // and b is limited to 'ancestor' rows pointing at :ancestorProject. With no DISTINCT, a row
    // reached through several matching a or c rows is returned once per match.
    public static final String BY_CHILDREN_WITH_PROJECTGROUP = "AncestorProject.findAllMyChildrenWithProjectGroup";
    // Every row whose ancestor id is :ancestorProject, any type.
    public static final String BY_CHILDREN_PROJECTS = "AncestorProject.findAllChildrenProjects";
    // Rows under :ancestorProject typed 'primary' only.
    public static final String BY_PRIMARY_CHILDREN_PROJECTS = "AncestorProject.findAllPrimaryChildrenProjects";
    // Only 'primary'-typed rows for :project, not all of its rows; BY_PARENTS_FOR_PROJECT returns
    // every type.
    public static final String BY_PROJECTID = "AncestorProject.findByProjectId";
    // 'pgroup' rows whose ancestor id is :ancestorProject.
    public static final String BY_PROJECTS_PROJECTGROUP = "AncestorProject.findAllProjectsByProjectGroup";
    // 'pgroup' rows whose project id is :project.
    public static final String BY_PROJECTGROUPS_PROJECTID = "AncestorProject.findAllProjectGroupsByProjectId";
    // Every 'pgroup' row in the table; takes no parameters.
    public static final String BY_PROJECTGROUPTYPE = "AncestorProject.findByProjectGroupType";

    private static final long serialVersionUID = 5443296856603001079L;

    /**
     * Primary key
     */
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // The project that owns the link; project_id holds its key, and the queries reach it through
    // project.id.
    @ManyToOne
    @JoinColumn(name = "project_id")
    private Project project;

    // The other end of the link; parent_type decides which of the type-filtered queries above can
    // return this row.
    @ManyToOne
    @JoinColumn(name = "ancestor_project_id")
    private Project ancestorProject;

    // Free-form string: the named queries match only the exact values 'pgroup', 'ancestor' and
    // 'primary'. A row with any other value is returned only by BY_PARENTS_FOR_PROJECT,
    // BY_CHILDREN_PROJECTS and BY_CHILDREN_WITH_ANCESTORS, which apply no type filter.
    @Column(name = "parent_type")
    private String parentTypeDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Project getProject() {
        return project;
    }

    // Takes the Project entity even though the parameter reads as an id; the persistence provider
    // writes that entity's key into project_id.
    public void setProject(Project projectId) {
        this.project = projectId;
    }

    public Project getAncestorProject() {
        return ancestorProject;
    }

    public void setAncestorProject(Project ancestorProjectId) {
        this.ancestorProject = ancestorProjectId;
    }

    public String getParentTypeDescription() {
        return parentTypeDescription;
    }

    public void setParentTypeDescription(String parentType) {
        this.parentTypeDescription = parentType;
    }

}

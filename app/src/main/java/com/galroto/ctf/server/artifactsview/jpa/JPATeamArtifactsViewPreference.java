/*
 * Persists a user's named layout of the team artifacts view for one project: which columns are
 * visible, how they are sorted, and whether the layout is the default or shared. The class maps to
 * one table through its getters. The named queries find rows by project and owning user, by name,
 * by default flag or by shared flag. Rows are built through the public constructor and get their
 * surrogate id from a database sequence on persist; equality and hashing come from JPAObject.
 */
package com.galroto.ctf.server.artifactsview.jpa;

import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.server.user.jpa.JPAObject;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Every query is scoped by projectId. The including-shared query returns the user's own unshared
 * rows plus all rows owned by the system user. findSharedTeamArtifactsViewPreferences returns
 * shared rows of users other than the system user, so a user's own shared rows match only that
 * query.
 */
@Entity
@Table(name = "team_artifacts_view_preference")
@NamedQueries( { @NamedQuery(name = "findTeamArtifactsViewPreference", query = "SELECT o FROM JPATeamArtifactsViewPreference o WHERE o.name = :preferenceName and o.projectId = :projectId and o.userSurrogateId = :userSurrogateId"),
	@NamedQuery(name = "listTeamArtifactsViewPreferences", query = "SELECT o FROM JPATeamArtifactsViewPreference o WHERE o.projectId = :projectId and o.userSurrogateId = :userSurrogateId"),
	@NamedQuery(name = "findDefaultTeamArtifactsViewPreference", query = "SELECT o FROM JPATeamArtifactsViewPreference o WHERE o.projectId = :projectId and o.userSurrogateId = :userSurrogateId and o.defaultPreference = true"),
	@NamedQuery(name = "findTeamArtifactsViewPreferencesIncludingShared", query = "select o from JPATeamArtifactsViewPreference o WHERE o.projectId = :projectId and (" +
		"   (o.userSurrogateId = :userSurrogateId and o.shared = false) " +
		"or " +
		"  (o.userSurrogateId = :systemUserSurrogateId) )"),
	@NamedQuery(name = "findSharedTeamArtifactsViewPreferences", query = "SELECT o FROM JPATeamArtifactsViewPreference o WHERE o.projectId = :projectId and o.shared = true and o.userSurrogateId <> :systemUserSurrogateId")	})
public class JPATeamArtifactsViewPreference extends JPAObject implements TeamArtifactsViewPreference {

    private static final long serialVersionUID = 8156186975139358863L;
    
    private int surrogateId;
    private String name;
    private String projectId;
    // Owner of the row; the queries compare it both with the calling user and with the system
    // user's surrogate id.
    private int userSurrogateId;
    private String visibleColumns;
    // Selected by findDefaultTeamArtifactsViewPreference; nothing in this class limits how many
    // rows of one user and project carry it.
    private boolean defaultPreference;
    private String sortColumns; 
    private String sortOrders;
    private boolean shared;
    
    protected JPATeamArtifactsViewPreference() {
    	// no-arg constructor needed by the JPA persistence provider
    }

    // Sets every stored field except the surrogate id, which stays 0 until the provider assigns it
    // from the sequence on persist; no argument is checked here.
    public JPATeamArtifactsViewPreference(String name, String projectId, int userSurrogateId,
		String visibleColumns, boolean defaultPreference,
		String sortColumns, String sortOrders, boolean shared) {

	this.name = name;
	this.projectId = projectId;
	this.userSurrogateId = userSurrogateId;
	this.visibleColumns = visibleColumns;
	this.defaultPreference = defaultPreference;
	this.sortColumns = sortColumns;
	this.sortOrders = sortOrders;
	this.shared = shared;
    }

    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(generator = "teamArtifactsViewPrefSeqGen", strategy = GenerationType.SEQUENCE)
    @SequenceGenerator(name = "teamArtifactsViewPrefSeqGen", sequenceName = "team_artf_view_pref_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        return surrogateId;
    }
    
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }
    
    @Column(name = "name")
    @Basic
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    @Column(name = "project_id")
    @Basic
    public String getProjectId() {
        return projectId;
    }
    
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
    
    @Column(name = "user_surrogate_id")
    @Basic
    public int getUserSurrogateId() {
        return userSurrogateId;
    }
    
    public void setUserSurrogateId(int userSurrogateId) {
        this.userSurrogateId = userSurrogateId;
    }
    
    @Column(name = "visible_columns")
    @Basic
    public String getVisibleColumns() {
        return visibleColumns;
    }
    
    public void setVisibleColumns(String visibleColumns) {
        this.visibleColumns = visibleColumns;
    }

    @Column(name = "default_preference")
    @Basic
	public boolean isDefaultPreference() {
		return defaultPreference;
	}

	public void setDefaultPreference(boolean defaultPreference) {
		this.defaultPreference = defaultPreference;
	}

    @Column(name = "sort_columns")
    @Basic
	public String getSortColumns() {
		return sortColumns;
	}

	public void setSortColumns(String sortColumns) {
		this.sortColumns = sortColumns;
	}

    @Column(name = "sort_orders")
    @Basic
	public String getSortOrders() {
		return sortOrders;
	}

	public void setSortOrders(String sortOrders) {
		this.sortOrders = sortOrders;
	}

    // The getter is named isShared, so the JPA property, and the name the queries use, is shared
    // rather than isShared.
    @Column(name = "is_shared")
    @Basic
	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	// Marked @Transient so it is not mapped; returns the surrogate id as text, giving 0 for a row
	// not yet persisted.
	@Override
    @Transient
    public String getJPAId() {
        return String.valueOf(this.surrogateId);
    }

    @Override
    public String toString() {
	return "JPATeamArtifactsViewPreference [surrogateId=" + surrogateId
		+ ", name=" + name + ", projectId=" + projectId
		+ ", userSurrogateId=" + userSurrogateId + ", visibleColumns="
		+ visibleColumns + ", defaultPreference=" + defaultPreference
		+ ", sortColumns=" + sortColumns + ", sortOrders=" + sortOrders
		+ ", shared=" + shared + "]";
    }

    @Override
    public int hashCode() {
	return super.hashCode();
    }

    // instanceof rejects null and any other JPAObject subclass before delegating. Equality
    // therefore only narrows what JPAObject accepts and stays consistent with the inherited
    // hashCode.
    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof JPATeamArtifactsViewPreference)) {
		return false;
	}
	return super.equals(obj);
    }
    
}

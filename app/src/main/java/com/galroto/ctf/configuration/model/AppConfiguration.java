/*
 * Maps one row of the app_configuration table: a single named setting with its string value,
 * belonging to one application inside one project, plus who created it, who last changed it and
 * when. The four named queries look rows up by project with name, by project, application and
 * name, by project and application, or by project alone. Callers pass the parameters by the names
 * used in the query strings. Every query filters on projectId, so no lookup crosses projects.
 */
package com.galroto.ctf.configuration.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A configuration value of an application in a project, by name.
 */
@Entity
@Table(name = "app_configuration")
@NamedQueries({
        // findAppConfigurationByName filters on project and name only, so a name stored under two
        // applications of one project matches both rows; findAppConfigurationByAppAndName narrows
        // the match to one application. The list queries sort by name, or by application then name
        // for a whole project, so callers always get a stable order.
        @NamedQuery(name = "findAppConfigurationByName", query = "SELECT o FROM AppConfiguration o WHERE o.projectId = :projectId AND o.name = :name"),
        @NamedQuery(name = "findAppConfigurationByAppAndName", query = "SELECT o FROM AppConfiguration o WHERE o.projectId = :projectId AND o.application = :application AND o.name = :name"),
        @NamedQuery(name = "findAppConfigurationsByApp", query = "SELECT o FROM AppConfiguration o WHERE o.projectId = :projectId AND o.application = :application ORDER BY o.name"),
        @NamedQuery(name = "findAppConfigurationByProject", query = "SELECT o FROM AppConfiguration o WHERE o.projectId = :projectId ORDER BY o.application, o.name") })
public class AppConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    // Generated from app_configuration_key_seq, one value per insert.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "app_configuration_seq_gen")
    @SequenceGenerator(name = "app_configuration_seq_gen", sequenceName = "app_configuration_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    private int surrogateId;

    // Compared directly with the :projectId parameter of every named query; the row holds the
    // project id as a string, not a Project reference.
    @Column(name = "project_id")
    private String projectId;

    @Column(name = "application")
    private String application;

    @Column(name = "name")
    private String name;

    // Held as a String whatever kind of setting it is, so any other type must be converted on the
    // way in and out.
    @Column(name = "value")
    private String value;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    // Holds the id of the creating user, as the column name created_by_id shows, not a User
    // object.
    @Column(name = "created_by_id")
    private String createdBy;

    @Column(name = "last_modified_by_id")
    private String lastModifiedBy;

    public int getSurrogateId() {
        return this.surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getApplication() {
        return this.application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }
}

package com.galroto.ctf.messaging.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A message kept for the digest email of a user, by project and application.
 */
@Entity
@Table(name = "digest_entry")
@NamedQueries({
        @NamedQuery(name = "DigestEntry.findByUserAndProject", query = "SELECT de FROM DigestEntry de WHERE de.userId = :digestUserId AND de.projectId = :projectId") })
public class DigestEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // The id of the user the digest goes to.
    @Column(name = "user_id")
    private String userId;

    @Column(name = "project_id")
    private String projectId;

    @Column(name = "application_name")
    private String applicationName;

    // The source of the message, as bytes.
    @Column(name = "source_data")
    private byte[] sourceData;

    // The message, as bytes.
    @Column(name = "entry_data")
    private byte[] entryData;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public byte[] getSourceData() {
        return this.sourceData;
    }

    public void setSourceData(byte[] sourceData) {
        this.sourceData = sourceData;
    }

    public byte[] getEntryData() {
        return this.entryData;
    }

    public void setEntryData(byte[] entryData) {
        this.entryData = entryData;
    }
}

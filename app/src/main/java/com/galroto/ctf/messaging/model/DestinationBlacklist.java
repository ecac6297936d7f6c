/*
 * A JPA entity mapped to the destinationblacklist table, holding one destination string under a
 * transport name, plus audit columns (version, creation and last-modified dates and user ids) and
 * a deleted flag. Two named queries select rows by transport and destination together, or by
 * transport alone. DestinationBlacklistRepositoryImpl runs them by name with the parameters
 * transportName and destination, so renaming a query or a parameter here needs the same change
 * there. All state is read and written through plain getters and setters.
 */
package com.galroto.ctf.messaging.model;

import com.galroto.ctf.common.CTFObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name="destinationblacklist")
@NamedQueries({
    // The repository runs this query with getSingleResult, so two rows with the same transport and
    // destination make that lookup throw a NonUniqueResultException instead of returning one of
    // them.
    @NamedQuery(
        name = "DestinationBlacklist.findByDestination",
        query = "SELECT d FROM DestinationBlacklist d " +
            "WHERE d.transportName = :transportName " +
            "AND d.destination = :destination"
    ),
    @NamedQuery(
        name = "DestinationBlacklist.findByTransport",
        query = "SELECT d FROM DestinationBlacklist d " +
            "WHERE d.transportName = :transportName"
    )
})
public class DestinationBlacklist extends CTFObject {

    // A string key; the repository's create fills it with a generated GUID before persisting,
    // because the column is not nullable and nothing here generates it.
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "transport_name", nullable = false)
    private String transportName;
    
    @Column(name = "destination", nullable = false)
    private String destination;

    // A plain column, not a JPA @Version field, so the provider neither increments nor checks it;
    // create starts it at 100.
    @Column(name = "version", nullable = false)
    private int version;

    @Column(name = "date_created", nullable = false)
    private Date dateCreated;
    
    @Column(name = "date_last_modified", nullable = false)
    private Date dateLastModified;
    
    @Column(name = "created_by_id")
    private String createdById;
    
    @Column(name = "last_modified_by_id")
    private String lastModifiedById;
    
    @Column(name = "is_deleted", nullable = false)
    private boolean isDeleted;

    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransportName() {
        return transportName;
    }

    public void setTransportName(String transportName) {
        this.transportName = transportName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
    
    public Date getDateLastModified() {
        return dateLastModified;
    }
    
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
    
    // These accessors drop the "Id" of the field name but still take and return the user id
    // string.
    public String getCreatedBy() {
        return createdById;
    }
    
    public void setCreatedBy(String createdById) {
        this.createdById = createdById;
    }
    
    public String getLastModifiedBy() {
        return lastModifiedById;
    }
    
    public void setLastModifiedBy(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }
    
    // Only a flag: neither named query filters on it, so rows marked deleted are still found.
    public boolean getDeleted() {
        return isDeleted;
    }
    
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    // Returns null for every instance.
    public String getPrefix() {
        return null;
    }
}

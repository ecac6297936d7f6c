/*
 * Maps one recent_access row, which records that a user reached an object in a given way and when
 * the row was created. Named queries find a user's rows of one access type, count those rows, or
 * find every row older than a cutoff date. The id comes from a sequence-backed generator on
 * persist. The CTFObject version, modification and deletion members are fixed stubs.
 */
package com.galroto.ctf.auditing.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@SuppressWarnings("serial")
@Entity
@Table(name = "recent_access")
@NamedQueries(value = {
    @NamedQuery(
        name = "RecentAccess.findByUserAndType",
        query = "SELECT ra FROM RecentAccess ra WHERE ra.userId = :userId AND ra.accessType = :accessType"
    ),
    @NamedQuery(
        name = "RecentAccess.findAllAgedRecentAccessEntries",
        query = "SELECT ra FROM RecentAccess ra WHERE ra.dateCreated < :dateCreated"
    ),
    @NamedQuery(
        name = "RecentAccess.findCountByUserAndType",
        query = "SELECT COUNT(ra.id) FROM RecentAccess ra WHERE ra.userId = :userId AND ra.accessType = :accessType"
    )
})
public class RecentAccess extends CTFObject implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    // Callers leave the id unset. On persist, the generator named here, backed by the
    // recent_access_key_seq sequence, assigns it.
    @GenericGenerator(
        name = "RECENTACCESS_SEQ",
        strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
        parameters = {@Parameter(name = "sequence", value = "recent_access_key_seq")
    })
    @Id
    @GeneratedValue(generator = "RECENTACCESS_SEQ")
    @NotNull
    private String id;
    
    @Column(name = "object_id")
    private String objectId;
    
    @Column(name = "user_id")
    private String userId;
    
    // Holds the text form of a RecentAccessType.
    @Column(name = "access_type")
    private String accessType;
    
    @Column(name = "date_created")
    private Date dateCreated;
    
    @Override
    public String getId() {
        return this.id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getObjectId() {
        return objectId;
    }
    
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getAccessType() {
        return accessType;
    }
    
    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }
    
    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }
    
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
    
    // As in AuditEntry, rows are never versioned, modified or soft-deleted. getCreatedBy below
    // returns null even though userId holds the user.
    @Override
    public int getVersion() {
        return 0;
    }
    
    @Override
    public void setVersion(int version) {
    }
    
    @Override
    public void setDateLastModified(Date modified) {
    }
    
    @Override
    public void setLastModifiedBy(String userId) {
    }
    
    @Override
    public Date getDateLastModified() {
        return null;
    }
    
    @Override
    public String getLastModifiedBy() {
        return null;
    }
    
    @Override
    public boolean getDeleted() {
        return false;
    }
    
    @Override
    public void setDeleted(boolean isDeleted) {
    }
    
    @Override
    public String getCreatedBy() {
        return null;
    }
    
    // Returns a fixed prefix, whereas AuditEntry returns null here.
    public String getPrefix() {
        return "reac";
    }
}

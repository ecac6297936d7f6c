/*
 * JPA entity stored in table audit_change. Each row belongs to one AuditEntry through the
 * audit_entry_id join column and holds the property name, its type, and the old and new value as
 * strings, plus a flex-field flag. The named queries read changes back. One projects them, with
 * their entry's id, into AuditChangeData rows for given transactions of one object. The other
 * returns the changes of one named property of an object, newest entry first.
 */
package com.galroto.ctf.auditing.model;

import com.galroto.ctf.auditing.IAuditChange;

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
 * One changed property of an audit entry, with its old and new value.
 * AuditChange.findAuditChangesByTxnIds returns the changes of the entries that
 * AuditEntry.findAuditEntriesByTxnIds returns, so the same conditions apply.
 */
@Entity
@Table(name = "audit_change")
@NamedQueries({
        // The inner join on JPAUser through ae.createdById drops changes whose entry has no
        // matching user row; both :txnIds, a collection, and :objectId must be bound, and rows
        // come newest entry first.
        @NamedQuery(name = "AuditChange.findAuditChangesByTxnIds",
                query = "select new com.galroto.ctf.dataobject.auditing.AuditChangeData(" +
                        "             ae.id," +
                        "             ac.id," +
                        "             ac.propertyName," +
                        "             ac.propertyType," +
                        "             ac.oldValue," +
                        "             ac.newValue," +
                        "             ac.flexField" +
                        "           ) " +
                        " from JPAUser u," +
                        "      AuditEntry ae," +
                        "      AuditChange ac " +
                        " where ac.auditEntry = ae" +
                        " and ae.createdById = u.id" +
                        " and ae.transactionId in (:txnIds)" +
                        " and ae.objectId = :objectId" +
                        " and ae.changeStatus <> 4" +
                        " and ae.changeStatus <> 5" +
                        " and ae.operation != 'removeUser'" +
                        " order by ae.dateCreated desc"),
        @NamedQuery(name = "AuditChange.findLatestAuditChangeForObject", query = "SELECT ac FROM AuditChange ac WHERE ac.auditEntry.objectId = :objectId AND ac.propertyName = :propertyName ORDER BY ac.auditEntry.dateCreated DESC") })
public class AuditChange implements IAuditChange, Serializable {
    // Fixed at 1; changing it makes instances serialized under the old value fail to deserialize.
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "property_name")
    private String propertyName;

    @Column(name = "property_type")
    private String propertyType;

    @Column(name = "old_value")
    private String oldValue;

    @Column(name = "new_value")
    private String newValue;

    // Whether the property is a flex field of the object.
    @Column(name = "is_flex_field")
    private boolean flexField;

    // No cascade is declared, so saving or removing a change does not save or remove its
    // AuditEntry; the named queries navigate this field as ac.auditEntry.
    @ManyToOne
    @JoinColumn(name = "audit_entry_id")
    private AuditEntry auditEntry;

    public String getId() {
        return this.id;
    }

    // @NotNull on the field lets bean validation, where enabled, reject a persist whose id was
    // never set, since no generator fills it.
    public void setId(String id) {
        this.id = id;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyType() {
        return this.propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getOldValue() {
        return this.oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return this.newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    // Named getFlexField rather than isFlexField; the value maps to the is_flex_field column.
    public boolean getFlexField() {
        return this.flexField;
    }

    public void setFlexField(boolean flexField) {
        this.flexField = flexField;
    }

    public AuditEntry getAuditEntry() {
        return this.auditEntry;
    }

    public void setAuditEntry(AuditEntry auditEntry) {
        this.auditEntry = auditEntry;
    }
}

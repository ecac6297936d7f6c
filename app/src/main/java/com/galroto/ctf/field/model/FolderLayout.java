/*
 * Maps one row of the folder_layout table to a persistent entity that places a field, by id, name,
 * label and type, at a display position within one folder. Callers read a folder's layout through
 * the named queries declared on the class, either whole, by field name or by field id.
 */
package com.galroto.ctf.field.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * One entry of the field layout of a folder: a field and its position.
 */
@Entity
@Table(name = "folder_layout")
@NamedQueries({
        // Only this query sorts, by display_order ascending, so it gives a folder's entries in
        // display order; the two lookups below return rows in no stated order.
        @NamedQuery(name = "FolderLayout.findFolderLayout", query = "SELECT fl FROM FolderLayout fl WHERE fl.folderId = :folderId ORDER BY fl.displayOrder"),
        @NamedQuery(name = "FolderLayout.findFolderLayoutByFolderAndName", query = "SELECT fl FROM FolderLayout fl WHERE fl.folderId = :folderId AND fl.fieldName = :fieldName"),
        @NamedQuery(name = "FolderLayout.findFolderLayoutByField", query = "SELECT fl FROM FolderLayout fl WHERE fl.fieldId = :fieldId") })
public class FolderLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Holds the folder's id as a plain string rather than a relation, so the queries filter on
    // this column directly.
    @Column(name = "folder_id")
    private String folderId;

    // Null for layout entries that are not backed by a field.
    @Column(name = "field_id")
    private String fieldId;

    // Matched exactly by the query by folder and name, so case and spelling must agree with the
    // stored value.
    @Column(name = "field_name")
    private String fieldName;

    @Column(name = "field_label")
    private String fieldLabel;

    // A primitive int, so an entry that never had an order set persists as 0 and sorts ahead of
    // any positive order.
    @Column(name = "display_order")
    private int displayOrder;

    // Kept beside the field id, so an entry with no backing field can still carry a type.
    @Column(name = "field_type")
    private String fieldType;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFolderId() {
        return this.folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getFieldId() {
        return this.fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldLabel() {
        return this.fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public int getDisplayOrder() {
        return this.displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getFieldType() {
        return this.fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}

/*
 * Maps rows of "field_value", the selectable values of a field, each with a display order, a
 * default flag and a soft-delete flag. The named queries find values by field, artifact, folder
 * and value text, and several build FieldValueData directly with constructor expressions. Most of
 * the queries skip values that are deleted or whose field is deleted.
 */
package com.galroto.ctf.field.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the FIELD_VALUE table.
 * 
 */
@Entity
@Table(name = "field_value")
@NamedQueries({
        // findByArtifactAndField and findByArtifactIdAndValueType reach values through
        // ArtifactMultiselect rows. findByFolderKey returns '---' as an empty string and leaves
        // other values unchanged. findByArtifactIdAndValueType has no deleted filter at all. The
        // FieldValueData queries sort by displayOrder.
        @NamedQuery(name = "FieldValue.findByField", query ="" 
                + "SELECT v FROM FieldValue v WHERE v.field "
                + " =  :field AND v.deleted = false AND v.field.deleted = false"),
        @NamedQuery(name = "FieldValue.findByArtifactAndField", query =""
                + "SELECT fv FROM FieldValue fv, Artifact a, ArtifactMultiselect am WHERE a.id "
                + " =  :id AND fv.field.id  =  :fieldId AND   am.valueId  =  fv.id AND   am.artifactId "
                + " =  a.id AND fv.deleted = false AND fv.field.deleted = false"),
        @NamedQuery(name = "FieldValue.findByFieldAndValue", query = ""
                + "SELECT v FROM FieldValue v WHERE v.field "
                + "=  :field AND v.value =  :value AND v.deleted = false AND v.field.deleted = false"),
        @NamedQuery(name = "FieldValue.findByFolderAndNameAndValue", query = ""
                + "SELECT v FROM FieldValue v WHERE v.field.folder "
                + "=  :folder AND v.field.name =  :fieldName"
                + " AND v.value =  :value AND v.deleted = false AND v.field.deleted = false"),
        @NamedQuery(name = "FieldValue.findByFieldKey", query = " select new com.galroto.ctf.dataobject.field.FieldValueData("
                + "         fv.id,"
                + "         fv.field.id,"
                + "         fv.value,"
                + "         fv.valueClass,"
                + "         fv.isDefaultValue,"
                + "         fv.displayOrder ) from   FieldValue fv"
                + "  where  fv.field.id = :fieldId and"
                + "         fv.deleted = false and"
                + "         fv.field.deleted = false"
                + "         order by fv.displayOrder"),
        @NamedQuery(name = "FieldValue.findByFolderKey", query = " select new com.galroto.ctf.dataobject.field.FieldValueData("
                + "         fv.id,"
                + "         fv.field.id, "
                + " CASE WHEN (fv.value = '---') THEN '' ELSE fv.value END,"
                + "         fv.valueClass,"
                + "         fv.isDefaultValue,"
                + "         fv.displayOrder ) from   FieldValue fv, Field field"
                + "  where  fv.field.id = field.id and"
                + "         field.folder.id = :folderId and"
                + "         fv.deleted = false and"
                + "         fv.field.deleted = false"
                + "         order by fv.displayOrder"),
        @NamedQuery(name = "FieldValue.findByArtifactIdAndValueType", query = " select new com.galroto.ctf.dataobject.field.FieldValueData("
                + "         am.artifactId,"
                + "         f.name,"
                + "         fv.value )"
                + " from   FieldValue fv,"
                + "         Field f,"
                + "         ArtifactMultiselect am"
                + "  where  fv.field.id = f.id and"
                + "         am.valueType = :valueType and"
                + "         am.artifactId = :artifactId and"
                + "         am.valueId = fv.id"
                + "         order by fv.displayOrder"),
    })
public class FieldValue implements Serializable {
    private static final long serialVersionUID = 1L;

    // Assigned by the caller, because no generator is declared for this key.
    @Id
    private String id;

    // The FieldValueData queries sort on this column, so it sets the order in which values are
    // listed.
    @Column(name="display_order")
    private int displayOrder;

    // many-to-one association to Field
    @ManyToOne
    @JoinColumn(name="field_id", referencedColumnName="id")
    private Field field;

    // Stored as given; nothing here stops more than one value of a field from being flagged as
    // default.
    @Column(name="is_default_value")
    private boolean isDefaultValue;
    
    // Soft-delete flag. The lookup queries filter on it together with the owning field's own flag.
    @Column (name = "is_deleted")
    private boolean deleted;
    
    // The text that findByFieldAndValue and findByFolderAndNameAndValue match exactly.
    private String value;

    @Column(name="value_class")
    private String valueClass;

    public FieldValue() {
        super();
    }

    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return displayOrder
     */
    public int getDisplayOrder() {
        return this.displayOrder;
    }

    /**
     * @param displayOrder
     */
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    
    /**
     * @return field
     */
    public Field getField() {
        return this.field;
    }

    /**
     * @param field
     */
    public void setField(Field field) {
        this.field = field;
    }

    /**
     * @return boolean
     */
    public boolean getIsDefaultValue() {
        return this.isDefaultValue;
    }

    /**
     * @param isDefaultValue
     */
    public void setIsDefaultValue(boolean isDefaultValue) {
        this.isDefaultValue = isDefaultValue;
    }

    public boolean getDeleted() {
        return deleted;
    }
    
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    
    /**
     * @return string
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return valueClass
     */
    public String getValueClass() {
        return this.valueClass;
    }

    /**
     * @param valueClass
     */
    public void setValueClass(String valueClass) {
        this.valueClass = valueClass;
    }

}

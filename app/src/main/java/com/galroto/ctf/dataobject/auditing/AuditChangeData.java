/*
 * Holds one changed property of an audit entry as a serializable value object. The constructor
 * stores the ids, the type, the raw old and new strings and the flex flag. Display forms are
 * attached later through setters, and a nested DiffData groups the rendered variants of the same
 * two values. No method here validates, copies or derives a value, so each getter returns exactly
 * what was last stored, and readers get null for any formatted or HTML field that no caller has
 * set.
 */
package com.galroto.ctf.dataobject.auditing;

import java.io.Serializable;

/**
 * One changed property within an audit entry. The constructor sets only the raw old and new
 * values, the ids, the type and the flex-field flag. The formatted values, HTML, deleted flags and
 * diffData stay null or false until their setters are called.
 */
public class AuditChangeData implements Serializable {
    /**
     * Fixed at 0L, so serialized instances stay readable as long as the field layout stays
     * compatible. DiffData declares no such field, so the JVM computes its UID from its class
     * structure, and editing DiffData's members can make older streams fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Both ids are stored as given, and nothing here checks that they are non-null, non-empty or
     * unique.
     */
    private String auditEntryId;
    private String auditChangeId;
    private String propertyName;
    private String propertyType;
    /**
     * Raw values are kept exactly as passed, and null is accepted; toString prints a null one as
     * the text null between quotes.
     */
    private String oldValue;
    private String newValue;
    //Used for showing fields that were modified. Currently these are only flex fields.
    private boolean flexField;
    /**
     * These are independent of DiffData's fields of the same names, and setting one pair never
     * updates the other.
     */
    private String formattedOldValue;
    private String formattedNewValue;
    /**
     * Both deleted flags default to false, because the constructor does not set them.
     */
    private boolean oldValueDeleted;
    private boolean newValueDeleted;
    /**
     * Stays null until a caller sets it, and toString prints it without the surrounding quotes
     * used for the other strings.
     */
    private String formattedAuditChangeHtml;
    /**
     * Holds the rendered forms of the change. It stays null unless setDiffData is called.
     */
    private DiffData diffData;

    /**
     * The three adjacent String pairs can be swapped by a caller without any compile error, so
     * argument order must match the parameter list exactly. For example, passing newValue before
     * oldValue silently reverses the recorded change.
     */
    public AuditChangeData(String auditEntryId, String auditChangeId, String propertyName,
                           String propertyType, String oldValue, String newValue, boolean flexField) {
        this.auditEntryId = auditEntryId;
        this.auditChangeId = auditChangeId;
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.flexField = flexField;
    }

    /**
     * Static, so a DiffData can be built without an AuditChangeData and holds no reference to one.
     * It carries the old and new value in formatted, encoded and linkified forms. Every field
     * starts null and is filled only through setters.
     */
    public static class DiffData implements Serializable {
        /**
         * This id is separate from the outer auditChangeId, and nothing keeps the two equal.
         */
        private String changeId;
        private String fieldChange;
        private String action;
        private String formattedOldValue;
        private String formattedNewValue;
        /**
         * The encoded forms are stored as given and are not computed from the formatted forms
         * here, so a caller must set each one explicitly.
         */
        private String encodedFormattedOldValue;
        private String encodedFormattedNewValue;
        /**
         * The linkified and encoded-linkified forms follow the same rule, each holding only what
         * its own setter last received.
         */
        private String linkifiedOldValue;
        private String linkifiedNewValue;
        private String encodedLinkifiedOldValue;
        private String encodedLinkifiedNewValue;

        public String getChangeId() {
            return changeId;
        }

        public void setChangeId(String changeId) {
            this.changeId = changeId;
        }

        public String getFieldChange() {
            return fieldChange;
        }

        public void setFieldChange(String fieldChange) {
            this.fieldChange = fieldChange;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getFormattedOldValue() {
            return formattedOldValue;
        }

        public void setFormattedOldValue(String formattedOldValue) {
            this.formattedOldValue = formattedOldValue;
        }

        public String getFormattedNewValue() {
            return formattedNewValue;
        }

        public void setFormattedNewValue(String formattedNewValue) {
            this.formattedNewValue = formattedNewValue;
        }

        public String getEncodedFormattedOldValue() {
            return encodedFormattedOldValue;
        }

        public void setEncodedFormattedOldValue(String encodedFormattedOldValue) {
            this.encodedFormattedOldValue = encodedFormattedOldValue;
        }

        public String getEncodedFormattedNewValue() {
            return encodedFormattedNewValue;
        }

        public void setEncodedFormattedNewValue(String encodedFormattedNewValue) {
            this.encodedFormattedNewValue = encodedFormattedNewValue;
        }

        public String getLinkifiedOldValue() {
            return linkifiedOldValue;
        }

        public void setLinkifiedOldValue(String linkifiedOldValue) {
            this.linkifiedOldValue = linkifiedOldValue;
        }

        public String getLinkifiedNewValue() {
            return linkifiedNewValue;
        }

        public void setLinkifiedNewValue(String linkifiedNewValue) {
            this.linkifiedNewValue = linkifiedNewValue;
        }

        public String getEncodedLinkifiedOldValue() {
            return encodedLinkifiedOldValue;
        }

        public void setEncodedLinkifiedOldValue(String encodedLinkifiedOldValue) {
            this.encodedLinkifiedOldValue = encodedLinkifiedOldValue;
        }

        public String getEncodedLinkifiedNewValue() {
            return encodedLinkifiedNewValue;
        }

        public void setEncodedLinkifiedNewValue(String encodedLinkifiedNewValue) {
            this.encodedLinkifiedNewValue = encodedLinkifiedNewValue;
        }

    }

    public String getAuditEntryId() {
        return auditEntryId;
    }

    public void setAuditEntryId(String auditEntryId) {
        this.auditEntryId = auditEntryId;
    }

    public String getAuditChangeId() {
        return auditChangeId;
    }

    public void setAuditChangeId(String auditChangeId) {
        this.auditChangeId = auditChangeId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public boolean isFlexField() {
        return flexField;
    }

    /**
     * The flag can change after construction, so it reflects the last call rather than the
     * constructor argument.
     */
    public void setFlexField(boolean flexField) {
        this.flexField = flexField;
    }

    public String getFormattedOldValue() {
        return formattedOldValue;
    }

    public void setFormattedOldValue(String formattedOldValue) {
        this.formattedOldValue = formattedOldValue;
    }

    public String getFormattedNewValue() {
        return formattedNewValue;
    }

    public void setFormattedNewValue(String formattedNewValue) {
        this.formattedNewValue = formattedNewValue;
    }


    /**
     * Returns false for any instance whose setter was never called, which cannot be told apart
     * from an explicit false.
     */
    public boolean isOldValueDeleted() {
        return oldValueDeleted;
    }

    public void setOldValueDeleted(boolean oldValueDeleted) {
        this.oldValueDeleted = oldValueDeleted;
    }

    public boolean isNewValueDeleted() {
        return newValueDeleted;
    }

    public void setNewValueDeleted(boolean newValueDeleted) {
        this.newValueDeleted = newValueDeleted;
    }

    public String getFormattedAuditChangeHtml() {
        return formattedAuditChangeHtml;
    }

    public void setFormattedAuditChangeHtml(String formattedAuditChangeHtml) {
        this.formattedAuditChangeHtml = formattedAuditChangeHtml;
    }

    public DiffData getDiffData() {
        return diffData;
    }

    /**
     * Stores the reference itself, so later changes made through the caller's DiffData are visible
     * here. Passing null clears it, and getDiffData then returns null.
     */
    public void setDiffData(DiffData diffData) {
        this.diffData = diffData;
    }

    /**
     * diffData is not included in this output.
     */
    @Override
    public String toString() {
        // Builds the text with one StringBuilder chain and appends null fields as null. Booleans
        // appear as true or false after a spaced equals sign, and the flex flag is labelled
        // flexfield. For example, an entry id e1 with every other string null starts as
        // AuditChangeData{auditEntryId='e1', auditChangeId='null'.
        return new StringBuilder().append("AuditChangeData{").append("auditEntryId='").append(auditEntryId).append('\'').
                append(", auditChangeId='").append(auditChangeId).
                append('\'').append(", propertyName='").append(propertyName).append('\'').
                append(", propertyType='").append(propertyType).append('\'').
                append(", oldValue='").append(oldValue).append('\'').
                append(", newValue='").append(newValue).append('\'').
                append(", flexfield = ").append(flexField).
                append(", formattedOldValue='").append(formattedOldValue).append('\'').
                append(", formattedNewValue='").append(formattedNewValue).append('\'').
                append(", oldValueDeleted = ").append(oldValueDeleted).
                append(", newValueDeleted = ").append(newValueDeleted).
                append(", formattedAuditChangeHtml = ").append(formattedAuditChangeHtml).
                append('}').toString();
    }
}

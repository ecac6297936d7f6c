/*
 * Serializable snapshot of one tracker artifact: scalar fields for text, numbers, dates and flags,
 * references to related items as CtfObject id-and-label pairs, a status held as a FieldValue, and
 * three maps of flexible fields keyed by label plus a tag list. The nested FieldValue wraps one
 * value together with a value-class string, a member name and a FieldType, while CtfObject pairs a
 * unique id with a display label. Callers fill an instance through setters and the add methods and
 * read it back through getters, and toString renders the whole tree by calling the nested toString
 * methods.
 */
package com.galroto.ctf.dataobject.tracker;

import com.galroto.ctf.dataobject.field.FieldType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtifactData implements Serializable {

    private static final long serialVersionUID = 2091337383751509460L;
    private String id;
    private String title;
    private String description;
    private String name;
    private int version;
    private int priority;
    private FieldValue<String> status;
    private String category;
    private String customer;
    private String group;
    private CtfObject team;
    private CtfObject planningFolder;
    private CtfObject resolvedInRelease;
    private CtfObject reportedInRelease;
    private CtfObject assignedTo;
    private CtfObject createdBy;
    private CtfObject lastModifiedBy;
    /**
     * Effort counters and points default to zero when never set, since they are primitives; a zero
     * cannot be told apart from a missing value.
     */
    private int actualEffort;
    private int remainingEffort;
    private int estimatedEffort;
    private int points;
    private boolean autoSummingPoints;
    private boolean autosumming;
    /**
     * Date fields keep and return the same mutable Date references the caller passes in, so
     * changing such a Date afterwards changes this artifact.
     */
    private Date closeDate;
    private Date dateCreated;
    private Date dateLastModified;
    private boolean monitoring;
    /**
     * Raw FieldValue values let a single map hold fields of any value type; the map is created
     * here and has no setter, so getFlexFields never returns null.
     */
    private Map<String, FieldValue> flexFieldsMap = new HashMap<String, FieldValue>();
    /**
     * Each label maps to a whole list of string FieldValues; like the other flex maps it is
     * created eagerly and is only ever changed entry by entry.
     */
    private Map<String, List<FieldValue<String>>> flexMultiselectFieldsMap = new HashMap<String, List<FieldValue<String>>>();
    /**
     * Holds a CtfObject list per label, so each flex field of this kind can carry several
     * id-and-label pairs.
     */
    private Map<String, List<CtfObject>> flexUserFieldsMap = new HashMap<String, List<CtfObject>>();
    /**
     * Starts as an empty list, but setTags replaces the reference, so after setTags(null) getTags
     * returns null.
     */
    private List<CtfObject> tags = new ArrayList<CtfObject>();

    /**
     * Generic wrapper for one field value; serializing the enclosing artifact succeeds only if the
     * value placed here is itself serializable, since Java serialization writes it along with the
     * wrapper.
     */
    public static class FieldValue<E> implements Serializable {
        private static final long serialVersionUID = -112454630607736678L;
        private E value;
        private String valueClass;
        private String memberName;
        private FieldType fieldType;

        public E getValue() {
            return value;
        }

        public void setValue(E value) {
            this.value = value;
        }

        public String getValueClass() {
            return valueClass;
        }

        public void setValueClass(String valueClass) {
            this.valueClass = valueClass;
        }

        public String getMemberName() {
            return memberName;
        }

        public void setMemberName(String memberName) {
            this.memberName = memberName;
        }

        public FieldType getFieldType() {
            return fieldType;
        }

        public void setFieldType(FieldType fieldType) {
            this.fieldType = fieldType;
        }

        @Override
        public String toString() {
            return "FieldValue{" +
                    "value=" + value +
                    ", valueClass=" + valueClass +
                    ", memberName=" + memberName +
                    ", fieldType=" + fieldType +
                    '}';
        }
    }

    /**
     * Id-and-label pair used for every reference field and for tags; it defines no equals or
     * hashCode, so two pairs with the same unique id stay distinct in lists, sets and map lookups.
     */
    public static class CtfObject implements Serializable {

        private static final long serialVersionUID = -8650356668542082769L;
        private String uniqueId;
        private String label;

        public CtfObject(String uniqueId, String label) {
            this.uniqueId = uniqueId;
            this.label = label;
        }

        /**
         * Leaves both fields null until the setters fill them.
         */
        public CtfObject() {
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public void setUniqueId(String id) {
            this.uniqueId = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "CtfObject{" +
                    "uniqueId=" + uniqueId +
                    ", label=" + label +
                    '}';
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The status is a FieldValue<String> rather than a plain string, so it carries its value-class
     * string, member name and FieldType alongside the value.
     */
    public FieldValue<String> getStatus() {
        return status;
    }

    public void setStatus(FieldValue<String> status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public CtfObject getTeam() {
        return team;
    }

    public void setTeam(CtfObject team) {
        this.team = team;
    }

    public CtfObject getPlanningFolder() {
        return planningFolder;
    }

    public void setPlanningFolder(CtfObject planningFolder) {
        this.planningFolder = planningFolder;
    }

    public CtfObject getResolvedInRelease() {
        return resolvedInRelease;
    }

    public void setResolvedInRelease(CtfObject releaseData) {
        this.resolvedInRelease = releaseData;
    }

    public CtfObject getReportedInRelease() {
        return reportedInRelease;
    }

    public void setReportedInRelease(CtfObject reportedInRelease) {
        this.reportedInRelease = reportedInRelease;
    }

    public CtfObject getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(CtfObject assignedTo) {
        this.assignedTo = assignedTo;
    }

    public CtfObject getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(CtfObject createdBy) {
        this.createdBy = createdBy;
    }

    public CtfObject getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(CtfObject lastModifiedByData) {
        this.lastModifiedBy = lastModifiedByData;
    }

    public int getActualEffort() {
        return actualEffort;
    }

    public void setActualEffort(int actualEffort) {
        this.actualEffort = actualEffort;
    }

    public int getRemainingEffort() {
        return remainingEffort;
    }

    public void setRemainingEffort(int remainingEffort) {
        this.remainingEffort = remainingEffort;
    }

    public int getEstimatedEffort() {
        return estimatedEffort;
    }

    public void setEstimatedEffort(int estimatedEffort) {
        this.estimatedEffort = estimatedEffort;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public boolean isAutoSummingPoints() {
        return autoSummingPoints;
    }

    public void setAutoSummingPoints(boolean autoSummingPoints) {
        this.autoSummingPoints = autoSummingPoints;
    }

    public boolean isAutosumming() {
        return autosumming;
    }

    public void setAutosumming(boolean autosumming) {
        this.autosumming = autosumming;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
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

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    /**
     * Returns the live map, not a copy, so entries a caller puts into it are stored in this
     * artifact just as addFlexField would store them.
     */
    public Map<String, FieldValue> getFlexFields() {
        return this.flexFieldsMap;
    }

    /**
     * Uses put, so adding a second value under an existing label replaces the first rather than
     * keeping both; a null label is accepted because HashMap allows one null key.
     */
    public void addFlexField(String label, FieldValue value) {
        flexFieldsMap.put(label, value);
    }

    public Map<String, List<FieldValue<String>>> getFlexMultiselectFieldsMap() {
        return flexMultiselectFieldsMap;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show up here; a
     * repeated label replaces the earlier list.
     */
    public void addFlexMultiselectField(String label, List<FieldValue<String>> value) {
        flexMultiselectFieldsMap.put(label, value);
    }

    public Map<String, List<CtfObject>> getFlexUserFieldsMap() {
        return flexUserFieldsMap;
    }

    /**
     * Same replace-on-repeat rule as the other add methods, keyed by label.
     */
    public void addFlexUserField(String label, List<CtfObject> value) {
        flexUserFieldsMap.put(label, value);
    }

    public List<CtfObject> getTags() {
        return tags;
    }

    /**
     * Keeps the caller's list itself, not a copy, so the caller and this artifact share one list
     * afterwards.
     */
    public void setTags(List<CtfObject> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        // Includes every field, descending into FieldValue and CtfObject through their own
        // toString and into the maps and tag list through the collection toString methods; null
        // references print as null.
        return "ArtifactData{" +
                "id=" + id +
                ", title=" + title +
                ", description=" + description +
                ", name=" + name +
                ", version=" + version +
                ", priority=" + priority +
                ", status=" + status +
                ", category=" + category +
                ", customer=" + customer +
                ", group=" + group +
                ", team=" + team +
                ", planningFolder=" + planningFolder +
                ", resolvedInRelease=" + resolvedInRelease +
                ", reportedInRelease=" + reportedInRelease +
                ", assignedTo=" + assignedTo +
                ", createdBy=" + createdBy +
                ", lastModifiedBy=" + lastModifiedBy +
                ", actualEffort=" + actualEffort +
                ", remainingEffort=" + remainingEffort +
                ", estimatedEffort=" + estimatedEffort +
                ", points=" + points +
                ", autoSummingPoints=" + autoSummingPoints +
                ", autosumming=" + autosumming +
                ", closeDate=" + closeDate +
                ", dateCreated=" + dateCreated +
                ", dateLastModified=" + dateLastModified +
                ", monitoring=" + monitoring +
                ", flexFieldsMap=" + flexFieldsMap +
                ", flexMultiselectFieldsMap=" + flexMultiselectFieldsMap +
                ", flexUserFieldsMap=" + flexUserFieldsMap +
                ", tags=" + tags +
                '}';
    }
}

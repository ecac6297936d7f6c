/*
 * Maps one row of the artifact table to a JPA entity that extends an Item row with the same id.
 * The folder, project, deleted flag and modification date live on that Item, and the named queries
 * reach them only through id joins. The fixed columns hold planning data (priority, efforts,
 * points, rank, close date) and the ids of the selected status, category, customer and group
 * values. Thirty text, thirty field-value and thirty date slots carry per-tracker flex fields.
 * Every accessor only reads or writes its own field, with no checks or derived values, so no
 * summing, ranking or status rules are applied here.
 */
package com.galroto.ctf.tracker.artifact.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * The tracker data of an artifact item. The children of an artifact are the targets of its
 * "ArtifactDependency" relationships, its parents their origins.
 * The flex field values are kept in slots named after the member names of the fields:
 * textN holds a text value, fvN the id of a selected field value and dN a date. They are read and
 * written by name through their getters and setters.
 */
@Entity
@Table(name = "artifact")
@NamedQueries({
        // Artifact has no mapped association, so each query joins Artifact, Item, Relationship and
        // FieldValue by comparing ids in the WHERE clause. All queries but getMaxRank drop deleted
        // items, and the three relationship queries also drop deleted relationships. getMaxRank
        // counts deleted items too and yields null for a project with no artifacts. Open and
        // closed are tested on the valueClass of the status FieldValue, not on closeDate.
        // findProjectArtifactsForStatus returns only dateLastModified values, and its BETWEEN
        // includes both ends. childToParentIdMapQuery returns [childId, parentId] pairs, one per
        // passing dependency row, so a child with two parents gives two rows.
        @NamedQuery(name = "Artifact.findArtifactsInFolder",
                query = "SELECT a FROM Artifact a, Item i WHERE a.id = i.id AND i.deleted = FALSE AND " +
                        "i.folder.path = :folderPath AND i.folder.project.path = :projectPath ORDER BY i.id"),
        @NamedQuery(name = "Artifact.findOpenChildArtifact",
                query = "SELECT a FROM Artifact a, Item i, Relationship r, FieldValue fv " +
                        "WHERE r.originId = :artifactId AND r.relationshipTypeName = :relationshipTypeName AND r.deleted = FALSE " +
                        "AND r.targetId = a.id AND a.id = i.id AND i.deleted = FALSE " +
                        "AND fv.id = a.status AND fv.valueClass = :openStatusValue"),
        @NamedQuery(name = "Artifact.findClosedParentArtifact",
                query = "SELECT a FROM Artifact a, Item i, Relationship r, FieldValue fv " +
                        "WHERE r.targetId = :artifactId AND r.relationshipTypeName = :relationshipTypeName AND r.deleted = FALSE " +
                        "AND r.originId = a.id AND a.id = i.id AND i.deleted = FALSE " +
                        "AND fv.id = a.status AND fv.valueClass = :closedStatusValue"),
        @NamedQuery(name = "Artifact.findArtifactForStatus", query = "SELECT a FROM Artifact a, Item i WHERE a.status = :statusId AND a.id = i.id AND i.deleted = FALSE"),
        @NamedQuery(name = "Artifact.findProjectArtifactsForStatus",
                query = "SELECT i.dateLastModified FROM Artifact a, Item i, FieldValue fv " +
                        "WHERE a.id = i.id AND i.deleted = FALSE AND i.folder.project.id = :projectId " +
                        "AND fv.id = a.status AND fv.valueClass = :statusClass " +
                        "AND i.dateLastModified BETWEEN :startDate AND :endDate ORDER BY i.dateLastModified"),
        @NamedQuery(name = "Artifact.childToParentIdMapQuery",
                query = "SELECT r.targetId, r.originId FROM Relationship r, Item child, Item parent " +
                        "WHERE r.relationshipTypeName = 'ArtifactDependency' AND r.deleted = FALSE " +
                        "AND r.targetId = child.id AND child.deleted = FALSE AND child.folder.id = :trackerId " +
                        "AND r.originId = parent.id AND parent.deleted = FALSE"),
        @NamedQuery(name = "Artifact.getMaxRank", query = "SELECT MAX(a.rank) FROM Artifact a, Item i WHERE a.id = i.id AND i.folder.project.id = :projectId") })
public class Artifact implements Serializable {
    // Java serialization compares this value when reading an instance. While it stays unchanged,
    // adding or removing fields does not reject older serialized forms, and fields absent from
    // them come back as null, 0 or false.
    private static final long serialVersionUID = 1L;

    // The id is the id of the item this row extends.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Only id carries @NotNull, so bean validation accepts null here and in every other column.
    @Column(name = "description")
    private String description;

    // Primitive int, so a new Artifact starts at 0 and the getter can never return null; no range
    // is checked for priority.
    @Column(name = "priority")
    private int priority;

    // The setter stores any value, whether summed from the children or typed in, and nothing in
    // this class recomputes it when autosumming is true.
    @Column(name = "estimated_effort")
    private int estimatedEffort;

    // Kept apart from estimatedEffort and remainingEffort; no relation among the three, such as
    // remaining = estimated - actual, is enforced here.
    @Column(name = "actual_effort")
    private int actualEffort;

    // Takes any int, negatives included; it is not clamped at 0 when actual effort passes the
    // estimate.
    @Column(name = "remaining_effort")
    private int remainingEffort;

    // Governed by autoSummingPoints rather than autosumming, so points and efforts can be summed
    // or entered independently of each other.
    @Column(name = "points")
    private int points;

    // Whether the efforts are summed up from the children.
    @Column(name = "autosumming")
    private boolean autosumming;

    // Whether the points are summed up from the children.
    @Column(name = "autosumming_points")
    private boolean autoSummingPoints;

    // TIMESTAMP keeps both date and time. The named queries judge open and closed by the status
    // value class, so a non-null closeDate alone does not make an artifact count as closed there.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "close_date")
    private Date closeDate;

    // The position of the artifact in the ranked backlog of its project; higher ranks come later.
    @Column(name = "rank")
    private long rank;

    // The ids of the selected values of the status, category, customer and group fields.
    @Column(name = "status_fv")
    private String status;

    // Holds a FieldValue id, as status does, but no named query here reads category, customer or
    // group.
    @Column(name = "category_fv")
    private String category;

    @Column(name = "customer_fv")
    private String customer;

    @Column(name = "group_fv")
    private String group;

    // First of thirty text slots, text0 to text29. Nothing in this class records which flex field
    // a slot carries, so the same slot can stand for different fields on different artifacts.
    @Column(name = "text0")
    private String text0;

    @Column(name = "text1")
    private String text1;

    @Column(name = "text2")
    private String text2;

    @Column(name = "text3")
    private String text3;

    @Column(name = "text4")
    private String text4;

    @Column(name = "text5")
    private String text5;

    @Column(name = "text6")
    private String text6;

    @Column(name = "text7")
    private String text7;

    @Column(name = "text8")
    private String text8;

    @Column(name = "text9")
    private String text9;

    @Column(name = "text10")
    private String text10;

    @Column(name = "text11")
    private String text11;

    @Column(name = "text12")
    private String text12;

    @Column(name = "text13")
    private String text13;

    @Column(name = "text14")
    private String text14;

    @Column(name = "text15")
    private String text15;

    @Column(name = "text16")
    private String text16;

    @Column(name = "text17")
    private String text17;

    @Column(name = "text18")
    private String text18;

    @Column(name = "text19")
    private String text19;

    @Column(name = "text20")
    private String text20;

    @Column(name = "text21")
    private String text21;

    @Column(name = "text22")
    private String text22;

    @Column(name = "text23")
    private String text23;

    @Column(name = "text24")
    private String text24;

    @Column(name = "text25")
    private String text25;

    @Column(name = "text26")
    private String text26;

    @Column(name = "text27")
    private String text27;

    @Column(name = "text28")
    private String text28;

    // Last text slot; this entity has no further text column beyond text29.
    @Column(name = "text29")
    private String text29;

    // First of thirty single field-value slots, each holding one FieldValue id or null.
    // ArtifactMultiselect rows, with this artifact's id in artifactId, carry multi-select values
    // one per row.
    @Column(name = "fv0")
    private String fv0;

    @Column(name = "fv1")
    private String fv1;

    @Column(name = "fv2")
    private String fv2;

    @Column(name = "fv3")
    private String fv3;

    @Column(name = "fv4")
    private String fv4;

    @Column(name = "fv5")
    private String fv5;

    @Column(name = "fv6")
    private String fv6;

    @Column(name = "fv7")
    private String fv7;

    @Column(name = "fv8")
    private String fv8;

    @Column(name = "fv9")
    private String fv9;

    @Column(name = "fv10")
    private String fv10;

    @Column(name = "fv11")
    private String fv11;

    @Column(name = "fv12")
    private String fv12;

    @Column(name = "fv13")
    private String fv13;

    @Column(name = "fv14")
    private String fv14;

    @Column(name = "fv15")
    private String fv15;

    @Column(name = "fv16")
    private String fv16;

    @Column(name = "fv17")
    private String fv17;

    @Column(name = "fv18")
    private String fv18;

    @Column(name = "fv19")
    private String fv19;

    @Column(name = "fv20")
    private String fv20;

    @Column(name = "fv21")
    private String fv21;

    @Column(name = "fv22")
    private String fv22;

    @Column(name = "fv23")
    private String fv23;

    @Column(name = "fv24")
    private String fv24;

    @Column(name = "fv25")
    private String fv25;

    @Column(name = "fv26")
    private String fv26;

    @Column(name = "fv27")
    private String fv27;

    @Column(name = "fv28")
    private String fv28;

    // Last field-value slot; like status, its value is an id to be looked up as a FieldValue, and
    // null stores no selection.
    @Column(name = "fv29")
    private String fv29;

    // First of thirty date slots. Like closeDate, each is mapped as TIMESTAMP, so a date-only flex
    // value is stored with whatever time part its Date carries.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d0")
    private Date d0;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d1")
    private Date d1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d2")
    private Date d2;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d3")
    private Date d3;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d4")
    private Date d4;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d5")
    private Date d5;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d6")
    private Date d6;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d7")
    private Date d7;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d8")
    private Date d8;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d9")
    private Date d9;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d10")
    private Date d10;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d11")
    private Date d11;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d12")
    private Date d12;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d13")
    private Date d13;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d14")
    private Date d14;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d15")
    private Date d15;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d16")
    private Date d16;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d17")
    private Date d17;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d18")
    private Date d18;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d19")
    private Date d19;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d20")
    private Date d20;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d21")
    private Date d21;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d22")
    private Date d22;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d23")
    private Date d23;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d24")
    private Date d24;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d25")
    private Date d25;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d26")
    private Date d26;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d27")
    private Date d27;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d28")
    private Date d28;

    // Last date slot. The text, fv and d families share the indexes 0 to 29, but nothing in this
    // class links textN, fvN and dN of the same N.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "d29")
    private Date d29;

    // The named queries match this string against Item ids, Relationship origin and target ids and
    // the artifact's status id, so it must equal the id of the matching Item row.
    public String getId() {
        return this.id;
    }

    // As the @Id, the value must be set before persisting and must not change afterwards, because
    // the persistence provider identifies the managed row by it.
    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getEstimatedEffort() {
        return this.estimatedEffort;
    }

    public void setEstimatedEffort(int estimatedEffort) {
        this.estimatedEffort = estimatedEffort;
    }

    public int getActualEffort() {
        return this.actualEffort;
    }

    public void setActualEffort(int actualEffort) {
        this.actualEffort = actualEffort;
    }

    public int getRemainingEffort() {
        return this.remainingEffort;
    }

    public void setRemainingEffort(int remainingEffort) {
        this.remainingEffort = remainingEffort;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    // JavaBeans accepts get as well as is for a boolean reader, so the property name is still
    // autosumming.
    public boolean getAutosumming() {
        return this.autosumming;
    }

    public void setAutosumming(boolean autosumming) {
        this.autosumming = autosumming;
    }

    // The property name is autoSummingPoints and the column is autosumming_points; renaming these
    // accessors changes the property but not the column.
    public boolean getAutoSummingPoints() {
        return this.autoSummingPoints;
    }

    public void setAutoSummingPoints(boolean autoSummingPoints) {
        this.autoSummingPoints = autoSummingPoints;
    }

    // Hands out the stored Date itself, so a caller that calls setTime on the result changes this
    // entity's value too.
    public Date getCloseDate() {
        return this.closeDate;
    }

    // Keeps the caller's Date by reference, so later changes to that object also change the
    // entity.
    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    // The getMaxRank query gives the highest rank in a project. With ranks 3, 7 and 12 present it
    // returns 12, deleted items included, and it returns null when the project has no artifacts.
    public long getRank() {
        return this.rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    // Returns the FieldValue id, not its label. The open and closed queries compare that
    // FieldValue's valueClass, so two statuses with the same class count alike;
    // findArtifactForStatus instead matches this exact id.
    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCustomer() {
        return this.customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    // The getTextN and setTextN names must keep this exact pattern, because slots are reached by a
    // name built from the slot index; index 7 gives getText7.
    public String getText0() {
        return this.text0;
    }

    public void setText0(String text0) {
        this.text0 = text0;
    }

    public String getText1() {
        return this.text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return this.text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getText3() {
        return this.text3;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public String getText4() {
        return this.text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public String getText5() {
        return this.text5;
    }

    public void setText5(String text5) {
        this.text5 = text5;
    }

    public String getText6() {
        return this.text6;
    }

    public void setText6(String text6) {
        this.text6 = text6;
    }

    public String getText7() {
        return this.text7;
    }

    public void setText7(String text7) {
        this.text7 = text7;
    }

    public String getText8() {
        return this.text8;
    }

    public void setText8(String text8) {
        this.text8 = text8;
    }

    public String getText9() {
        return this.text9;
    }

    public void setText9(String text9) {
        this.text9 = text9;
    }

    public String getText10() {
        return this.text10;
    }

    public void setText10(String text10) {
        this.text10 = text10;
    }

    public String getText11() {
        return this.text11;
    }

    public void setText11(String text11) {
        this.text11 = text11;
    }

    public String getText12() {
        return this.text12;
    }

    public void setText12(String text12) {
        this.text12 = text12;
    }

    public String getText13() {
        return this.text13;
    }

    public void setText13(String text13) {
        this.text13 = text13;
    }

    public String getText14() {
        return this.text14;
    }

    public void setText14(String text14) {
        this.text14 = text14;
    }

    public String getText15() {
        return this.text15;
    }

    public void setText15(String text15) {
        this.text15 = text15;
    }

    public String getText16() {
        return this.text16;
    }

    public void setText16(String text16) {
        this.text16 = text16;
    }

    public String getText17() {
        return this.text17;
    }

    public void setText17(String text17) {
        this.text17 = text17;
    }

    public String getText18() {
        return this.text18;
    }

    public void setText18(String text18) {
        this.text18 = text18;
    }

    public String getText19() {
        return this.text19;
    }

    public void setText19(String text19) {
        this.text19 = text19;
    }

    public String getText20() {
        return this.text20;
    }

    public void setText20(String text20) {
        this.text20 = text20;
    }

    public String getText21() {
        return this.text21;
    }

    public void setText21(String text21) {
        this.text21 = text21;
    }

    public String getText22() {
        return this.text22;
    }

    public void setText22(String text22) {
        this.text22 = text22;
    }

    public String getText23() {
        return this.text23;
    }

    public void setText23(String text23) {
        this.text23 = text23;
    }

    public String getText24() {
        return this.text24;
    }

    public void setText24(String text24) {
        this.text24 = text24;
    }

    public String getText25() {
        return this.text25;
    }

    public void setText25(String text25) {
        this.text25 = text25;
    }

    public String getText26() {
        return this.text26;
    }

    public void setText26(String text26) {
        this.text26 = text26;
    }

    public String getText27() {
        return this.text27;
    }

    public void setText27(String text27) {
        this.text27 = text27;
    }

    public String getText28() {
        return this.text28;
    }

    public void setText28(String text28) {
        this.text28 = text28;
    }

    public String getText29() {
        return this.text29;
    }

    public void setText29(String text29) {
        this.text29 = text29;
    }

    // Returns the raw FieldValue id; nothing here checks that the value belongs to the field the
    // slot carries.
    public String getFv0() {
        return this.fv0;
    }

    public void setFv0(String fv0) {
        this.fv0 = fv0;
    }

    public String getFv1() {
        return this.fv1;
    }

    public void setFv1(String fv1) {
        this.fv1 = fv1;
    }

    public String getFv2() {
        return this.fv2;
    }

    public void setFv2(String fv2) {
        this.fv2 = fv2;
    }

    public String getFv3() {
        return this.fv3;
    }

    public void setFv3(String fv3) {
        this.fv3 = fv3;
    }

    public String getFv4() {
        return this.fv4;
    }

    public void setFv4(String fv4) {
        this.fv4 = fv4;
    }

    public String getFv5() {
        return this.fv5;
    }

    public void setFv5(String fv5) {
        this.fv5 = fv5;
    }

    public String getFv6() {
        return this.fv6;
    }

    public void setFv6(String fv6) {
        this.fv6 = fv6;
    }

    public String getFv7() {
        return this.fv7;
    }

    public void setFv7(String fv7) {
        this.fv7 = fv7;
    }

    public String getFv8() {
        return this.fv8;
    }

    public void setFv8(String fv8) {
        this.fv8 = fv8;
    }

    public String getFv9() {
        return this.fv9;
    }

    public void setFv9(String fv9) {
        this.fv9 = fv9;
    }

    public String getFv10() {
        return this.fv10;
    }

    public void setFv10(String fv10) {
        this.fv10 = fv10;
    }

    public String getFv11() {
        return this.fv11;
    }

    public void setFv11(String fv11) {
        this.fv11 = fv11;
    }

    public String getFv12() {
        return this.fv12;
    }

    public void setFv12(String fv12) {
        this.fv12 = fv12;
    }

    public String getFv13() {
        return this.fv13;
    }

    public void setFv13(String fv13) {
        this.fv13 = fv13;
    }

    public String getFv14() {
        return this.fv14;
    }

    public void setFv14(String fv14) {
        this.fv14 = fv14;
    }

    public String getFv15() {
        return this.fv15;
    }

    public void setFv15(String fv15) {
        this.fv15 = fv15;
    }

    public String getFv16() {
        return this.fv16;
    }

    public void setFv16(String fv16) {
        this.fv16 = fv16;
    }

    public String getFv17() {
        return this.fv17;
    }

    public void setFv17(String fv17) {
        this.fv17 = fv17;
    }

    public String getFv18() {
        return this.fv18;
    }

    public void setFv18(String fv18) {
        this.fv18 = fv18;
    }

    public String getFv19() {
        return this.fv19;
    }

    public void setFv19(String fv19) {
        this.fv19 = fv19;
    }

    public String getFv20() {
        return this.fv20;
    }

    public void setFv20(String fv20) {
        this.fv20 = fv20;
    }

    public String getFv21() {
        return this.fv21;
    }

    public void setFv21(String fv21) {
        this.fv21 = fv21;
    }

    public String getFv22() {
        return this.fv22;
    }

    public void setFv22(String fv22) {
        this.fv22 = fv22;
    }

    public String getFv23() {
        return this.fv23;
    }

    public void setFv23(String fv23) {
        this.fv23 = fv23;
    }

    public String getFv24() {
        return this.fv24;
    }

    public void setFv24(String fv24) {
        this.fv24 = fv24;
    }

    public String getFv25() {
        return this.fv25;
    }

    public void setFv25(String fv25) {
        this.fv25 = fv25;
    }

    public String getFv26() {
        return this.fv26;
    }

    public void setFv26(String fv26) {
        this.fv26 = fv26;
    }

    public String getFv27() {
        return this.fv27;
    }

    public void setFv27(String fv27) {
        this.fv27 = fv27;
    }

    public String getFv28() {
        return this.fv28;
    }

    public void setFv28(String fv28) {
        this.fv28 = fv28;
    }

    public String getFv29() {
        return this.fv29;
    }

    public void setFv29(String fv29) {
        this.fv29 = fv29;
    }

    // Returns the stored Date itself, as getCloseDate does, so changes to the returned object
    // reach this entity.
    public Date getD0() {
        return this.d0;
    }

    public void setD0(Date d0) {
        this.d0 = d0;
    }

    public Date getD1() {
        return this.d1;
    }

    public void setD1(Date d1) {
        this.d1 = d1;
    }

    public Date getD2() {
        return this.d2;
    }

    public void setD2(Date d2) {
        this.d2 = d2;
    }

    public Date getD3() {
        return this.d3;
    }

    public void setD3(Date d3) {
        this.d3 = d3;
    }

    public Date getD4() {
        return this.d4;
    }

    public void setD4(Date d4) {
        this.d4 = d4;
    }

    public Date getD5() {
        return this.d5;
    }

    public void setD5(Date d5) {
        this.d5 = d5;
    }

    public Date getD6() {
        return this.d6;
    }

    public void setD6(Date d6) {
        this.d6 = d6;
    }

    public Date getD7() {
        return this.d7;
    }

    public void setD7(Date d7) {
        this.d7 = d7;
    }

    public Date getD8() {
        return this.d8;
    }

    public void setD8(Date d8) {
        this.d8 = d8;
    }

    public Date getD9() {
        return this.d9;
    }

    public void setD9(Date d9) {
        this.d9 = d9;
    }

    public Date getD10() {
        return this.d10;
    }

    public void setD10(Date d10) {
        this.d10 = d10;
    }

    public Date getD11() {
        return this.d11;
    }

    public void setD11(Date d11) {
        this.d11 = d11;
    }

    public Date getD12() {
        return this.d12;
    }

    public void setD12(Date d12) {
        this.d12 = d12;
    }

    public Date getD13() {
        return this.d13;
    }

    public void setD13(Date d13) {
        this.d13 = d13;
    }

    public Date getD14() {
        return this.d14;
    }

    public void setD14(Date d14) {
        this.d14 = d14;
    }

    public Date getD15() {
        return this.d15;
    }

    public void setD15(Date d15) {
        this.d15 = d15;
    }

    public Date getD16() {
        return this.d16;
    }

    public void setD16(Date d16) {
        this.d16 = d16;
    }

    public Date getD17() {
        return this.d17;
    }

    public void setD17(Date d17) {
        this.d17 = d17;
    }

    public Date getD18() {
        return this.d18;
    }

    public void setD18(Date d18) {
        this.d18 = d18;
    }

    public Date getD19() {
        return this.d19;
    }

    public void setD19(Date d19) {
        this.d19 = d19;
    }

    public Date getD20() {
        return this.d20;
    }

    public void setD20(Date d20) {
        this.d20 = d20;
    }

    public Date getD21() {
        return this.d21;
    }

    public void setD21(Date d21) {
        this.d21 = d21;
    }

    public Date getD22() {
        return this.d22;
    }

    public void setD22(Date d22) {
        this.d22 = d22;
    }

    public Date getD23() {
        return this.d23;
    }

    public void setD23(Date d23) {
        this.d23 = d23;
    }

    public Date getD24() {
        return this.d24;
    }

    public void setD24(Date d24) {
        this.d24 = d24;
    }

    public Date getD25() {
        return this.d25;
    }

    public void setD25(Date d25) {
        this.d25 = d25;
    }

    public Date getD26() {
        return this.d26;
    }

    public void setD26(Date d26) {
        this.d26 = d26;
    }

    public Date getD27() {
        return this.d27;
    }

    public void setD27(Date d27) {
        this.d27 = d27;
    }

    public Date getD28() {
        return this.d28;
    }

    public void setD28(Date d28) {
        this.d28 = d28;
    }

    // Last of the slot accessors. Each family has thirty getter and setter pairs with indexes 0 to
    // 29, so an index of 30 or more has no method to resolve to.
    public Date getD29() {
        return this.d29;
    }

    public void setD29(Date d29) {
        this.d29 = d29;
    }
}

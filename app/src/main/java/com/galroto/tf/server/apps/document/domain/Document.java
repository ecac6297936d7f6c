/*
 * Maps one row of the DOCUMENT table to a JPA entity built on ItemBase, whose string id comes from
 * a sequence at persist. Each document points at two DocumentVersion rows through
 * CURRENT_VERSION_ID and LATEST_VERSION_ID, and sees all its versions through an inverse
 * collection that DocumentVersion owns. Lock holder, download restriction and force-unlock
 * permission are plain columns, beside thirty slots each of text, field value ids and timestamps.
 * The named query lists the documents of a folder whose items are not deleted, by joining to Item
 * on the shared id.
 */
package com.galroto.tf.server.apps.document.domain;

import com.galroto.ctf.domain.ItemBase;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Represents a Document: the document data of a document item, with its versions.
 * The flex field values are kept in slots named after the member names of the fields:
 * textN holds a text value, fvN the id of a selected field value and dN a date. They are read and
 * written by name through their getters and setters.
 */
@Entity
@Table(name = "DOCUMENT")
@NamedQueries({
        // Document has no mapped link to Item here, so the query joins on equal ids. It matches
        // the folder path and the path of that folder's project together, so both folderPath and
        // projectPath must be bound, and it skips rows whose item is marked deleted.
        @NamedQuery(name = "Document.findDocumentsInFolder",
                query = "SELECT d FROM Document d, Item i WHERE d.id = i.id AND i.deleted = FALSE AND " +
                        "i.folder.path = :folderPath AND i.folder.project.path = :projectPath ORDER BY i.id") })
public class Document extends ItemBase {
    // The id comes from the document_key_seq sequence at persist.
    @GenericGenerator(name = "DOCUMENT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
            @Parameter(name = "sequence", value = "document_key_seq")
            })
    @Id
    @GeneratedValue(generator = "DOCUMENT_SEQ")
    private String id;

    // Nullable free text; no length is set on the column mapping here.
    @Column(name = "DESCRIPTION")
    private String description;

    // Hibernate stores a Locale as its string form, e.g. en_US for Locale.US, and parses it back
    // on load.
    @Column(name = "LOCALE")
    private Locale locale;

    // The id of the user holding the lock, or null when the document is not locked.
    @Column(name = "LOCKED_BY")
    private String lockedBy;

    // Primitive, so a new document starts with downloads unrestricted until this is set to true.
    @Column(name = "IS_DOWNLOAD_RESTRICTED")
    private boolean downloadRestricted;

    // Also primitive, so force unlock starts disallowed; this class only stores the flag and does
    // not consult it when lockedBy changes.
    @Column(name = "ALLOW_FORCE_UNLOCK")
    private boolean allowForceUnlock;

    // Persisting or merging the document also persists or merges its current and latest version.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(name = "CURRENT_VERSION_ID")
    private DocumentVersion currentVersion;

    // A separate column from the current version, so the two may name the same version or
    // different ones; neither link cascades removal, so removing the document does not remove
    // either version through these links.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(name = "LATEST_VERSION_ID")
    private DocumentVersion latestVersion;

    // Inverse side, owned by DocumentVersion.document.
    @OneToMany(mappedBy = "document")
    private Collection<DocumentVersion> documentVersions;

    // First text slot. Each slot N maps to the column of the same name, e.g. text7 to TEXT7, so a
    // new slot needs its field, column, getter and setter all named to the same pattern to be
    // found by name.
    @Column(name = "TEXT0")
    private String text0;

    @Column(name = "TEXT1")
    private String text1;

    @Column(name = "TEXT2")
    private String text2;

    @Column(name = "TEXT3")
    private String text3;

    @Column(name = "TEXT4")
    private String text4;

    @Column(name = "TEXT5")
    private String text5;

    @Column(name = "TEXT6")
    private String text6;

    @Column(name = "TEXT7")
    private String text7;

    @Column(name = "TEXT8")
    private String text8;

    @Column(name = "TEXT9")
    private String text9;

    @Column(name = "TEXT10")
    private String text10;

    @Column(name = "TEXT11")
    private String text11;

    @Column(name = "TEXT12")
    private String text12;

    @Column(name = "TEXT13")
    private String text13;

    @Column(name = "TEXT14")
    private String text14;

    @Column(name = "TEXT15")
    private String text15;

    @Column(name = "TEXT16")
    private String text16;

    @Column(name = "TEXT17")
    private String text17;

    @Column(name = "TEXT18")
    private String text18;

    @Column(name = "TEXT19")
    private String text19;

    @Column(name = "TEXT20")
    private String text20;

    @Column(name = "TEXT21")
    private String text21;

    @Column(name = "TEXT22")
    private String text22;

    @Column(name = "TEXT23")
    private String text23;

    @Column(name = "TEXT24")
    private String text24;

    @Column(name = "TEXT25")
    private String text25;

    @Column(name = "TEXT26")
    private String text26;

    @Column(name = "TEXT27")
    private String text27;

    @Column(name = "TEXT28")
    private String text28;

    // Last text slot: with thirty per kind, indices run 0 to 29, and a name such as text30 has no
    // field or accessor here.
    @Column(name = "TEXT29")
    private String text29;

    // Holds the id of the chosen value as a string with no foreign key mapping, so JPA neither
    // loads the value nor checks that the id exists.
    @Column(name = "FV0")
    private String fv0;

    @Column(name = "FV1")
    private String fv1;

    @Column(name = "FV2")
    private String fv2;

    @Column(name = "FV3")
    private String fv3;

    @Column(name = "FV4")
    private String fv4;

    @Column(name = "FV5")
    private String fv5;

    @Column(name = "FV6")
    private String fv6;

    @Column(name = "FV7")
    private String fv7;

    @Column(name = "FV8")
    private String fv8;

    @Column(name = "FV9")
    private String fv9;

    @Column(name = "FV10")
    private String fv10;

    @Column(name = "FV11")
    private String fv11;

    @Column(name = "FV12")
    private String fv12;

    @Column(name = "FV13")
    private String fv13;

    @Column(name = "FV14")
    private String fv14;

    @Column(name = "FV15")
    private String fv15;

    @Column(name = "FV16")
    private String fv16;

    @Column(name = "FV17")
    private String fv17;

    @Column(name = "FV18")
    private String fv18;

    @Column(name = "FV19")
    private String fv19;

    @Column(name = "FV20")
    private String fv20;

    @Column(name = "FV21")
    private String fv21;

    @Column(name = "FV22")
    private String fv22;

    @Column(name = "FV23")
    private String fv23;

    @Column(name = "FV24")
    private String fv24;

    @Column(name = "FV25")
    private String fv25;

    @Column(name = "FV26")
    private String fv26;

    @Column(name = "FV27")
    private String fv27;

    @Column(name = "FV28")
    private String fv28;

    // Last field value slot, index 29 as for the text and date slots.
    @Column(name = "FV29")
    private String fv29;

    // TIMESTAMP keeps both the date and the time of day. Hibernate typically hands back a
    // java.sql.Timestamp, and its equals returns false against a plain Date of the same instant.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D0")
    private Date d0;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D1")
    private Date d1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D2")
    private Date d2;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D3")
    private Date d3;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D4")
    private Date d4;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D5")
    private Date d5;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D6")
    private Date d6;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D7")
    private Date d7;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D8")
    private Date d8;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D9")
    private Date d9;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D10")
    private Date d10;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D11")
    private Date d11;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D12")
    private Date d12;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D13")
    private Date d13;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D14")
    private Date d14;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D15")
    private Date d15;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D16")
    private Date d16;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D17")
    private Date d17;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D18")
    private Date d18;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D19")
    private Date d19;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D20")
    private Date d20;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D21")
    private Date d21;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D22")
    private Date d22;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D23")
    private Date d23;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D24")
    private Date d24;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D25")
    private Date d25;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D26")
    private Date d26;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D27")
    private Date d27;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D28")
    private Date d28;

    // Last date slot; all thirty date slots use the same TIMESTAMP mapping.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D29")
    private Date d29;

    /**
     * JPA needs a no-argument constructor to build instances when loading.
     */
    public Document() {
    }

    /**
     * A new document. The title is kept in memory only; it is stored with the item of the
     * document.
     */
    public Document(String title, String description, Locale locale) {
        // Uses the setters rather than the fields. The id, versions, lock holder and all ninety
        // slots stay null, and both flags stay false, until set; the id is only filled when the
        // document is persisted.
        setTitle(title);
        setDescription(description);
        // A null locale is accepted and stored as a null column.
        setLocale(locale);
    }

    // Because @Id sits on the field, JPA uses field access here: it reads and writes the fields
    // directly, so logic added to these getters and setters does not run on load or flush. The id
    // is null until the sequence generator assigns it at persist.
    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    // Returns null when no description was given; the constructor passes its argument through
    // unchanged.
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Null when unset; a locale read back is rebuilt from its stored string, so it equals the one
    // set but need not be the same object.
    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    // A lock test is lockedBy != null, and comparing it with a user id tells whether that user
    // holds the lock.
    public String getLockedBy() {
        return this.lockedBy;
    }

    // Passing null unlocks. The setter applies no rule of its own, so rules on who may change or
    // clear the lock, and allowForceUnlock, take effect only where calling code checks them.
    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    // Named get rather than is; with field access this does not affect persistence.
    public boolean getDownloadRestricted() {
        return this.downloadRestricted;
    }

    // Setting true only records the flag; no download check happens in this class.
    public void setDownloadRestricted(boolean downloadRestricted) {
        this.downloadRestricted = downloadRestricted;
    }

    public boolean getAllowForceUnlock() {
        return this.allowForceUnlock;
    }

    public void setAllowForceUnlock(boolean allowForceUnlock) {
        this.allowForceUnlock = allowForceUnlock;
    }

    // Null on a new document until set; it may be the same DocumentVersion instance as the latest
    // version.
    public DocumentVersion getCurrentVersion() {
        return this.currentVersion;
    }

    // Sets only this side of the link; the version's own document reference is not touched.
    public void setCurrentVersion(DocumentVersion currentVersion) {
        this.currentVersion = currentVersion;
    }

    // Independent of getCurrentVersion; nothing here keeps the two in step, so each must be set on
    // its own.
    public DocumentVersion getLatestVersion() {
        return this.latestVersion;
    }

    public void setLatestVersion(DocumentVersion latestVersion) {
        this.latestVersion = latestVersion;
    }

    // Null on a document built in memory, as the field has no initial value; when loaded, it
    // reflects the DocumentVersion rows whose document is this one.
    public Collection<DocumentVersion> getDocumentVersions() {
        return this.documentVersions;
    }

    // Only the owning side is stored, so changing this collection does not change the database
    // unless the document field of each DocumentVersion is set too.
    public void setDocumentVersions(Collection<DocumentVersion> documentVersions) {
        this.documentVersions = documentVersions;
    }

    // Text slot accessors return and take the stored string as it is, with no trimming or length
    // check.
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

    // Last text accessor; when fields are read by name, text slot 29 is the highest one reachable.
    public String getText29() {
        return this.text29;
    }

    public void setText29(String text29) {
        this.text29 = text29;
    }

    // Returns the stored id only; this class does not resolve it to the selected value.
    public String getFv0() {
        return this.fv0;
    }

    // Accepts any string, including one that names no value; null clears the slot.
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

    // Last field value accessor, at index 29.
    public String getFv29() {
        return this.fv29;
    }

    public void setFv29(String fv29) {
        this.fv29 = fv29;
    }

    // Returns the stored Date itself, not a copy, so calling setTime on it changes this document's
    // state, which the persistence context can flush as an update.
    public Date getD0() {
        return this.d0;
    }

    // Keeps the caller's Date reference, so later changes the caller makes to that object change
    // this document too.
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

    // Returns the last date slot's Date, shared in the same way as getD0.
    public Date getD29() {
        return this.d29;
    }

    // Null clears the last date slot; like every setter here, it only assigns the field.
    public void setD29(Date d29) {
        this.d29 = d29;
    }

    // Returns the same literal for every document; with field access and no backing field, it is
    // not mapped to any column.
    public String getPrefix() {
        return "doc";
    }
}

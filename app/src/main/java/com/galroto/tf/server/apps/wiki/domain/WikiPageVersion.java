/*
 * Maps one stored revision of a wiki page to WIKI_PAGE_VERSION, holding its number, comment,
 * creation time, creator key, an optional stored file key and a many-to-one link back to its page.
 * Ids come from a string sequence generator, so a new version gets its key on persist, not from
 * the constructor. Four more fields (file key, file size and two flags) are transient: they are
 * carried only in memory beside the stored columns and are lost when the entity is reloaded.
 */
package com.galroto.tf.server.apps.wiki.domain;

import com.galroto.ctf.domain.Base;
import com.galroto.teamforge.core.annotation.CtfEntityProperty;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Date;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name="WIKI_PAGE_VERSION")
public class WikiPageVersion extends Base {
    @Transient
    protected Logger mLogger = Logger.getLogger(getClass().getName());

    @GenericGenerator(name="WIKI_PAGE_VERSION_SEQ", strategy="com.galroto.ctf.idgeneration.StringSequenceGenerator", 
            parameters={@Parameter(name="sequence", value="wiki_page_version_key_seq")})
    @Id @GeneratedValue(generator="WIKI_PAGE_VERSION_SEQ")
    @CtfEntityProperty(type = "WikiPageVersionKey")
    private String id;
    
    @Column(name="VERSION_COMMENT")
    @NotNull
    @CtfEntityProperty(type = "String")
    private String versionComment;
    
    @Column(name="VERSION")
    @NotNull
    @Min(0)
    @CtfEntityProperty(type = "Integer")
    private int versionNumber;
    
    /**
     * TIMESTAMP keeps both the date and the time of day.
     */
    @Column(name="DATE_CREATED")
    @NotNull
    @Temporal(value=TemporalType.TIMESTAMP)
    @CtfEntityProperty(type = "Date")
    private Date dateVersionCreated;
    
    @Column(name="CREATED_BY_ID")
    @NotNull
    @CtfEntityProperty(relation = "SfMain.User.id", type = "UserKey")
    private String versionCreatedBy;
    
    @Column(name="STORED_FILE_ID")
    @CtfEntityProperty(relation = "SfMain.StoredFile.id", type = "StoredFileKey")
    private String storedFileId;
    
    @ManyToOne
    @JoinColumn(name = "WIKI_PAGE_ID")
    @Valid
    @CtfEntityProperty(relation = "Wiki.WikiPage.id", type = "WikiPageKey")
    private WikiPage wikiPage;
     
    /**
     * None of the fields from here on is written to the database. Their values live only on the
     * instance in hand, and the numeric and boolean ones start as 0 and false.
     */
    @Transient
    private GuidKey fileKey;
    
    @Transient
    private long fileSize;
    
    @Transient
    private boolean isCopy;
    
    @Transient
    private boolean isInitialVersion;
    
    public WikiPageVersion() {
    }
    
    /**
     * Sets every persistent field except id, which the generator assigns. It does not make this
     * version the page's latest; that link is set on the page side through setLatestVersion.
     */
    public WikiPageVersion(int versionNumber, Date dateVersionCreated, String versionCreatedBy, 
            String versionComment, String storedFileId, WikiPage wikiPage) {
        setVersionNumber(versionNumber);
        setDateVersionCreated(dateVersionCreated);
        setVersionCreatedBy(versionCreatedBy);
        setVersionComment(versionComment);
        setStoredFileId(storedFileId);
        setWikiPage(wikiPage);
    }
    
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersionComment() {
        return this.versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public int getVersionNumber() {
        return this.versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Date getDateVersionCreated() {
        return this.dateVersionCreated;
    }

    public void setDateVersionCreated(Date dateVersionCreated) {
        this.dateVersionCreated = dateVersionCreated;
    }

    public String getVersionCreatedBy() {
        return this.versionCreatedBy;
    }

    public void setVersionCreatedBy(String versionCreatedBy) {
        this.versionCreatedBy = versionCreatedBy;
    }

    public String getStoredFileId() {
        return this.storedFileId;
    }

    public void setStoredFileId(String storedFileId) {
        this.storedFileId = storedFileId;
    }

    public String getPrefix() {
        return "wikiv";
    }
    
    public WikiPage getWikiPage() {
        return this.wikiPage;
    }

    public void setWikiPage(WikiPage wikiPage) {
        this.wikiPage = wikiPage;
    }
    
    public GuidKey getFileKey() {
        return this.fileKey;
    }

    public void setFileKey(GuidKey fileKey) {
        this.fileKey = fileKey;
    }
    
    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    
    public boolean isCopy() {
        return this.isCopy;
    }
    
    public void setIsCopy(boolean isCopy) {
        this.isCopy = isCopy;
    }
    
    public boolean isInitialVersion() {
        return this.isInitialVersion;
    }
    
    public void setIsInitialVersion(boolean isInitialVersion) {
        this.isInitialVersion = isInitialVersion;
    }
}

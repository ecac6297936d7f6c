/*
 * Maps a wiki page to the WIKI_PAGE table, with a string key drawn from a database sequence and a
 * one-to-one link to its newest version. A folder path is kept in memory only and is never stored.
 * Page and version point at each other through separate columns: the page through
 * LATEST_VERSION_ID, and each version back through its own WIKI_PAGE_ID.
 */
package com.galroto.tf.server.apps.wiki.domain;

import com.galroto.ctf.domain.ItemBase;
import com.galroto.teamforge.core.annotation.CtfEntityProperty;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.Valid;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name="WIKI_PAGE")
public class WikiPage extends ItemBase {
    /**
     * Marked transient so the persistence provider does not map it; it is named after the runtime
     * class, so subclasses log under their own name.
     */
    @Transient
    protected Logger mLogger = Logger.getLogger(getClass().getName());

    @GenericGenerator(name="WIKI_PAGE_SEQ", strategy="com.galroto.ctf.idgeneration.StringSequenceGenerator", 
            parameters={@Parameter(name="sequence", value="wiki_page_key_seq")})
    @Id @GeneratedValue(generator="WIKI_PAGE_SEQ")
    @CtfEntityProperty(type="WikiPageKey")
    private String id;
    
    @OneToOne
    @JoinColumn(name = "LATEST_VERSION_ID")
    @Valid
    @CtfEntityProperty(relation = "Wiki.WikiPageVersion.id", type = "GuidKey")
    private WikiPageVersion latestVersion;

    @Transient
    private FolderPath folderPath;
    
    public WikiPage() {
    }
    
    /**
     * Sets only the page's side of the link; the version's own wikiPage field is left as it was.
     */
    public WikiPage(WikiPageVersion initialVersion) {
        setLatestVersion(initialVersion);
    }
    
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public WikiPageVersion getLatestVersion() {
        return this.latestVersion;
    }

    public void setLatestVersion(WikiPageVersion latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getPrefix() {
        return "wiki";
    }
    
    public FolderPath getFolderPathObject() {
        return this.folderPath;
    }
    
    public void setFolderPath(FolderPath fp) {
        this.folderPath = fp;
    }
}

/*
 * Records one link from a wiki page to another page, stored in WIKI_PAGE_REFERENCE as the source
 * page's key and the target page's name. Two named JPQL queries work on these rows: one reads the
 * target names for a page, and the other deletes one link by its pair of values. Equality and
 * hashing use only that pair, so the generated id plays no part in comparing references.
 */
package com.galroto.tf.server.apps.wiki.domain;

import com.galroto.ctf.domain.Base;
import com.galroto.teamforge.core.annotation.CtfEntityProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "WIKI_PAGE_REFERENCE")
@NamedQueries({
        // Returns target names as plain strings, not entities. Both queries bind wikiPageId, and
        // the delete also binds targetPageName, removing every row that matches the pair.
        @NamedQuery(name = WikiPageReference.QUERY_FIND_REFERENCES_BY_WIKI_PAGE, query = "SELECT r.targetPageName FROM WikiPageReference r WHERE r.wikiPageId = :wikiPageId"),
        @NamedQuery(name = WikiPageReference.QUERY_DELETE_REFERENCE, query = "DELETE FROM WikiPageReference r WHERE r.wikiPageId = :wikiPageId AND r.targetPageName = :targetPageName") })
public class WikiPageReference extends Base {
    @Transient
    protected Logger mLogger = Logger.getLogger(getClass().getName());

    private static final String PREFIX = "wkrf";

    // The annotations refer to these constants, so the names used to look up the queries stay in
    // step with their declarations.
    public static final String QUERY_FIND_REFERENCES_BY_WIKI_PAGE = "WikiPageReference.findPageReferencesByWikiPage";
    public static final String QUERY_DELETE_REFERENCE = "WikiPageReference.deleteWikiPageReference";

    @GenericGenerator(name = "WIKI_PAGE_REFERENCE_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "wiki_page_reference_key_seq") })
    @Id
    @GeneratedValue(generator = "WIKI_PAGE_REFERENCE_SEQ")
    @CtfEntityProperty(type = "GuidKey")
    private String id;

    @Column(name = "WIKI_PAGE_ID")
    @NotNull
    @CtfEntityProperty(type = "WikiPageKey")
    private String wikiPageId;

    @Column(name = "TARGET_PAGE_NAME")
    @NotNull
    @CtfEntityProperty(type = "String")
    private String targetPageName;
    
    public WikiPageReference() {
    }

    public String getPrefix() {
        return PREFIX;
    }

    // Throws IllegalArgumentException for a null page, or for a null or empty name. The page's id
    // is copied as it stands, so a page that has no id yet gives a null wikiPageId, which the
    // @NotNull constraint rejects when validated.
    public WikiPageReference(WikiPage sourcePage, String targetPageName) {
        Preconditions.checkArgument(sourcePage != null, "The source page must be provided.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetPageName), "The target page name must be provided.");

        setWikiPageId(sourcePage.getId());
        setTargetPageName(targetPageName);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWikiPageId() {
        return wikiPageId;
    }

    public void setWikiPageId(String wikiPageId) {
        this.wikiPageId = wikiPageId;
    }

    public String getTargetPageName() {
        return targetPageName;
    }

    public void setTargetPageName(String targetPageName) {
        this.targetPageName = targetPageName;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("Id", id).add("Wiki Page Id", wikiPageId).add("Target", targetPageName)
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Example: references with ids A and B, the same page id and the same target name compare
        // equal. Objects.equal treats two nulls as equal, and null as unequal to any non-null
        // value.
        if (obj instanceof WikiPageReference) {
            WikiPageReference that = (WikiPageReference) obj;
            return Objects.equal(this.wikiPageId, that.wikiPageId)
                    && Objects.equal(this.targetPageName, that.targetPageName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal references always hash alike.
        return Objects.hashCode(wikiPageId, targetPageName);
    }
}

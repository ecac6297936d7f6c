/*
 * Stores one link between a tag and a document id as a row of tag_document_mapping. The tag is a
 * many-to-one reference to JPATag and the document is a plain string. The named queries filter and
 * group document ids by tag id, tag name and project, joining through the tag. Equality and
 * getJPAId rest on surrogateId, which stays 0 until the provider assigns it on persist.
 */
package com.galroto.ctf.server.tag.jpa;

import com.galroto.ctf.common.server.tag.domain.TagDocumentMapping;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Cacheable
@Table(name = "tag_document_mapping")
@NamedQueries({
        // findDocumentIdsByTagName compares LOWER(name) with searchText as given, so the caller
        // supplies a lower-case pattern with any % wildcards, and it skips deleted tags.
        // getTagNamesForDocumentIds has no dateDeleted filter, so it also returns names of deleted
        // tags. filterDocumentIdsByTagIdsAny keeps each listed document that carries at least one
        // listed tag, and DISTINCT returns it only once.
        @NamedQuery(name = "findTagDocumentMappingByDocumentId", query = "SELECT o FROM JPATagDocumentMapping o WHERE o.documentId = :documentId order by o.surrogateId desc"),
        @NamedQuery(name = "findTagDocumentMappingByTag", query = "SELECT o FROM JPATagDocumentMapping o WHERE o.tag.id = :tagId"),
        @NamedQuery(name = "findTagDocumentMapping", query = "SELECT o FROM JPATagDocumentMapping o WHERE o.tag.id = :tagId and o.documentId = :documentId"),
        @NamedQuery(name = "filterDocumentIdsByTagIdsAny", query = "SELECT DISTINCT o.documentId FROM JPATagDocumentMapping o WHERE o.documentId IN (:documentIdList) AND o.tag.id IN (:tagIdList)"),
        @NamedQuery(name = "findDocumentIdsByTagName", query = "SELECT DISTINCT o.documentId FROM JPATagDocumentMapping o WHERE LOWER(o.tag.name) LIKE (:searchText) "
        		+ "AND o.tag.projectId = :projectId AND o.tag.dateDeleted IS NULL"),
        @NamedQuery(name = "getTagNamesForDocumentIds", query = "SELECT o.documentId, o.tag.name FROM JPATagDocumentMapping o WHERE o.tag.projectId = :projectId AND o.documentId IN (:documentIdList) order by o.documentId"),
        @NamedQuery(name = "findDocumentTagsByMappedTagId", query = "SELECT o.documentId, o.tag.id FROM JPATagDocumentMapping o WHERE o.documentId IN " +
        		"(SELECT m.documentId from JPATagDocumentMapping m WHERE m.tag.id = :tagId) order by o.documentId, o.tag.id")
})
public class JPATagDocumentMapping extends JPAObject implements
		TagDocumentMapping, Serializable {

	private static final long serialVersionUID = -2669385901948614199L;
	private int surrogateId;
	private JPATag tag;
	private String documentId;
	private Date dateCreated;
	private String createdById;

	// Ids come from tag_document_mapping_seq in blocks of 77 reserved by the provider, so the
	// database sequence's increment has to match that size.
	@Id
	@Column(name = "surrogate_id")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tag_document_mapping_seq_gen")
	@SequenceGenerator(name = "tag_document_mapping_seq_gen", sequenceName = "tag_document_mapping_seq", allocationSize = 77)
	public int getSurrogateId() {
		return surrogateId;
	}

	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
	}

	// tag_id stores the tag's id column, not its surrogate id. JPATag_ lists a documentMapping set
	// on the tag side.
	@ManyToOne
	@JoinColumn(name = "tag_id", referencedColumnName = "id")
	public JPATag getTag() {
		return tag;
	}

	public void setTag(JPATag tag) {
		this.tag = tag;
	}

	@Basic
	@Column(name = "document_id")
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Basic
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_created")
	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Basic
	@Column(name = "created_by_id")
	public String getCreatedById() {
		return this.createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	// Two mappings are equal only when their surrogate ids match, compared once as strings and
	// once as ints. Unsaved instances all hold 0 and so equal one another.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof JPATagDocumentMapping) {
			JPATagDocumentMapping other = (JPATagDocumentMapping) obj;
			return Objects.equals(this.getJPAId(), other.getJPAId())
					&& Objects.equals(this.getSurrogateId(), other.getSurrogateId());
		}

		return false;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// A parent hash of 7 with a surrogateId of 5 gives 7 * 31 + 5 = 222.
		result = 31 * result + surrogateId;
		return result;
	}

	// Marked transient so it is not mapped as a column; a surrogateId of 42 is returned as "42".
	@Override
	@Transient
	public String getJPAId() {
		return String.valueOf(this.surrogateId);
	}
}

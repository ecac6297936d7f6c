/*
 * Stores one link between a tag and an artifact id as a row of tag_artifact_mapping. The tag is a
 * many-to-one reference to JPATag, while the artifact is only a string, so the named queries reach
 * project, name and deletion state through the tag. Equality and getJPAId rest on surrogateId,
 * which stays 0 until the provider assigns it on persist.
 */
package com.galroto.ctf.server.tag.jpa;

import com.galroto.ctf.common.server.tag.domain.TagArtifactMapping;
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
@Table(name = "tag_artifact_mapping")
@NamedQueries({
        // findTagsForAllArtifactsByProjectid yields Object[] rows of artifactId, tag id and tag
        // name, and leaves out tags with dateDeleted set. findArtifactTagsByMappedTagId returns
        // every tag pair of each artifact that holds the given tag, so an artifact tagged A and B,
        // queried by A, gives two rows.
        @NamedQuery(name = "findTagArtifactMapping", query = "SELECT o FROM JPATagArtifactMapping o WHERE o.tag.id = :tagId and o.artifactId = :artifactId"),
        @NamedQuery(name = "findTagArtifactMappingByArtifactId", query = "SELECT o FROM JPATagArtifactMapping o WHERE o.artifactId = :artifactId order by o.surrogateId desc"),
        @NamedQuery(name = "findTagArtifactMappingByTagId", query = "SELECT o FROM JPATagArtifactMapping o WHERE o.tag.id = :tagId"),
        @NamedQuery(name = "findTagsForAllArtifactsByProjectid", query = "SELECT o.artifactId, o.tag.id, o.tag.name FROM JPATagArtifactMapping o WHERE o.tag.projectId = :projectId AND o.tag.dateDeleted IS NULL " +
				" ORDER BY o.artifactId, o.tag.name"),
        @NamedQuery(name = "findArtifactTagsByMappedTagId", query = "SELECT o.artifactId, o.tag.id FROM JPATagArtifactMapping o WHERE o.artifactId IN " +
        		"(SELECT m.artifactId from JPATagArtifactMapping m WHERE m.tag.id = :tagId) order by o.artifactId, o.tag.id")
})
public class JPATagArtifactMapping extends JPAObject implements
		TagArtifactMapping, Serializable {

	private static final long serialVersionUID = 1L;
	private int surrogateId;
	private JPATag tag;
	private String artifactId;
	private Date dateCreated;
	private String createdById;

	// The provider takes ids from tag_artifact_mapping_seq in blocks of 77, so the sequence's
	// increment in the database has to match that size.
	@Id
	@Column(name = "surrogate_id")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tag_artifact_mapping_seq_gen")
	@SequenceGenerator(name = "tag_artifact_mapping_seq_gen", sequenceName = "tag_artifact_mapping_seq", allocationSize = 77)
	public int getSurrogateId() {
		return surrogateId;
	}

	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
	}

	// tag_id stores the tag's id column, not its surrogate id.
	@ManyToOne
	@JoinColumn(name = "tag_id", referencedColumnName = "id")
	public JPATag getTag() {
		return tag;
	}

	public void setTag(JPATag tag) {
		this.tag = tag;
	}

	@Basic
	@Column(name = "artifact_id")
	public String getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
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

	// Two mappings are equal only when their surrogate ids match, checked once as strings and once
	// as ints. Unsaved instances all hold 0 and so equal one another.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof JPATagArtifactMapping) {
			JPATagArtifactMapping other = (JPATagArtifactMapping) obj;
			return Objects.equals(this.getJPAId(), other.getJPAId())
					&& Objects.equals(this.getSurrogateId(),
							other.getSurrogateId());
		}

		return false;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// With a parent hash of 7 and a surrogateId of 5, this gives 7 * 31 + 5 = 222.
		result = 31 * result + surrogateId;
		return result;
	}

	// Marked transient so it is not mapped as a column; a surrogateId of 42 becomes "42".
	@Override
	@Transient
	public String getJPAId() {
		return String.valueOf(this.surrogateId);
	}
}

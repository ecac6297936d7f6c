/*
 * JPA entity for ia_category, holding one category name under an id drawn from a database
 * sequence. Its single named query fetches rows by exact category text, and the version, audit and
 * deletion accessors return fixed values and keep nothing.
 */
package com.galroto.ctf.pluggable.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * No uniqueness is declared on category in this mapping, so callers of findByCategory should allow
 * for more than one result.
 */
@Entity
@Table(name = "ia_category")
@NamedQuery(name = "IntegratedAppCategory.findByCategory", query = "SELECT c FROM IntegratedAppCategory c WHERE c.category = :category")
public class IntegratedAppCategory extends CTFObject implements Serializable {

	private static final long serialVersionUID = -18572735236389289L;

	/**
	 * Generated from ia_category_key_seq through the custom string generator when the entity is
	 * persisted.
	 */
	@Id
	@NotNull
	@Column(name = "id", nullable = false)
	@GenericGenerator(name = "IACATEGORY_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "ia_category_key_seq") })
	@GeneratedValue(generator = "IACATEGORY_SEQ")
	private String id;

	@Column(name = "category", nullable = false)
	private String category;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getVersion() {
		return 0;
	}

	public void setVersion(int version) {
	}

	public void setDateLastModified(Date modified) {
	}

	public void setLastModifiedBy(String userId) {
	}

	public Date getDateCreated() {
		return null;
	}

	public Date getDateLastModified() {
		return null;
	}

	public String getCreatedBy() {
		return null;
	}

	public String getLastModifiedBy() {
		return null;
	}

	public boolean getDeleted() {
		return false;
	}

	public void setDeleted(boolean isDeleted) {
	}

	/**
	 * Fixed prefix 'iacat' for every category row, not stored in any column.
	 */
	public String getPrefix() {
		return "iacat";
	}
}

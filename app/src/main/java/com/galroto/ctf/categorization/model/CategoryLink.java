/*
 * JPA entity for the category_link table. Each row stores an object id in the non-null obj_id
 * column, and the named query looks rows up by that value. getProject and setProject read and
 * write objId. The inherited audit methods are stubs that return 0, null or false and ignore their
 * inputs.
 */
package com.galroto.ctf.categorization.model;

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
 * The :objId parameter is matched exactly, so it must be the same string that was stored through
 * setProject.
 */
@Entity
@Table(name = "category_link")
@NamedQuery(name = "CategoryLink.findCategoryLinksByProject", query = "SELECT c FROM CategoryLink c WHERE c.objId = :objId")
public class CategoryLink extends CTFObject implements Serializable {

	private static final long serialVersionUID = 7248779739447663133L;

	@Id
	@GenericGenerator(name = "CATEGORYLINK_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "category_link_key_seq") })
	@GeneratedValue(generator = "CATEGORYLINK_SEQ")
	@NotNull
	private String id;

	/**
	 * The column is not nullable, so setProject must be called before the link is persisted.
	 */
	@Column(name = "obj_id", nullable = false)
	private String objId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * This returns objId, the value stored in obj_id.
	 */
	public String getProject() {
		return objId;
	}

	public void setProject(String objId) {
		this.objId = objId;
	}

	@Override
	public int getVersion() {

        return 0;
	}

	/**
	 * The version is not stored: getVersion always gives 0 and this setter does nothing.
	 */
	@Override
	public void setVersion(int version) {

	}

	@Override
	public void setDateLastModified(Date modified) {

	}

	@Override
	public void setLastModifiedBy(String userId) {

	}

	@Override
	public Date getDateCreated() {

        return null;
	}

	@Override
	public Date getDateLastModified() {

        return null;
	}

	@Override
	public String getCreatedBy() {

        return null;
	}

	@Override
	public String getLastModifiedBy() {

        return null;
	}

	@Override
	public boolean getDeleted() {

        return false;
	}

	@Override
	public void setDeleted(boolean isDeleted) {

	}

	public String getPrefix() {
		// This is a fixed prefix that differs from the "cat" returned by Category.
		return "catln";
	}

}

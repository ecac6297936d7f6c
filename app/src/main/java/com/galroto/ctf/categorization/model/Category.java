/*
 * JPA entity for the category table. Its only stored field is a string id produced by a
 * sequence-backed generator. Each named query pairs a Category with the Folder row that has the
 * same id and skips deleted folders, so a category's deleted state is read from that folder. The
 * audit methods inherited from CTFObject are stubs that store nothing.
 */
package com.galroto.ctf.categorization.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * This is used to define categories for the Categorization application.
 */
@Entity
@Table(name = "category")
@NamedQueries({
		// Only direct children are returned, because each folder's parent must have path
		// :parentpath. That folder must also belong to the project with path :path, and its own id
		// must match a category id.
		@NamedQuery(name = "Category.findChildCategories", query = "SELECT c FROM "
				+ "Project p, Folder f, Folder parentF, Category c WHERE "
				+ "p.path = :path AND "
				+ "f.parentFolder.id = parentF.id AND "
				+ "parentF.path = :parentpath AND "
				+ "f.project.id = p.id  AND "
				+ "c.id = f.id AND f.deleted = FALSE"),
		@NamedQuery(name = "Category.findNonDeletedCategoryById", query = "SELECT c FROM "
				+ " Folder f, Category c WHERE "
				+ "c.id = :id AND "
				+ "c.id = f.id AND f.deleted = FALSE") })
public class Category extends CTFObject implements Serializable {

	private static final long serialVersionUID = -653139604792961762L;

	// The id is left null by this class and is filled in by the generator bound to the
	// category_key_seq sequence when the entity is persisted.
	@Id
	@GenericGenerator(name = "CATEGORY_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "category_key_seq") })
	@GeneratedValue(generator = "CATEGORY_SEQ")
	@NotNull
	private String id;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int getVersion() {

        // The version is always reported as 0, and setVersion ignores its argument.
        return 0;
	}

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

        // This always returns false and setDeleted discards its input, so deletion is checked only
        // through the Folder row.
        return false;
	}

	@Override
	public void setDeleted(boolean isDeleted) {

	}

	// This is a fixed prefix that differs from the "catln" returned by CategoryLink.
	public String getPrefix() {
		return "cat";
	}

}

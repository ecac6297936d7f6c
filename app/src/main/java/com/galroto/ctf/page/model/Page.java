/*
 * Page is a JPA entity stored in table "page", keyed by a string id drawn from a database
 * sequence, with two flags: visible and freeForm. Its named query finds a page through the Folder
 * row that shares its id. It filters on that folder's parent id and display position and skips
 * deleted folders. The audit, version and deleted members required by CTFObject are stubs. Their
 * setters discard the argument and their getters return 0, null or false, so none of those values
 * is kept on a page.
 */
package com.galroto.ctf.page.model;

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
 * A page is linked to its Folder only by sharing a key (p.id = f.id), so the deleted flag checked
 * here is the folder's, not the page's.
 */
@NamedQuery(name = "Page.findPageByParentAndDisplayPosition", query = "SELECT p "
		+ "FROM Folder f, Page p " + "WHERE f.parentFolder.id = :parentFolder "
		+ "AND   f.displayPosition = :displayPosition " + "AND   f.deleted = FALSE "
		+ "AND   p.id = f.id")
@Entity
@Table(name = "page")
public class Page extends CTFObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is produced by StringSequenceGenerator from the sequence page_key_seq when the
	 * generator runs, so callers such as PageRepositoryImpl.create leave it unset.
	 */
	@Id
	@GenericGenerator(name = "PAGE_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
					parameters = {@Parameter(name = "sequence", value ="page_key_seq")})
	@GeneratedValue(generator = "PAGE_SEQ")
	@NotNull
	private String id;

	@Column(name = "visible")
	private boolean visible;

	@Column(name = "freeform")
	private boolean freeForm;

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getFreeForm() {
		return freeForm;
	}

	public void setFreeForm(boolean freeForm) {
		this.freeForm = freeForm;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public void setVersion(int i) {
	}

	@Override
	public void setDateLastModified(Date dlm) {
	}

	@Override
	public void setLastModifiedBy(String lmb) {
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
	public void setDeleted(boolean deleted) {
	}

	/**
	 * A constant per entity type: "page" here and "pagec" for PageComponent.
	 */
	public String getPrefix() {
		return "page";
	}
	
}

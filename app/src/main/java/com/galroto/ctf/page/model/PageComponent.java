/*
 * PageComponent is a JPA entity for table page_component. It holds a component type string, a
 * display order and a visibility code under a sequence-generated string id. Its named query lists
 * the components of one page. It joins Item rows that share each component's id and whose folder
 * is the given page, and it drops items marked deleted. As in Page, the inherited audit, version
 * and deleted members are stubs that return 0, null or false and ignore their arguments.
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
 * A component belongs to a page only through an Item with the same id whose folder id equals
 * :pageid. The query has no ORDER BY, so results are not sorted by displayOrder. The parameter
 * name "pageid" must match the one bound in PageComponentRepositoryImpl.findPageComponents.
 */
@NamedQuery(name="PageComponent.findPageComponents", query=
		"SELECT c " +
				"FROM Folder f, Item i, PageComponent c " +
				"WHERE f.id = :pageid AND " +
				" i.folder.id = f.id AND c.id = i.id AND i.deleted = FALSE"
		)
@Entity
@Table(name="page_component")
public class PageComponent extends CTFObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the sequence page_component_key_seq by the StringSequenceGenerator strategy, so
	 * PageComponentRepositoryImpl.create does not set it.
	 */
	@Id
	@GenericGenerator(name = "PAGECOMPONENT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
					parameters = {@Parameter(name = "sequence", value ="page_component_key_seq")})
	@GeneratedValue(generator = "PAGECOMPONENT_SEQ")
	@NotNull
	private String id;

	@Column(name = "component_type")
	private String componentType;

	@Column(name = "display_order")
	private int displayOrder;

	/**
	 * The mapped field and its metamodel attribute are named visibilityCode, while the accessors
	 * are getVisibility and setVisibility. Criteria queries must therefore use the field name.
	 */
	@Column(name = "visibility_code")
	private int visibilityCode;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getVisibility() {
		return visibilityCode;
	}

	public void setVisibility(int visibilityCode) {
		this.visibilityCode = visibilityCode;
	}

	@Override
	public int getVersion() {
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
		return false;
	}

	@Override
	public void setDeleted(boolean flag) {
	}

	/**
	 * Differs from Page's "page" so the two entity types return distinct prefixes.
	 */
	public String getPrefix() {
		return "pagec";
	}
	
}

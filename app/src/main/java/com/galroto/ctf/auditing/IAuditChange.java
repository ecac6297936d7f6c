package com.galroto.ctf.auditing;

import com.galroto.ctf.auditing.model.AuditEntry;

/**
 * Audit change
 */
public interface IAuditChange {

	/**
	 * @return the auditEntry
	 */
	public AuditEntry getAuditEntry();

	/**
	 * @param auditEntry the auditEntry to set
	 */
	public void setAuditEntry(AuditEntry auditEntry);

	/**
	 * @return the id
	 */
	public String getId();

	/**
	 * @param id the id to set
	 */
	public void setId(String id);

	/**
	 * @return the propertyName
	 */
	public String getPropertyName();

	/**
	 * @param propertyName the propertyName to set
	 */
	public void setPropertyName(String propertyName);

	/**
	 * AuditingPropertyType string
	 * @return the propertyType
	 */
	public String getPropertyType();

	/**
	 * @param propertyType the propertyType to set
	 */
	public void setPropertyType(String propertyType);

	/**
	 * @return the oldValue
	 */
	public String getOldValue();

	/**
	 * @param oldValue the oldValue to set
	 */
	public void setOldValue(String oldValue);

	/**
	 * @return the newValue
	 */
	public String getNewValue();

	/**
	 * @param newValue the newValue to set
	 */
	public void setNewValue(String newValue);

	/**
	 * @return the flexField
	 */
	public boolean getFlexField();

	/**
	 * @param flexField the flexField to set
	 */
	public void setFlexField(boolean flexField);
}

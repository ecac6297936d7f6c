/*
 * Maps the document_multiselect table, whose rows each attach one selected value to a document:
 * valueId holds the chosen id and valueType says what kind of id it is. In
 * DocumentMultiSelectRepositoryImpl, createMultiSelectType writes "field_value" rows whose valueId
 * is a FieldValue id, and createUserType writes "sfuser" rows whose valueId is a user id and whose
 * userFieldId names the field. The repository reads these rows back through the named queries
 * declared here.
 */
package com.galroto.tf.server.apps.document.domain;

import com.galroto.ctf.domain.Base;

import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

/**
 * Queries that join FieldValue through dm.valueId = fv.id return only rows whose valueId is a
 * FieldValue id, so user rows drop out of them and are found through userFieldId instead. The
 * value-type query builds FieldValueData(documentId, field name, value) objects ordered by the
 * FieldValue displayOrder, so two values with display orders 2 and 1 come back with the order-1
 * value first.
 */
@NamedQueries({
	@NamedQuery(name = "DocumentMultiSelect.findByDocumentId",
			query = "SELECT dm FROM DocumentMultiSelect dm WHERE dm.documentId = :documentId"),
			@NamedQuery(name = "DocumentMultiSelect.findByUserFieldId",
					query = "SELECT dm FROM DocumentMultiSelect dm WHERE dm.userFieldId = :userFieldId"),
	@NamedQuery(name = "DocumentMultiSelect.findByDocumentAndFieldId",
			query = "SELECT dm FROM FieldValue fv, Document d, DocumentMultiSelect dm WHERE d.id = :documentId AND fv.field.id = :fieldId AND dm.valueId = fv.id AND dm.documentId = d.id"),
			@NamedQuery(name = "DocumentMultiSelect.findByDocumentAndUserFieldId",
			query = "SELECT dm FROM Document d, DocumentMultiSelect dm WHERE d.id = :documentId AND dm.userFieldId = :userFieldId AND dm.documentId = d.id"),
	@NamedQuery(name = "DocumentMultiSelect.findByFieldId",
			query = "SELECT dm FROM FieldValue fv, DocumentMultiSelect dm WHERE fv.field.id = :fieldId AND dm.valueId = fv.id"),
	@NamedQuery(name = "DocumentMultiSelect.findByFieldIdAndState",
			query = "SELECT dm FROM FieldValue fv, DocumentMultiSelect dm WHERE fv.field.id = :fieldId AND dm.valueId = fv.id and fv.deleted = :deleteFlag"),
	@NamedQuery(name = "DocumentMultiSelect.findByDocumentIdAndValueType",
    query = " select new com.galroto.ctf.dataobject.field.FieldValueData(" +
            "         dm.documentId," +
            "         f.name," +
            "         fv.value" +
            " ) from" +
            "   FieldValue fv," +
            "         Field f," +
            "         DocumentMultiSelect dm " +
            " where " +
            " fv.field.id = f.id and" +
            "         dm.valueType = :valueType and" +
            "         dm.documentId = :documentId and" +
            "         dm.valueId = fv.id" +
            "         order by fv.displayOrder"),

})
@Entity
@Table(name = "document_multiselect")
public class DocumentMultiSelect extends Base {

	// Marked transient so the runtime class name and the logger built from it are not mapped to
	// columns.
	@javax.persistence.Transient
	protected final String className = getClass().getName();
	@Transient
	protected Logger mLogger = Logger.getLogger(className);

	private static final long serialVersionUID = 1L;

		// No generator is declared, so the id must be set before persisting; the repository takes
		// it from TfKeyGenerator.
		@Id
		@NotNull
		@Column(name = "id")
		private String id;

		@NotNull
		@Column(name = "document_id")
		private String documentId;

		// Nullable, unlike the other columns: only rows created for user-type fields set it.
		@Column(name = "user_field_id")
		private String userFieldId;
		
		@NotNull
		@Column(name = "value_id")
		private String valueId;

		// The repository writes either "field_value" or "sfuser" here, or a caller-given type
		// through create.
		@NotNull
		@Column(name = "value_type")
		private String valueType;


		
		@Override public String getId() {
			return id;
		}

		@Override public void setId(String id) {
			this.id = id;
		}
	        
		public String getDocumentId() {
			return documentId;
		}

		public void setDocumentId(String documentId) {
			this.documentId = documentId;
		}

		public String getUserFieldId() {
			return userFieldId;
		}

		public void setUserFieldId(String userFieldId) {
			this.userFieldId = userFieldId;
		}
		
		public String getValueId() {
			return valueId;
		}

		public void setValueId(String valueId) {
			this.valueId = valueId;
		}

		
		public String getValueType() {
			return this.valueType;
		}

		public void setValueType(String valueType) {
			this.valueType = valueType;
		}

		public String getPrefix(){
			return "docmultiselect";
		}
}

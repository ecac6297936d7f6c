package com.galroto.tf.server.apps.document.dao;

import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.document.domain.DocumentMultiSelect;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DocumentMultiSelectKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * The Class DocumentMultiSelectRepositoryImpl.
 */
@Dependent
public class DocumentMultiSelectRepositoryImpl extends BaseDAO<String, DocumentMultiSelect> {

	protected final String className = getClass().getName();


    /**
     * Passes the entity class up so the base DAO is bound to DocumentMultiSelect rows.
     */
    public DocumentMultiSelectRepositoryImpl(){
        super(DocumentMultiSelect.class);
    }

	/**
	 * Find multiselects by Document Id.
	 * 
	 * @param documentId the document id
	 * 
	 * @return Collection
	 */
	public Collection findByDocumentId(String documentId){
		// Filters on documentId alone, so rows of every value type come back, both "field_value"
		// and "sfuser".
		TypedQuery<DocumentMultiSelect> query = getEntityManager().createNamedQuery(
				"DocumentMultiSelect.findByDocumentId",DocumentMultiSelect.class);
		query.setParameter("documentId", documentId);

		return query.getResultList();

	}

	/**
	 * Find multiselects by field id and state.
	 * 
	 * @param fieldId the field id whose multiselects has to be find out
	 * @param deleted the state of the field value, if deleted=true then only deleted field values belongs to the field id returned
	 *                if deleted=false then only non deleted field values
	 *                belongs to the field id returned
	 * 
	 * @return Collection
	 */
	public Collection findByFieldId(String fieldId, boolean deleted){
		// The join on FieldValue keeps only rows whose valueId is a field value id, so user rows
		// drop out. The flag tests the field value's deleted state, not the row's.
		TypedQuery<DocumentMultiSelect> query = getEntityManager().createNamedQuery(
				"DocumentMultiSelect.findByFieldIdAndState",DocumentMultiSelect.class);
		query.setParameter("fieldId", fieldId);
		query.setParameter("deleteFlag", deleted);
		
		return  query.getResultList();
	}

	/**
	 * Find multiselects by field id.
	 * 
	 * @param fieldId the field id whose multiselects has to be find out
	 * 
	 * @return Collection
	 */
	public Collection findByFieldId(String fieldId){
		// Same join as the state variant but without the deleted filter, so rows for deleted and
		// live field values both come back.
		TypedQuery<DocumentMultiSelect> query = getEntityManager().createNamedQuery(
				"DocumentMultiSelect.findByFieldId",DocumentMultiSelect.class);
		query.setParameter("fieldId", fieldId);

		return query.getResultList();
	}
	
	/**
	 * Find multiselects by user field id.
	 * 
	 * @param fieldId the user field id whose multiselects has to be find out
	 * 
	 * @return Collection
	 */
	public Collection findByUserFieldId(String fieldId){
		// Matches the userFieldId column, which in this class only createUserType sets.
		TypedQuery<DocumentMultiSelect> query = getEntityManager().createNamedQuery(
				"DocumentMultiSelect.findByUserFieldId",DocumentMultiSelect.class);
		query.setParameter("userFieldId", fieldId);

		return query.getResultList();
	}

	/**
	 * Find document multiselect by document Id and field Id. 
	 * 
	 * @param documentId the document id
	 * @param fieldId the field id whose field value needed
	 * 
	 * @return Collection
	 */
	public Collection findByDocumentAndFieldId(String documentId, String fieldId){
		// Rows appear only if the Document exists and valueId joins to a field value of the given
		// field.
		TypedQuery<DocumentMultiSelect> query = getEntityManager().createNamedQuery(
				"DocumentMultiSelect.findByDocumentAndFieldId",DocumentMultiSelect.class);
		query.setParameter("documentId", documentId);
		query.setParameter("fieldId", fieldId);
		
		return query.getResultList();
	}
	
	/**
	 * Find document multiselect by document Id and User field Id. 
	 * @param documentId the document id
	 * @param fieldId the field id
	 * 
	 * @return Collection
	 */
	public Collection findByDocumentAndUserFieldId(String documentId, String fieldId){
		// Matches on userFieldId rather than a FieldValue join, so it finds user rows whose
		// valueId holds a user id.
		TypedQuery<DocumentMultiSelect> query = getEntityManager().createNamedQuery(
				"DocumentMultiSelect.findByDocumentAndUserFieldId",DocumentMultiSelect.class);
		query.setParameter("documentId", documentId);
		query.setParameter("userFieldId", fieldId);
		
		return query.getResultList();
	}
	
	/**
	 * Adds the field value to the document.
	 * @param documentId the document id
	 * @param valueType the value type
	 * @param fieldValueId the field value id
	 * 
	 * @return the document multiselect
	 */
	public DocumentMultiSelect create(String documentId, String valueType, String fieldValueId) {

	
	    DocumentMultiSelect documentMultiselect = new DocumentMultiSelect();
	    // The id has no generator on the entity, so it must be set here before the insert.
	    documentMultiselect.setId(TfKeyGenerator.generate(DocumentMultiSelectKey.class).getGuid());
		documentMultiselect.setDocumentId(documentId);
		documentMultiselect.setValueType(valueType);
		documentMultiselect.setValueId(fieldValueId);

	    // userFieldId is not set here, so rows made this way are invisible to the user field
	    // queries.
	    super.create(documentMultiselect);

		return documentMultiselect;
	}
	
	 /**
     * Adds the field value to the document for user type field
     * @param documentId the document id
     * @param fieldId the user field id
     * @param userId the user id
     */
	
    public DocumentMultiSelect createUserType(String documentId, String fieldId, String userId){
        
        DocumentMultiSelect documentMultiselect = new DocumentMultiSelect();
        documentMultiselect.setId(TfKeyGenerator.generate(DocumentMultiSelectKey.class).getGuid());
        documentMultiselect.setDocumentId(documentId);
        // This literal is the valueType that callers pass to findByDocumentIdAndValueType to
        // select user rows.
        documentMultiselect.setValueType("sfuser");
        documentMultiselect.setValueId(userId);
        documentMultiselect.setUserFieldId(fieldId);
        
        entityManager.persist(documentMultiselect);
        // Flushing runs the insert now, so constraint failures surface at this call rather than at
        // commit.
        entityManager.flush();

        return documentMultiselect;

     }
    
    /**
     * Adds the field value to the document for multi select field
     * @param documentId the document id
     * @param fieldValueId the field value id
     */
    
    public DocumentMultiSelect createMultiSelectType(String documentId, String fieldValueId){
        
        DocumentMultiSelect documentMultiselect = new DocumentMultiSelect();
        documentMultiselect.setId(TfKeyGenerator.generate(DocumentMultiSelectKey.class).getGuid());
        documentMultiselect.setDocumentId(documentId);
        // userFieldId stays null, so the user field queries never return this row.
        documentMultiselect.setValueType("field_value");
        documentMultiselect.setValueId(fieldValueId);
        
        entityManager.persist(documentMultiselect);
        entityManager.flush();

        return documentMultiselect;

     }

	public void remove(DocumentMultiSelect entity) {
		// remove only accepts managed entities, so a detached instance is merged first and the
		// managed copy is removed.
		getEntityManager().remove(entityManager.merge(entity));
	        getEntityManager().flush();
	}
	
	
        /**
         * Returns FieldValueData projections rather than entities, ordered by display order. The
         * FieldValue join yields nothing for "sfuser" rows.
         */
        public List<FieldValueData>  findByDocumentIdAndValueType(String documentId, String valueType){
        Query query = getEntityManager().createNamedQuery(
                "DocumentMultiSelect.findByDocumentIdAndValueType");
        query.setParameter("documentId", documentId);
        query.setParameter("valueType", valueType);        
        return (List<FieldValueData>)query.getResultList();

     }
}

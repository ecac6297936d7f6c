/*
 * Creates FieldValue entities for a Field and looks them up through named queries with bound
 * parameters. create fills a new entity, including a freshly generated key, and hands it to the
 * base class create, then returns that same instance. Lookups that return entities use the typed
 * createNamedQueryWithCache helper, and the FieldValueData ones use untyped queries.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.repository.FieldValueRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FieldValueKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;

@Dependent
public class FieldValueRepositoryImpl
		extends BaseRepositoryImpl<FieldValue> implements FieldValueRepository {


	/**
	 * Passes FieldValue.class so the base repository knows which entity type it manages.
	 */
	public FieldValueRepositoryImpl() {
		super(FieldValue.class);
	}



	@Override
	public FieldValue create(Field field, String value, String valueClass,
			int displayOrder, boolean isDefaultValue)
			throws NoResultException {

		FieldValue fieldValue = new FieldValue();
		// The id is the guid of a newly generated FieldValueKey, and it is assigned before the
		// entity reaches the base create.
		fieldValue.setId(TfKeyGenerator.generateOldWay(FieldValueKey.class).getGuid());
		fieldValue.setValue(value);
		fieldValue.setValueClass(valueClass);
		fieldValue.setDisplayOrder(displayOrder);
		fieldValue.setIsDefaultValue(isDefaultValue);
		fieldValue.setField(field);

		super.create(fieldValue);

		return fieldValue;

	}


	@Override
	public Collection findByField(Field field) {

		return createNamedQueryWithCache("FieldValue.findByField", FieldValue.class)
				.setParameter("field", field)
				.getResultList();

	}



	@Override
	public Collection findByArtifactAndField(String artifactId, String fieldId) {

		return createNamedQueryWithCache("FieldValue.findByArtifactAndField", FieldValue.class)
				.setParameter("id", artifactId)
				.setParameter("fieldId", fieldId)
				.getResultList();

	}



	@Override
	public FieldValue findByFieldAndValue(Field field, String value) throws NoResultException {

		// getSingleResult throws NoResultException when nothing matches and
		// NonUniqueResultException when several rows do, so this field and value are expected to
		// pick out one row.
		return createNamedQueryWithCache("FieldValue.findByFieldAndValue", FieldValue.class)
				.setParameter("field", field)
				.setParameter("value", value)
				.getSingleResult();

	}

	
	
	@Override
	public FieldValue findByFolderAndNameAndValue(Folder folder, String name,
			String value) throws NoResultException {
		
		// Follows the same single-result rule as findByFieldAndValue, and the name argument is
		// bound to the query's fieldName parameter.
		return createNamedQueryWithCache("FieldValue.findByFolderAndNameAndValue", FieldValue.class)
				.setParameter("folder", folder)
				.setParameter("fieldName", name)
				.setParameter("value", value)
				.getSingleResult();

	}



	@Override
	public List<FieldValueData> findByFieldKey(String fieldId) {

		// The query is untyped, so its raw result list is returned unchecked as
		// List<FieldValueData> and the row type depends on how the named query is defined.
		Query query = createNamedQueryWithCache("FieldValue.findByFieldKey");
		query.setParameter("fieldId", fieldId);
		return query.getResultList();

	}



	@Override
	public List<FieldValueData> findByFolderKey(String folderId) {

		Query query = createNamedQueryWithCache("FieldValue.findByFolderKey");
		query.setParameter("folderId", folderId);
		return query.getResultList();

	}



	@Override
	public List<FieldValueData> findByArtifactIdAndValueType(String artifactId, String valueType) {

		// Unlike the other lookups, this one bypasses createNamedQueryWithCache and builds the
		// named query on the entity manager directly.
		Query query = getEntityManager().createNamedQuery("FieldValue.findByArtifactIdAndValueType");
		query.setParameter("artifactId", artifactId);
		query.setParameter("valueType", valueType);

		return query.getResultList();
	}

}

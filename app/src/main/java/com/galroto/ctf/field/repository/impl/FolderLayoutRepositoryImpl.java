/*
 * Creates FolderLayout rows that place a field in a folder's layout, and reads them back by
 * folder, by folder and field name, or by field id. create copies plain guid strings out of the
 * key objects rather than storing the keys. Every lookup runs a typed named query through
 * createNamedQueryWithCache.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.field.model.FolderLayout;
import com.galroto.ctf.field.repository.FolderLayoutRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class FolderLayoutRepositoryImpl
		extends BaseRepositoryImpl<FolderLayout> implements FolderLayoutRepository {


	public FolderLayoutRepositoryImpl() {
		super(FolderLayout.class);
	}



	@Override
	public FolderLayout create(FolderKey folderKey, FieldKey fieldKey,
			String fieldName, String fieldLabel, int displayOrder,
			String fieldType
	) {

		FolderLayout folderLayout = new FolderLayout();
		folderLayout.setId(TfKeyGenerator.generateOldWay(FolderLayoutKey.class).getGuid());
		// folderKey is dereferenced without a check, so a null folder key ends in a
		// NullPointerException; only the field key is optional.
		folderLayout.setFolderId(folderKey.getGuid());
		folderLayout.setFieldName(fieldName);
		folderLayout.setFieldLabel(fieldLabel);
		folderLayout.setDisplayOrder(displayOrder);

		// A layout entry may have no backing field: with a null fieldKey the field id is left
		// unset, while the name, label and type are still stored.
		if (fieldKey != null) {
			folderLayout.setFieldId(fieldKey.getGuid());
		}

		folderLayout.setFieldType(fieldType);

		super.create(folderLayout);

		return folderLayout;

	}



	@Override
	public List<FolderLayout> findFolderLayout(String folderId) {

		TypedQuery<FolderLayout> query = createNamedQueryWithCache("FolderLayout.findFolderLayout", FolderLayout.class);
		query.setParameter("folderId", folderId);
		return query.getResultList();

	}

	@Override
	public Collection<FolderLayout> findFolderLayoutByFolderAndName(String folderId,
			String fieldName) {

		TypedQuery<FolderLayout> query = createNamedQueryWithCache("FolderLayout.findFolderLayoutByFolderAndName", FolderLayout.class);
		query.setParameter("folderId", folderId);
		query.setParameter("fieldName", fieldName);

		return query.getResultList();

	}



	@Override
	public FolderLayout findFolderLayoutByField(String fieldId) {

		TypedQuery<FolderLayout> query = createNamedQueryWithCache("FolderLayout.findFolderLayoutByField", FolderLayout.class);
		query.setParameter("fieldId", fieldId);
		// Expects exactly one layout per field id: no match throws NoResultException, and several
		// matches throw NonUniqueResultException.
		return query.getSingleResult();

	}
	
}

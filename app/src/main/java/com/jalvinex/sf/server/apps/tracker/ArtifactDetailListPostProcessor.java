package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactMultiselectFields;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Post processor for the artifact detail list query.
 */
public class ArtifactDetailListPostProcessor extends AbstractPostProcessor {
	/**
	 * List of multi-select fields.
	 */
	private List mMultiSelectFields;

	/** List of multiselect flex fields names. */
	private Set mMultiSelectFlexFields;

	/** List of user flex fields names. */
	private Set mUserFlexFields;

	/**
	 * If the selected columns do <b>not</b> have any multiselect fields then it is not needed to
	 * execute multiselect query in this post processor.
	 */
	private boolean hasMultiSelect = false;

	/**
	 * If the selected columns do <b>not</b> have any user fields then it is not needed to execute
	 * "user" query in this post processor.
	 */
	private boolean hasUserMultiSelect = false;

	/**
	 * Constructor.
	 * 
	 * @param folderId
	 *            Tracker key.
	 * @param selectedColumns
	 *            The selected columns.
	 */
	public ArtifactDetailListPostProcessor(FolderKey folderId, Collection selectedColumns) {

		// Get all the multiselect and user flex fields names for this tracker.
		doFolderFieldsQuery(folderId, selectedColumns);

		// Get the multiselect and user fields of this tracker.
		Query query = new Query();
		// This second query reads the name and display type of this folder's MULTISELECT and USER
		// fields.
		FieldFields fieldFields = new FieldFields();
		FieldElement fieldFolderId = query.addMember(fieldFields.folder().id(), "fieldFolderId");
		FieldElement fieldDisplayType = query.addMember(fieldFields.displayTypeValue(),
				"displayType");
		FieldElement fieldName = query.addMember(fieldFields.name(), "fieldName");

		// Filter on only the multi-select and user fields.
		query.addWhere(new EqualityClause(fieldFolderId, EqualityClause.EQUALS, folderId
				.getGuid()));
		// The two display types are ORed, then ANDed with the folder id clause above.
		WhereElement[] orConditions = new WhereElement[2];
		orConditions[0] = new EqualityClause(fieldDisplayType, EqualityClause.EQUALS,
				FieldDisplayType.MULTISELECT.getValue());
		orConditions[1] = new EqualityClause(fieldDisplayType, EqualityClause.EQUALS,
				FieldDisplayType.USER.getValue());
		query.addWhere(new OrCombiner(orConditions));

		query.addSelect(fieldName);
		query.addSelect(fieldDisplayType);

		// Each row is Object[]{name, displayType}, in the order of the addSelect calls above; the
		// casts below depend on that order.
		mMultiSelectFields = query.selectMultiple(null);

		List removeList = new ArrayList();
		// With no such fields both flags stay false, so protectedProcessRow skips both per-row
		// lookups.
		if (mMultiSelectFields == null || mMultiSelectFields.size() == 0) {
			// nothing to do
		} else if (selectedColumns == null) {
			// Null selectedColumns means every column is shown, so both flags are set and no field
			// is dropped.
			hasMultiSelect = true;
			hasUserMultiSelect = true;
		} else {
			Iterator fieldItr = mMultiSelectFields.iterator();
			while (fieldItr.hasNext()) {
				Object[] fieldDataObjs = (Object[]) fieldItr.next();
				String name = (String) fieldDataObjs[0];
				String displayType = (String) fieldDataObjs[1];

				// Keep only the fields whose columns are selected, either with
				// or without the display type prefix.
				if (FieldDisplayType.USER.getValue().equals(displayType)
						&& (selectedColumns.contains("user-" + name) || selectedColumns
								.contains(name))) {
					// A column matches either with the prefix or bare. For example, field "Owner"
					// matches "user-Owner" or "Owner".
					hasUserMultiSelect = true;
				} else if (FieldDisplayType.MULTISELECT.getValue().equals(displayType)
						&& (selectedColumns.contains("multiselect-" + name) || selectedColumns
								.contains(name))) {
					hasMultiSelect = true;
				} else {
					// Removal is deferred until after the loop; removing while iterating would
					// throw ConcurrentModificationException.
					removeList.add(fieldDataObjs);
				}
			}

			// Drop the fields whose columns are not selected.
			mMultiSelectFields.removeAll(removeList);
		}
	}

	/**
	 * Get all the multiselect and user flex fields names for this folder, restricted to the
	 * selected columns if any are given.
	 * 
	 * @param folderId
	 *            The folderId to consider.
	 * @param selectedColumns
	 *            The selected columns (can be <code>null</code>).
	 */
	private void doFolderFieldsQuery(FolderKey folderId, Collection selectedColumns) {
		// The CDI instance is destroyed in the finally block below, so the bean is released even
		// if a lookup throws.
		Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class);
		FieldHelperBean fieldHelper = instance.get();
		final List removeList = new ArrayList();
		try {
			mMultiSelectFlexFields = fieldHelper.getFieldNamesByFolderIdAndDisplayType(folderId,
					FieldDisplayType.MULTISELECT.getValue());

			// Null selectedColumns keeps every field name.
			if (selectedColumns != null) {
				// Names are collected first and removed after the traversal, not inside forEach.
				mMultiSelectFlexFields.stream().forEach(name -> {
					if (!selectedColumns.contains("multiselect-" + name)
							&& !selectedColumns.contains(name)) {
						removeList.add(name);
					}
				});
				mMultiSelectFlexFields.removeAll(removeList);
			}
			mUserFlexFields = fieldHelper.getFieldNamesByFolderIdAndDisplayType(folderId,
					FieldDisplayType.USER.getValue());

			if (selectedColumns != null) {
				mUserFlexFields.stream().forEach(name -> {
					if (!selectedColumns.contains("user-" + name) && !selectedColumns.contains(name)) {
						removeList.add(name);
					}
				});
				mUserFlexFields.removeAll(removeList);
			}
		} finally {
			instance.destroy(fieldHelper);
		}
	}

	/**
	 * Populates all the multiselect field values subject to the conditions specified in the
	 * query.
	 * 
	 * @param trackerIds
	 *            An array of tracker ids against which this query should be run.
	 * @return Returns a map of "artifact-id" to another map of "multiselect-field-name" to
	 *         "List of field values", e.g.:
	 * 
	 *         <pre>
	 *  {
	 * 	  &lt;em&gt;artifactId&lt;/em&gt;
	 * 	  =&gt; {
	 * 	    &lt;em&gt;multiselectFieldName&lt;/em&gt;
	 * 	    =&gt; [&lt;em&gt;fieldValue&lt;/em&gt;, ...]}}
	 * </pre>
	 */
	public static Map populateMultiselectValues(String[] trackerIds) {
		// The result maps artifact guid, then field name, then a list of values.
		Map multiselectMap = new HashMap();

		Query multiselectQuery = new Query("multiselect post processor query");

		ItemFields itemFields = new ItemFields();
		ArtifactMultiselectFields multiselectMemberFields = new ArtifactMultiselectFields();
		FieldValueFields fieldValueFields = new FieldValueFields();
		FieldFields fieldFields = fieldValueFields.field();

		// Artifact, multiselect field, multiselect field value - field ids.
		FieldElement artifactIdField = multiselectQuery.addMember(itemFields.id(), "itemId");
		FieldElement folderIdField = multiselectQuery.addMember(itemFields.folder().id(),
				"itemFolderId");
		FieldElement fieldArtifactIdField = multiselectQuery.addMember(multiselectMemberFields
				.artifactId(), "multiselectArtifactId");
		FieldElement fieldValueTypeField = multiselectQuery.addMember(multiselectMemberFields
				.valueType(), "multiselectValueType");
		// Multiselect value id field.
		FieldElement fieldValueIdField = multiselectQuery.addMember(multiselectMemberFields
				.valueId(), "multiselectValueId");

		// Field structure details.
		FieldElement fieldValueId = multiselectQuery.addMember(fieldValueFields.id(),
				"fieldValueId");
		FieldElement fieldValueField = multiselectQuery.addMember(fieldValueFields.value(),
				"fieldValueValue");
		FieldElement fieldNameField = multiselectQuery.addMember(fieldFields.name(),
				"multiselectFieldName");
		FieldElement fieldValueDisplayOrderField = multiselectQuery.addMember(fieldValueFields
				.displayOrder(), "multiselectDisplayOrder");

		// A null trackerIds throws NullPointerException here. One id uses an equality clause; more
		// use an IN filter over the folder id alias.
		if (trackerIds.length == 1) {
			// Only one tracker specified. Apply equality clause.
			multiselectQuery.addWhere(new EqualityClause(folderIdField,
					EqualityClause.EQUALS, trackerIds[0]));
		} else {
			// Use the filter class.
			StringFilterable filterable = new FolderFilterable(folderIdField.getAlias());

			// Create filter clause.
			Filter filter = StringFilter.newInFilter(filterable, trackerIds);
			try {
				multiselectQuery.addFilter(filter);
			} catch (SearchQuerySyntaxException e) {
				// The syntax exception is rethrown unchecked, so callers need not declare it.
				throw new SfSystemException(e);
			}
		}

		// These clauses join the item to its multiselect rows and each row to its field value.
		// Only rows of value type "field_value" are kept.
		multiselectQuery.addWhere(new EqualityClause(artifactIdField,
				EqualityClause.EQUALS, fieldArtifactIdField));
		multiselectQuery.addWhere(new EqualityClause(fieldValueIdField,
				EqualityClause.EQUALS, fieldValueId));
		multiselectQuery.addWhere(new EqualityClause(fieldValueTypeField,
				EqualityClause.EQUALS, "field_value"));

		multiselectQuery.addSelect(artifactIdField);
		multiselectQuery.addSelect(fieldNameField);
		multiselectQuery.addSelect(fieldValueField);

		// Sorting by display order, together with appending to ArrayLists, leaves each field's
		// values in display order.
		multiselectQuery.addOrderByColumn(fieldValueDisplayOrderField);

		List result = multiselectQuery.selectMultiple(null);
		Iterator rows = result.iterator();

		while (rows.hasNext()) {
			Object[] row = (Object[]) rows.next();

			// The row order is item id, field name, value, matching the addSelect calls above.
			String artifactId = ((ArtifactKey) row[0]).getGuid();
			String fieldName = (String) row[1];
			String fieldValue = (String) row[2];

			// Map of multiselect field names to values.
			Map multiselectValueMap = (Map) multiselectMap.get(artifactId);
			// Nested maps and lists are created on first use, so an artifact with no values has no
			// entry at all.
			if (multiselectValueMap == null) {
				multiselectValueMap = new HashMap();
				multiselectMap.put(artifactId, multiselectValueMap);
			}

			// Multiselect field values.
			List fieldValues = (List) multiselectValueMap.get(fieldName);
			if (fieldValues == null) {
				fieldValues = new ArrayList();
				multiselectValueMap.put(fieldName, fieldValues);
			}

			fieldValues.add(fieldValue);
		}

		return multiselectMap;
	}

	/**
	 * Populates all the user field values subject to the conditions specified in the query.
	 * 
	 * @param trackerIds
	 *            An array of tracker ids against which this query should be run.
	 * @return Returns a map of "artifact-id" to another map of "user-field-name" to "List of user
	 *         values", e.g.:
	 * 
	 *         <pre>
	 *  {
	 * 	  &lt;em&gt;artifactId&lt;/em&gt;
	 * 	  =&gt; {
	 * 	    &lt;em&gt;userFieldName&lt;/em&gt;
	 * 	    =&gt; [&lt;em&gt;userValue&lt;/em&gt;, ...]}}
	 * </pre>
	 */

	public static Map populateMultiselectUsers(String[] trackerIds) {
		Map multiselectMap = new HashMap();
		Query multiselectQuery = new Query("user field post processor query");
		ItemFields itemFields = new ItemFields();
		ArtifactMultiselectFields multiselectMemberFields = new ArtifactMultiselectFields();
		FieldFields fieldFields = new FieldFields();
		UserFields userFields = new UserFields();

		// Artifact, multiselect field, multiselect field value - field ids.
		FieldElement artifactIdField = multiselectQuery.addMember(itemFields.id(), "itemId");
		FieldElement folderIdField = multiselectQuery.addMember(itemFields.folder().id(),
				"itemFolderId");
		FieldElement fieldArtifactIdField = multiselectQuery.addMember(multiselectMemberFields
				.artifactId(), "multiselectArtifactId");
		FieldElement fieldValueTypeField = multiselectQuery.addMember(multiselectMemberFields
				.valueType(), "multiselectValueType");

		// Multiselect value id field.
		FieldElement fieldValueIdField = multiselectQuery.addMember(multiselectMemberFields
				.valueId(), "multiselectValueId");

		// Field structure details.
		FieldElement fieldFolderId = multiselectQuery.addMember(multiselectMemberFields
				.userFieldId(), "multiSelectFieldId");
		FieldElement fieldId = multiselectQuery.addMember(fieldFields.id(), "fieldId");

		FieldElement fieldName = multiselectQuery.addMember(fieldFields.name(), "fieldName");

		FieldElement userId = multiselectQuery.addMember(userFields.id(), "userId");
		FieldElement username = multiselectQuery.addMember(userFields.username(), "username");
		FieldElement fullName = multiselectQuery.addMember(userFields.fullName(), "fullname");

		// Only multiselect rows that hold users are read here.
		multiselectQuery.addWhere(new EqualityClause(fieldValueTypeField,
				EqualityClause.EQUALS, "sfuser"));

		if (trackerIds.length == 1) {
			// Only one tracker specified. Apply equality clause.
			multiselectQuery.addWhere(new EqualityClause(folderIdField,
					EqualityClause.EQUALS, trackerIds[0]));
		} else {
			// Use the filter class.
			StringFilterable filterable = new FolderFilterable(folderIdField.getAlias());

			// Create filter clause.
			Filter filter = StringFilter.newInFilter(filterable, trackerIds);
			try {
				multiselectQuery.addFilter(filter);
			} catch (SearchQuerySyntaxException e) {
				throw new SfSystemException(e);
			}
		}

		multiselectQuery.addWhere(new EqualityClause(artifactIdField,
				EqualityClause.EQUALS, fieldArtifactIdField));
		// The field is matched through the multiselect row's userFieldId, and the user through its
		// value id.
		multiselectQuery.addWhere(new EqualityClause(fieldFolderId, EqualityClause.EQUALS,
				fieldId));
		multiselectQuery.addWhere(new EqualityClause(fieldValueIdField,
				EqualityClause.EQUALS, userId));

		multiselectQuery.addSelect(artifactIdField);
		multiselectQuery.addSelect(fieldName);
		// The value id is selected, not userId; the cast to UserKey below relies on this column.
		multiselectQuery.addSelect(fieldValueIdField);
		multiselectQuery.addSelect(username);
		multiselectQuery.addSelect(fullName);

		// Rows are ordered by artifact only. The order of users inside one list is whatever the
		// database returns.
		multiselectQuery.addOrderByColumn(artifactIdField);

		List result = multiselectQuery.selectMultiple(null);
		Iterator rows = result.iterator();

		while (rows.hasNext()) {
			Object[] row = (Object[]) rows.next();

			// The row order is artifact id, field name, value id, username, full name, matching
			// the addSelect calls.
			String artifactId = ((ArtifactKey) row[0]).getGuid();
			String userFieldName = (String) row[1];
			UserValueDO userValue = new UserValueDO();
			userValue.setUserKey((UserKey) row[2]);
			userValue.setUsername((String) row[3]);
			userValue.setFullName((String) row[4]);

			// Map of user field names to values.
			Map multiselectUserMap = (Map) multiselectMap.get(artifactId);
			if (multiselectUserMap == null) {
				multiselectUserMap = new HashMap();
				multiselectMap.put(artifactId, multiselectUserMap);
			}

			// User field values.
			List fieldValues = (List) multiselectUserMap.get(userFieldName);
			if (fieldValues == null) {
				fieldValues = new ArrayList();
				multiselectUserMap.put(userFieldName, fieldValues);
			}

			fieldValues.add(userValue);
		}

		return multiselectMap;
	}

	/**
	 * @see AbstractPostProcessor#protectedProcessRow
	 */
	public boolean protectedProcessRow(DataRow dataRow) {
		ArtifactDetailRow artifactDetailRow = (ArtifactDetailRow) dataRow;

		// Get artifact details.
		ArtifactKey artifactId = artifactDetailRow.getId();
		// The helper bean is destroyed in the finally block below, even when a lookup throws.
		Instance<FieldValueHelperBean> instance = CDI.current().select(FieldValueHelperBean.class);
		FieldValueHelperBean fieldValueHelper = instance.get();
		try {
			List results;
			Map multiSelectFlexValues = new HashMap();
			// The flags come from the constructor. When a flag is off, an empty ValueMap is set so
			// the row never holds a null map.
			if (hasMultiSelect) {
				results = fieldValueHelper.getByArtifactIdAndValueType(artifactId,
						"field_value");

				ValueMap valueMap = getMultiSelectValues(results, multiSelectFlexValues,
						mMultiSelectFlexFields);
				artifactDetailRow.setMultiselect(valueMap);
			} else {
				artifactDetailRow.setMultiselect(new ValueMap());
			}

			if (hasUserMultiSelect) {
				results = getMultiselectUsers(artifactId.getGuid());
				// A fresh map is used so user values do not mix with the multiselect values
				// gathered above.
				multiSelectFlexValues = new HashMap();

				ValueMap valueMap = getMultiSelectUsers(results, multiSelectFlexValues,
						mUserFlexFields);
				artifactDetailRow.setUser(valueMap);
			} else {
				artifactDetailRow.setUser(new ValueMap());
			}

		} catch (NoSuchObjectException ex) {
			// A missing object does not drop the row; it is still kept.
			return true;
		} finally {
			instance.destroy(fieldValueHelper);
		}
		return true;
	}

	/**
	 * Filterable for checking tracker IDs.
	 */
	private static class FolderFilterable implements StringFilterable {
		private static final long serialVersionUID = 2808679097104844381L;
		private String mFieldName;

		/**
		 * Constructor for the class.
		 * 
		 * @param fieldName field name.
		 */
		public FolderFilterable(String fieldName) {
			mFieldName = fieldName;
		}

		/**
		 * Return the operators that are supported by this filter.
		 * 
		 * @return the supported operations
		 */
		public int[] getStringFilterOperations() {
			return new int[] { StringFilter.EQUALS, StringFilter.IN };
		}

		/**
		 * Returns the name of the field represented by this <code>StringFilterable</code>.
		 * 
		 * @return the field name
		 * @see StringFilterable#getFieldName()
		 */
		@Override
		public String getFieldName() {
			return mFieldName;
		}
	}
}

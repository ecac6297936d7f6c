package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentMultiSelectFields;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PostQueryProcessor that selects from the sfmain."FIELD_VALUE" and sfmain."USER" table as needed and sets
 * the multiselect and user fields on DocumentDetailRow
 * The set of applicable fields is determined by the root folder and the selected columns passed to the constructor.
 *
 */
public class DocumentMultiSelectProcessor extends AbstractPostProcessor
{
    /** Logger */
    private static final Logger smLogger = Logger.getLogger(DocumentMultiSelectProcessor.class);

    /**
     * List of valid multiselect fields.  Contains arrays of [name, display type] in Object form
     */
    private List mMultiSelectFields;

    /**
     * Holds all Multiselect values.  It is a Map indexed by document id
     * Values are Maps of Lists having field name as a key and a list of associated values
     */
    private Map mMultiSelectValues = new HashMap();
    
    /**
     * Holds all Multiselect user values.  It is a Map indexed by document id
     */
    private Map mMultiSelectUsers = new HashMap();
    
    /**
     * Constructor
     * @param docRootFolderKey the root folder key to generate the post processor for
     * @param selectedColumns the set of columns that are selected for display
     */
    public DocumentMultiSelectProcessor(FolderKey docRootFolderKey,
                                        Collection selectedColumns)
    {
        // Create a query to retrieve the set of mapped fields for this folder
        Query fieldsQuery = new Query();

        // Fields that we are interested in
        FieldFields fieldFields = new FieldFields();
        // The aliases give each member a name the query layer can refer to; the folder id member
        // is used only in the where clause and is never selected.
        FieldElement fieldFolderIdField = fieldsQuery.addMember(fieldFields.folder().id(), "fieldFolderId");
        FieldElement fieldDisplayTypeField = fieldsQuery.addMember(fieldFields.displayTypeValue(), "displayType");
        FieldElement fieldNameField = fieldsQuery.addMember(fieldFields.name(), "fieldName");

        // Fields are selected from the mapped fields for this folder
        fieldsQuery.addWhere(new EqualityClause(fieldFolderIdField,
                                                EqualityClause.EQUALS,
                                                docRootFolderKey.getGuid()));

        // Only select fields of the appropriate type
        WhereElement[] wheres = {
            new EqualityClause(fieldDisplayTypeField,
                               EqualityClause.EQUALS,
                               FieldDisplayType.MULTISELECT.getValue()),
            new EqualityClause(fieldDisplayTypeField,
                               EqualityClause.EQUALS,
                               FieldDisplayType.USER.getValue())        
        };
        // The OR of the two display types is ANDed with the folder condition, so only multiselect
        // and user fields mapped to the root folder come back.
        fieldsQuery.addWhere(new OrCombiner(wheres));

        // Only interested in field name and display type
        fieldsQuery.addSelect(fieldNameField);
        // Select order matters: every row comes back as [name, display type] and is read by index
        // 0 and 1 below and in protectedProcessRow.
        fieldsQuery.addSelect(fieldDisplayTypeField);

        // Execute query to select list of fields
        mMultiSelectFields = fieldsQuery.selectMultiple(null);

        // Unwanted fields are collected and removed after the loop so the list is not changed
        // while the iterator walks it.
        List fieldsToRemove = new ArrayList();
        // With no mapped fields nothing is queried and both value maps stay the empty HashMaps
        // from their initializers.
        if (mMultiSelectFields != null && mMultiSelectFields.size() != 0)
        {
        	boolean hasMultiSelect = false;
        	boolean hasUserMultiSelect = false;
        	// A null column set means every column is shown, so all fields are kept and both kinds
        	// of values are loaded.
        	if (selectedColumns == null)
        	{
        		hasMultiSelect = true;
        		hasUserMultiSelect = true;
        	}
        	else
        	{
	            // Remove any non-selected fields
	            for (Iterator iterator = mMultiSelectFields.iterator(); iterator.hasNext(); )
	            {
	                Object[] currentField = (Object[])iterator.next();
	                String fieldName = (String)currentField[0];
	                String fieldDisplayType = (String)currentField[1];
	                // A user field counts as selected under either its prefixed or its bare column
	                // name, e.g. field "Owner" matches "user-Owner" or "Owner".
	                if (FieldDisplayType.USER.getValue().equals(fieldDisplayType) &&
	                	(selectedColumns.contains("user-" + fieldName) ||
	                     selectedColumns.contains(fieldName)))
	                {
	                	hasUserMultiSelect = true;
	                }
	                else if (FieldDisplayType.MULTISELECT.getValue().equals(fieldDisplayType) &&
	                		(selectedColumns.contains("multiselect-" + fieldName) ||
	                		 selectedColumns.contains(fieldName)))
	                {
	                	hasMultiSelect = true;
	                }
	                else
	                {
	                    // Fields with no selected column are dropped, so protectedProcessRow never
	                    // adds them to a row.
	                    fieldsToRemove.add(currentField);
	                }
	            }
	            
	            // Object[] has no value equality, so removeAll matches by identity; this works
	            // because the very same array instances were collected above.
	            mMultiSelectFields.removeAll(fieldsToRemove);
        	}
            
    	    // If we haven't found any selected fields, don't populate the values
        	if (hasMultiSelect)
        	{
                // Create an array of length one containing the guid of the root folder key
                mMultiSelectValues = populateMultiselectValues(new String[]{docRootFolderKey.getGuid()});
        	}
        	
            // Each populate call runs one query for the whole folder; per-row work is then only
            // map lookups by document guid. The loaded maps may also hold fields that were removed
            // above; those are never read.
            if (hasUserMultiSelect)
            {
	            mMultiSelectUsers = populateMultiselectUsers(new String[]{docRootFolderKey.getGuid()});
            }
        }
    }

    /** (non-Javadoc)
     * @see protectedProcessRow(com.jalvinex.sf.server.services.core.DataRow)
     */
    public boolean protectedProcessRow(DataRow dataRow)
    {
        // Downcast to appropriate type
        DocumentDetailRow documentDetailRow = (DocumentDetailRow)dataRow;

        // Find or create value map for multiselect and user fields based on the DocumentDetailRow's Id
        Map multiselectValuesMap = (Map)mMultiSelectValues.get(documentDetailRow.getId().getGuid());
        // A new ValueMap per row so rows never share value maps.
        ValueMap documentMultiselectValuesMap = new ValueMap();
        // Both lookups are null when the document has no stored values of that kind.
        Map multiselectUsersMap = (Map)mMultiSelectUsers.get(documentDetailRow.getId().getGuid());
        ValueMap documentMultiselectUsersMap = new ValueMap();

        // Add all appropriate fields and values to the ValueMap for this DocumentDetailRow
        for (Iterator iterator = mMultiSelectFields.iterator(); iterator.hasNext(); )
        {
            Object[] currentField = (Object[])iterator.next();
            String fieldName = (String)currentField[0];
            String fieldDisplayType = (String)currentField[1];

        	// Display type comes from the fields query and is always one of the two types matched
        	// here.
        	if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT.getValue()))
        	{
	            String[] valueArray;
	            // A document with no values still gets the field, with an empty array, so every
	            // kept field is present on each row.
	            if (multiselectValuesMap == null)
	            {
	                valueArray = new String[0];
	            }
	            else
	            {
	                List values = (List) multiselectValuesMap.get(fieldName);
	                if (values == null)
	                {
	                    valueArray = new String[0];
	                }
	                else
	                {
	                   // Values keep the display order the populate query sorted them in.
	                   valueArray = (String[])values.toArray(new String[0]);
	                }
	            }
	
	            // Put the values in the map
	            documentMultiselectValuesMap.putValues(fieldName, valueArray);
        	}
        	else if (fieldDisplayType.equals(FieldDisplayType.USER.getValue()))
        	{
        	    UserValueDO[] userValueArray;
        	    // Same rule as above: missing document or field gives an empty array, never a
        	    // missing key.
        	    if (multiselectUsersMap == null)
        	    {
        	        userValueArray = new UserValueDO[0];
        	    }
        	    else
        	    {
        	        List values = (List) multiselectUsersMap.get(fieldName);
        	        if (values == null)
        	        {
        	            userValueArray = new UserValueDO[0];
        	        }
        	        else
        	        {
        	            userValueArray = (UserValueDO[])values.toArray(new UserValueDO[0]);
        	        }
        	    }
                // Put the values in the map
                documentMultiselectUsersMap.putUserValueDOs(fieldName, userValueArray);
        	}
        }

        // Both maps are set on every row, even when empty.
        documentDetailRow.setMultiselect(documentMultiselectValuesMap);
        documentDetailRow.setUser(documentMultiselectUsersMap);
        // Returns true for every row.
        return true;
    }


    /**
     * Function to populate a Map containing multiselect values for the documents whose folderIds are passed in.
     * This method will be used by <code>DocumentMultiSelectProcessor</code> .
     * @param documentIds array of documents folder ids.
     * @return a Map containing multiselect values for all the documents in the above list.
     */
    public static Map populateMultiselectValues(String[] documentIds)
    {
        // Create a map to store all data
        Map multiselectValueMap = new HashMap();

        // Create a query to retrieve the multiselect data
        Query multiselectQuery = new Query("multiselect post processor query");

        // Create fields for joining
        ItemFields itemFields = new ItemFields();
        // The field name is reached through the field value's own field, so no join on the
        // multiselect row's field id is needed.
        DocumentMultiSelectFields multiselectFields = new DocumentMultiSelectFields();
        FieldValueFields fieldValueFields = new FieldValueFields();
        FieldFields multiselectFieldFields = fieldValueFields.field();


        FieldElement itemIdField = multiselectQuery.addMember(itemFields.id(), "itemId");
        FieldElement itemFolderIdField = multiselectQuery.addMember(itemFields.folder().id(), "itemFolderId");
        FieldElement multiselectDocumentIdField = multiselectQuery.addMember(multiselectFields.documentId(),
                                                                 "multiselectDocumentId");
        FieldElement multiselectValueType = multiselectQuery.addMember(multiselectFields.valueType(),
                                                                 "multiselectValueType");
        FieldElement multiselectValueIdField = multiselectQuery.addMember(multiselectFields.valueId(),
                                                                   "multiselectValueId");
        multiselectQuery.addMember(multiselectFields.userFieldId(),
                                   "multiSelectFieldId");
        // Joined below to the multiselect row's value id; that join holds only for rows of value
        // type "field_value".
        FieldElement fieldValueIdField = multiselectQuery.addMember(fieldValueFields.id(), "fieldValueId");
        FieldElement fieldValueValueField = multiselectQuery.addMember(fieldValueFields.value(), "fieldValueValue");
        FieldElement multiSelectFieldNameField = multiselectQuery.addMember(multiselectFieldFields.name(),
                                                                          "multiselectFieldName");
        FieldElement fieldValueDisplayOrderField = multiselectQuery.addMember(fieldValueFields.displayOrder(),
                                                                          "multiselectDisplayOrder");

        // Where the folder id is in the list of passed in ids
        // Get all of the effcient syntaxes working with this code : EqualityClause if only one element in the list, In if more than one
        if (documentIds.length == 1)
        {
            // Only one element, use and where
            multiselectQuery.addWhere(new EqualityClause(itemFolderIdField,
                                                         EqualityClause.EQUALS,
                                                         documentIds[0]));
        }
        else
        {
            // Many folders, use a where in fid = 1 or fid = 2 OR fid = 3 ...
            Filter folderIdFilter = StringFilter.newInFilter(new FolderFilterable(itemFolderIdField.getAlias()),
                                                             documentIds);
            // The syntax exception is checked; it is rethrown unchecked so this static method and
            // the constructor declare nothing.
            try
            {
                // More than one id becomes an IN filter on the item folder id alias, as opposed to
                // the single equality used for one id.
                multiselectQuery.addFilter(folderIdFilter);
            }
            catch (SearchQuerySyntaxException e)
            {
                throw new SfSystemException(e);
            }
        }
        // Joins each document item to its multiselect rows.
        multiselectQuery.addWhere(new EqualityClause(itemIdField,
                                                     EqualityClause.EQUALS,
                                                     multiselectDocumentIdField));
        // Joins each multiselect row to the field value its value id points at.
        multiselectQuery.addWhere(new EqualityClause(multiselectValueIdField,
                                                     EqualityClause.EQUALS,
                                                     fieldValueIdField));
        // Restricts to rows whose value id is a field value; user rows, typed "sfuser", are loaded
        // by populateMultiselectUsers.
        multiselectQuery.addWhere(new EqualityClause(multiselectValueType,
                                                     EqualityClause.EQUALS,
                                                     "field_value"));


        // Select order is read by index: 0 item id, 1 field name, 2 value.
        multiselectQuery.addSelect(itemIdField);
        multiselectQuery.addSelect(multiSelectFieldNameField);
        multiselectQuery.addSelect(fieldValueValueField);

        // Order by the display order column
        multiselectQuery.addOrderByColumn(fieldValueDisplayOrderField);

        // Execute the multiple select query
        List result = multiselectQuery.selectMultiple(null);

        // Iterate through and fill in the list of values for each field
        for (Iterator iterator = result.iterator(); iterator.hasNext(); )
        {
            // Rows arrive sorted by display order, so appending keeps each field's values in
            // display order.
            Object[] multiselectValues = (Object[])iterator.next();
            // The item id comes back as a DocumentKey; its guid is the key that
            // protectedProcessRow looks up.
            String documentKey = ((DocumentKey)multiselectValues[0]).getGuid();
            String fieldName = (String)multiselectValues[1];
            String fieldValue = (String)multiselectValues[2];

            // Create the appropriate entry in the map
            Map valuesMap = (Map)multiselectValueMap.get(documentKey);
            // Nested maps are created lazily. Example rows (D1, Color, Red), (D1, Color, Blue),
            // (D2, Size, L) give {D1: {Color: [Red, Blue]}, D2: {Size: [L]}}.
            if (valuesMap == null)
            {
                valuesMap = new HashMap();
                multiselectValueMap.put(documentKey, valuesMap);
            }

            // Create the current list if it does not already exist
            List values = (List)valuesMap.get(fieldName);
            if (values == null)
            {
                values = new ArrayList();
                valuesMap.put(fieldName, values);
            }

            // Add the current value to the list
            values.add(fieldValue);
        }

        // Documents with no multiselect values have no entry at all.
        return multiselectValueMap;
    }

    /**
     * Function to populate a Map containing user field values for the documents whose folderIds are passed in.
     * This method will be used by <code>DocumentMultiSelectProcessor</code> .
     * @param documentIds array of documents folder ids.
     * @return a Map containing user field values for all the documents in the above list.
     */
    public static Map populateMultiselectUsers(String[] documentIds)
    {
        // Create a map to store all data
        Map multiselectUsers = new HashMap();

        // Create a query to retrieve the multiselect data
        Query multiselectQuery = new Query("user field post processor query");

        // Create fields for joining
        ItemFields itemFields = new ItemFields();
        DocumentMultiSelectFields multiselectFields = new DocumentMultiSelectFields();
        FieldFields fieldFields = new FieldFields();
        UserFields userFields = new UserFields();

        FieldElement itemIdField = multiselectQuery.addMember(itemFields.id(), "itemId");
        FieldElement itemFolderIdField = multiselectQuery.addMember(itemFields.folder().id(), "itemFolderId");
        FieldElement multiselectDocumentIdField = multiselectQuery.addMember(multiselectFields.documentId(),
                                                                 "multiselectDocumentId");
        FieldElement multiselectValueType = multiselectQuery.addMember(multiselectFields.valueType(),
                                                                 "multiselectValueType");
        FieldElement multiselectValueIdField = multiselectQuery.addMember(multiselectFields.valueId(),
                                                                   "multiselectValueId");
        FieldElement multiSelectFieldIdField = multiselectQuery.addMember(multiselectFields.userFieldId(),
                                                                   "multiSelectFieldId");
        FieldElement fieldIdField = multiselectQuery.addMember(fieldFields.id(),
                                                               "fieldId");
        FieldElement fieldNameField = multiselectQuery.addMember(fieldFields.name(),
                                                                 "fieldName");
        FieldElement userIdField = multiselectQuery.addMember(userFields.id(),
                                                              "userId");
        FieldElement usernameField = multiselectQuery.addMember(userFields .username(),
                                                                "username");
        FieldElement fullNameField = multiselectQuery.addMember(userFields.fullName(),
                                                                "fullname");

        // Where the folder id is in the list of passed in ids
        // Get all of the effcient syntaxes working with this code : EqualityClause if only one element in the list, In if more than one
        // Where the value type is sfuser
        multiselectQuery.addWhere(new EqualityClause(multiselectValueType,
                                                     EqualityClause.EQUALS,
                                                     "sfuser"));
        // One id uses a plain equality; more than one uses an IN filter, as in
        // populateMultiselectValues.
        if (documentIds.length == 1)
        {
            // Only one element, use and where
            multiselectQuery.addWhere(new EqualityClause(itemFolderIdField,
                                                         EqualityClause.EQUALS,
                                                         documentIds[0]));
        }
        else
        {
            // Many folders, use a where in fid = 1 or fid = 2 OR fid = 3 ...
            Filter folderIdFilter = StringFilter.newInFilter(new FolderFilterable(itemFolderIdField.getAlias()),
                                                             documentIds);
            try
            {
                multiselectQuery.addFilter(folderIdFilter);
            }
            catch (SearchQuerySyntaxException e)
            {
                // The checked syntax exception is rethrown unchecked, as in
                // populateMultiselectValues.
                throw new SfSystemException(e);
            }
        }
        multiselectQuery.addWhere(new EqualityClause(itemIdField,
                                                     EqualityClause.EQUALS,
                                                     multiselectDocumentIdField));
        // Unlike the values query, the field name here comes through the multiselect row's own
        // field id.
        multiselectQuery.addWhere(new EqualityClause(multiSelectFieldIdField,
                                                     EqualityClause.EQUALS,
                                                     fieldIdField));
        // For "sfuser" rows the value id is a user id, which joins the user table.
        multiselectQuery.addWhere(new EqualityClause(multiselectValueIdField,
                                                     EqualityClause.EQUALS,
                                                     userIdField));
        // Select order is read by index: 0 item id, 1 field name, 2 user key, 3 username, 4 full
        // name.
        multiselectQuery.addSelect(itemIdField);
        multiselectQuery.addSelect(fieldNameField);
        multiselectQuery.addSelect(multiselectValueIdField);
        multiselectQuery.addSelect(usernameField);
        multiselectQuery.addSelect(fullNameField);

        // Order by item id
        multiselectQuery.addOrderByColumn(itemIdField);

        // Execute the multiple select query
        List result = multiselectQuery.selectMultiple(null);

        // Iterate through and fill in the list of values for each field
        for (Iterator iterator = result.iterator(); iterator.hasNext(); )
        {
            // Rows are sorted only by item id, so this query does not fix the order of users
            // within one field.
            Object[] multiselectValues = (Object[])iterator.next();
            String documentId = ((DocumentKey)multiselectValues[0]).getGuid();
            String fieldName = (String)multiselectValues[1];
            UserValueDO userValue = new UserValueDO();
            // The value id comes back typed as a UserKey.
            userValue.setUserKey((UserKey)multiselectValues[2]);
            userValue.setUsername((String)multiselectValues[3]);
            userValue.setFullName((String)multiselectValues[4]);

            // Create the appropriate entry in the map
            Map valuesMap = (Map)multiselectUsers.get(documentId);
            // Same lazy nesting as the values map: document guid, then field name, then a list of
            // UserValueDO.
            if (valuesMap == null)
            {
                valuesMap = new HashMap();
                multiselectUsers.put(documentId, valuesMap);
            }

            // Create the current list if it does not already exist
            List userValues = (List)valuesMap.get(fieldName);
            if (userValues == null)
            {
                userValues = new ArrayList();
                valuesMap.put(fieldName, userValues);
            }

            // Add the current value to the list
            userValues.add(userValue);
        }

        // Documents with no user values have no entry at all.
        return multiselectUsers;
    }

    /**
     * Implements StringFilterable in order to add a filter on the passed in folder ids list
     */
    private static class FolderFilterable implements StringFilterable
    {
        private static final long serialVersionUID = 2808679097104844381L;

        /** Name of the field to search on */
        private String mFieldName;

        /**
         * Constructor
         * @param fieldName name of the related fields to filter from
         */
        public FolderFilterable(String fieldName)
        {
            // Holds the query alias of the item folder id, so the IN filter refers to the same
            // member as the equality clause.
            mFieldName = fieldName;
        }

        /* (non-Javadoc)
         * @see com.jalvinex.sf.common.filter.StringFilterable#getStringFilterOperations()
         */
        public int[] getStringFilterOperations()
        {
            // String filter operations supported on the folder id
            return new int[]{StringFilter.EQUALS, StringFilter.IN};
        }

        /**
         * @return name of the field to search on
         */
        public String getFieldName()
        {
            return mFieldName;
        }
    }
}

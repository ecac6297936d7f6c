/*
 * Post-processes document list rows by filling in their flex field values. The constructor runs
 * once. It loads the flex field definitions of the document root folder. It then queries that
 * root's multiselect and user fields, keeps only those the selected columns need, and preloads
 * their values for the listed folder. protectedProcessRow then runs per row and only reads this
 * shared state. Text, dropdown and date values come from row getters found by reflection.
 * Multiselect and user values come from the preloaded maps, keyed first by document guid and then
 * by field name.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Populates various types of flex fields.
 */
public class DocumentDetailArrangedListProcessor extends AbstractPostProcessor {

    /**
     * Document guid to a map of field name to a List of selected strings. It starts empty, so when
     * nothing is preloaded every per-row lookup returns null.
     */
    private Map mMultiSelectValues = new HashMap();
    /**
     * Each element is an Object[] of field name then display type, matching the select order set
     * below; it is trimmed to the needed columns.
     */
    private List mMultiSelectFields;
    /**
     * Same shape as mMultiSelectValues, but each List holds UserValueDO entries.
     */
    private Map mMultiSelectUsers = new HashMap();
    /**
     * Flex field name to FieldDO for the document root, read for every row.
     */
    private Map mFlexFields;

    /**
     * Constructor that builds up the various maps needed for processing.
     * @param folderKey document folder key
     * @param docRootFolderKey document root key
     * @param selectedColums selected columns
     */
    public DocumentDetailArrangedListProcessor(FolderKey folderKey,
        FolderKey docRootFolderKey, Collection selectedColums) {
        //Get a List of All custom fields associated with this project
        try {
            // A missing root is wrapped as an unchecked SfSystemException, so construction fails
            // instead of leaving this map null for every later row.
            mFlexFields = ServiceUtil.getDocumentService().getFlexFieldMap(
                docRootFolderKey, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            // this shouldn't happen
            throw new SfSystemException(e);
        }

        // Find all field data that is multi-select
        Query query = new Query();
        FieldFields fieldFields = new FieldFields();
        FieldElement folderIdElement = query.addMember(fieldFields.folder().id(),
            "fieldFolderId");
        FieldElement displayTypeElement = query.addMember(fieldFields.displayTypeValue(),
            "displayType");
        FieldElement nameElement = query.addMember(fieldFields.name(), "fieldName");
        // Restricted to the document root folder, the same folder whose flex field map was loaded
        // above.
        query.addWhere(new EqualityClause(folderIdElement, EqualityClause.EQUALS,
            docRootFolderKey.getGuid()));
        // Either display type qualifies; the OrCombiner below turns these into one alternative in
        // the where clause.
        WhereElement[] displayTypeElements = {
            new EqualityClause(displayTypeElement, EqualityClause.EQUALS,
                FieldDisplayType.MULTISELECT.getValue()),
            new EqualityClause(displayTypeElement, EqualityClause.EQUALS,
                FieldDisplayType.USER.getValue())};
        query.addWhere(new OrCombiner(displayTypeElements));
        // Selection order fixes the row layout: index 0 is the name and index 1 is the display
        // type, as both loops rely on.
        query.addSelect(nameElement);
        query.addSelect(displayTypeElement);
        mMultiSelectFields = query.selectMultiple(null);
        // Unneeded rows are gathered here and removed after the loop, because removing through the
        // list during iteration would break the iterator.
        List removeList = new ArrayList();
        // A null or empty result skips all preloading, leaving both value maps empty.
        if (mMultiSelectFields != null && mMultiSelectFields.size() != 0) {
            boolean needMultiSelect = false;
            boolean needUserMultiSelect = false;
            // With no column selection, every multiselect and user field stays and both value sets
            // are loaded.
            if (selectedColums == null) {
                // show all multiselect columns in the list
                needMultiSelect = true;
                needUserMultiSelect = true;
            } else {
                // only populate what columns are needed
                Iterator iterator = mMultiSelectFields.iterator();
                while (iterator.hasNext()) {
                    Object[] objs = (Object[]) iterator.next();
                    String fieldName = (String) objs[0];
                    String displayType = (String) objs[1];
                    // A column matches by bare name or by a type prefix; for example, a USER field
                    // "reviewers" is kept if the columns contain "user-reviewers" or "reviewers".
                    if (FieldDisplayType.USER.getValue().equals(displayType) &&
                        (selectedColums.contains("user-" + fieldName) ||
                            selectedColums.contains(fieldName))) {
                        needUserMultiSelect = true;
                    } else if (FieldDisplayType.MULTISELECT.getValue().equals(displayType) &&
                        (selectedColums.contains("multiselect-" + fieldName) ||
                            selectedColums.contains(fieldName))) {
                        needMultiSelect = true;
                    } else {
                        // remove this field since it's not needed
                        removeList.add(objs);
                    }
                }
                // remove the MultiSelect fields that does not need to be processed
                mMultiSelectFields.removeAll(removeList);
            }

            // Values are loaded only for the listed folder's guid, and only when at least one
            // multiselect field survived the trimming.
            if (needMultiSelect) {
                mMultiSelectValues =
                    DocumentMultiSelectProcessor.populateMultiselectValues(
                    new String[]{folderKey.getGuid()});
            }
            // Skipped when no user field is needed, which keeps mMultiSelectUsers empty.
            if (needUserMultiSelect) {
                mMultiSelectUsers =
                    DocumentMultiSelectProcessor.populateMultiselectUsers(
                    new String[]{folderKey.getGuid()});
            }
        }
    }

    /**
     * Builds three ValueMaps for the row and sets them on it. It always returns true.
     */
    protected boolean protectedProcessRow(DataRow dataRow) {
        DocumentDetailArrangedRow row = (DocumentDetailArrangedRow) dataRow;
        // Null when the document has no preloaded values; the loops below then fall back to empty
        // arrays.
        Map allMultiselectValuesMap = (Map) mMultiSelectValues.get(row.getId().getGuid());
        Map allMultiselectUsersMap = (Map) mMultiSelectUsers.get(row.getId().getGuid());
        ValueMap flexFieldsMap = new ValueMap();
        ValueMap multiselectUsersMap = new ValueMap();
        ValueMap multiselectValuesMap = new ValueMap();

        Iterator flexFieldNames = mFlexFields.keySet().iterator();
        while (flexFieldNames.hasNext()) {
            String name = (String) flexFieldNames.next();
            FieldDO field = (FieldDO) mFlexFields.get(name);
            // The getter name is derived from the field's member name; for example, member "text1"
            // gives "getText1". Every flex field therefore needs a public no-argument getter on
            // the row class, otherwise the catch blocks below abort processing with
            // SfSystemException.
            String methodName = "get" + upperCaseFirst(field.getMemberName());
            try {
                Method getter = row.getClass().getMethod(methodName, (Class[]) null);
                Object value = getter.invoke(row, (Object[]) null);
                // Only text, dropdown and date values are taken from getters. The casts assume the
                // getter returns a String or a Date for those types.
                if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType()) ||
                    FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())) {
                    flexFieldsMap.putValue(name, (String) value);
                } else if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
                    flexFieldsMap.putDate(name, (Date) value);
                }
                // Ignore other types of fields here
            } catch (NoSuchMethodException e) {
                throw new SfSystemException(e);
            } catch (SecurityException e) {
                throw new SfSystemException(e);
            } catch (IllegalAccessException e) {
                throw new SfSystemException(e);
            } catch (IllegalArgumentException e) {
                throw new SfSystemException(e);
            } catch (InvocationTargetException e) {
                throw new SfSystemException(e);
            }
        }

        // Process multiselect and user fields - explicitly handle each
        Iterator iterator = mMultiSelectFields.iterator();
        while (iterator.hasNext()) {
            Object[] objs = (Object[]) iterator.next();
            String fieldName = (String) objs[0];
            String displayType = (String) objs[1];
            // A field with no stored values still gets an empty array, so every kept field appears
            // as a key in both maps.
            if (displayType.equals(FieldDisplayType.MULTISELECT.getValue())) {
                String[] results;
                if (allMultiselectValuesMap == null) {
                    results = new String[0];
                } else {
                    List folderMultiselect = (List) allMultiselectValuesMap.get(fieldName);
                    if (folderMultiselect == null) {
                        results = new String[0];
                    } else {
                        // Convert back to string[]
                        results = (String[]) folderMultiselect.toArray(new String[0]);
                    }
                }
                // The same array goes into the dedicated multiselect map and into the flex field
                // map.
                multiselectValuesMap.putValues(fieldName, results);
                flexFieldsMap.putValues(fieldName, results);
            } else if (displayType.equals(FieldDisplayType.USER.getValue())) {
                UserValueDO[] results;
                if (allMultiselectUsersMap == null) {
                    results = new UserValueDO[0];
                } else {
                    List userMultiselect = (List) allMultiselectUsersMap.get(fieldName);
                    if (userMultiselect == null) {
                        results = new UserValueDO[0];
                    } else {
                        // Convert back to UserValueDO[]
                        results = (UserValueDO[]) userMultiselect.toArray(new UserValueDO[0]);
                    }
                }
                // The user arrays are stored in the same two places as the multiselect values
                // above.
                multiselectUsersMap.putUserValueDOs(fieldName, results);
                flexFieldsMap.putUserValueDOs(fieldName, results);
            }

        }

        // These setters run after both loops, so each row receives fully built maps.
        row.setMultiselect(multiselectValuesMap);
        row.setUser(multiselectUsersMap);

        // Note: This is inconsistent with the other fields which are on the top level map (members of the row).
        // If there was a collision of field names then the data in multiselect map will win.
        row.setFlexFields(flexFieldsMap);
        return true;
    }

    /**
     * Capitalises only the first character, so "dateField" becomes "DateField". An empty input
     * throws StringIndexOutOfBoundsException from substring(0, 1).
     */
    private String upperCaseFirst(final String input) {
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }
}

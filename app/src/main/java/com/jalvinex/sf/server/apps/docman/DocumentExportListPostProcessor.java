/*
 * Appends one extra value to each exported document row, computed from that document's field
 * values fetched through the document service. Each row arrives with a DocumentKey at index 0 and
 * a FolderKey at index 1. For each folder GUID, a query collects the names of fields whose display
 * type is MULTISELECT. That set is cached in mFolderFieldsMap, so later rows for the same folder
 * skip the query. The computed value is added at the end of the row, where
 * DocumentExportQuery.execute names the column "multiselect".
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentExportListPostProcessor extends AbstractPostProcessor {

    /**
     * Maps a folder GUID to the set of multiselect field names filled in for it. Entries are never
     * removed, so the cache lasts as long as this processor. DocumentExportQuery.generateQuery
     * creates a new processor each time it runs.
     */
    private Map mFolderFieldsMap;

    public DocumentExportListPostProcessor() {
        mFolderFieldsMap = new HashMap();
    }

    /**
     * Selects field names where the field's folder id equals this folder's GUID and the display
     * type equals MULTISELECT. Whatever selectSingle leaves in the set is cached under the GUID.
     * An empty set is still stored, so containsKey stays true and the folder is not queried again.
     */
    private void doFolderFieldsQuery(FolderKey folderId) {
        Query fieldsQuery = new Query();
        FieldFields fieldFields = new FieldFields();
        FieldElement fieldFolderIdField = fieldsQuery.addMember(
                fieldFields.folder().id(), "fieldFolderId");
        FieldElement fieldDisplayTypeField = fieldsQuery.addMember(
                fieldFields.displayTypeValue(), "displayType");
        FieldElement fieldIdField = fieldsQuery.addMember(fieldFields.name(),
                "fieldId");
        EqualityClause clause = new EqualityClause(fieldFolderIdField,
                EqualityClause.EQUALS, folderId.getGuid());
        fieldsQuery.addWhere(clause);
        clause = new EqualityClause(fieldDisplayTypeField,
                EqualityClause.EQUALS, FieldDisplayType.MULTISELECT.getValue());
        fieldsQuery.addWhere(clause);
        fieldsQuery.addSelect(fieldIdField);
        Set multiSelectFields = new HashSet();
        fieldsQuery.selectSingle(multiSelectFields, null);
        mFolderFieldsMap.put(folderId.getGuid(), multiSelectFields);
    }

    /**
     * Reads the keys by position, so it relies on DocumentExportQuery selecting the document id
     * first and the folder id second. It returns true on every path. If NoSuchObjectException is
     * thrown, nothing is added to the row.
     */
    public boolean protectedProcessRow(DataRow dataRow) {
        GenericDataRow genericDataRow = (GenericDataRow) dataRow;
        DocumentKey documentId = (DocumentKey) genericDataRow.get(0);
        FolderKey folderId = (FolderKey) genericDataRow.get(1);
        try {
            // A new map is created for each row and handed to getMultiSelectValues with the field
            // values and the folder's multiselect names.
            Map valuesMap = new HashMap();

            // Check for the existence of multiselect fields for this folder.
            if (!mFolderFieldsMap.containsKey(folderId.getGuid())) {
                // multiselect info is not present for this folder. Go get it!
                doFolderFieldsQuery(folderId);
            }

            // This lookup cannot miss, because the check above fills the entry first when it is
            // absent.
            Set multiSelectFields = (Set) mFolderFieldsMap.get(folderId
                    .getGuid());

            // get the field values map
            List<FieldValueData> result = ServiceUtil.getDocumentService()
                    .getFieldValueDataByDocumentIdAndValueType(documentId,
                            "field_value");
            // Whatever getMultiSelectValues returns, including null, becomes the last element of
            // the row.
            Object fieldValuesStr = getMultiSelectValues(result, valuesMap,
                    multiSelectFields);

            // add to datalist
            genericDataRow.add(fieldValuesStr);
        } catch (NoSuchObjectException e) {
            // skip this row
            return true;
        }
        return true;
    }
}

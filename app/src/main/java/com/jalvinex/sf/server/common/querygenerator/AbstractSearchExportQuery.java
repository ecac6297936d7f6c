package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.types.SfKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the export queries. A subclass builds its query in {@link #generateQuery()}, which runs
 * when the export query is made. Members added without an alias are named after their field path,
 * with "_" for "."; e.g. new FolderFields().path() gives the column "SfMain_Folder_path".
 */
public abstract class AbstractSearchExportQuery implements SearchExportQuery {

    /** Suffix of the name of the column holding the id of the object rows belong to. */
    private static final String OBJECT_ID_SUFFIX = "objectId";

    private Query mQuery = new Query();

    protected AbstractSearchExportQuery() {
        generateQuery();
    }

    /**
     * Builds the query.
     */
    protected abstract void generateQuery();

    /**
     * @return the query being built
     */
    protected Query getQuery() {
        return mQuery;
    }

    /**
     * Starts a new query; the query built so far is left as it is.
     */
    protected void resetQuery() {
        mQuery = new Query();
    }

    /**
     * Adds a member named after its field path.
     *
     * @param fieldPath a field path
     * @return the element of the member
     */
    protected FieldElement addMember(String fieldPath) {
        return addMember(fieldPath, fieldPath);
    }

    /**
     * Adds a member; "." in the name become "_".
     *
     * @param fieldPath a field path
     * @param alias the name of the member
     * @return the element of the member
     */
    protected FieldElement addMember(String fieldPath, String alias) {
        return mQuery.addMember(fieldPath, toColumnName(alias));
    }

    /**
     * @param element an element to export
     */
    protected void addSelect(FieldElement element) {
        mQuery.addSelect(element);
    }

    /**
     * @param element a condition the exported rows meet
     */
    protected void addWhere(WhereElement element) {
        mQuery.addWhere(element);
    }

    /**
     * Leaves out the object when its deleted flag is set.
     *
     * @param deletedFieldPath the field path of the deleted flag of the exported object
     */
    protected void addDeleted(String deletedFieldPath) {
        mQuery.addWhere(new EqualityClause(addMember(deletedFieldPath), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));
    }

    /**
     * Runs the query with the export options as bind variable values, and leaves out the rows
     * of deleted objects.
     */
    public DataList execute(Map options) {
        return checkIfDeleted(mQuery.execute(options));
    }

    /**
     * Removes the rows whose object is a deleted item or folder. The object of a row is the one in
     * the column named "...objectId" if there is one, the one in the first column otherwise.
     *
     * @param dataList the exported rows
     * @return the same list, without those rows
     */
    protected DataList checkIfDeleted(DataList dataList) {
        String[] columnNames = dataList.getColumnNames();
        int objectColumn = 0;
        for (int i = 0; columnNames != null && i < columnNames.length; i++) {
            if (columnNames[i] != null && columnNames[i].endsWith(OBJECT_ID_SUFFIX)) {
                objectColumn = i;
            }
        }
        List<String> objectIds = new ArrayList<String>();
        for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
            String objectId = getObjectId(iterator.next(), objectColumn);
            if (objectId != null) {
                objectIds.add(objectId);
            }
        }
        if (objectIds.isEmpty()) {
            return dataList;
        }
        Set<Object> deleted = new HashSet<Object>();
        ItemFields item = new ItemFields();
        deleted.addAll(selectDeleted(item.id(), item.deleted(), objectIds));
        FolderFields folder = new FolderFields();
        deleted.addAll(selectDeleted(folder.id(), folder.deleted(), objectIds));
        for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
            if (deleted.contains(getObjectId(iterator.next(), objectColumn))) {
                iterator.remove();
            }
        }
        return dataList;
    }

    /**
     * @return the ids among the given ones of the deleted rows of a table
     */
    private static List selectDeleted(String idFieldPath, String deletedFieldPath, List<String> ids) {
        Query query = new Query("deleted objects among exported rows");
        FieldElement id = query.addMember(idFieldPath, "id");
        query.addWhere(new InClause(id, ids));
        query.addWhere(new EqualityClause(query.addMember(deletedFieldPath, "deleted"), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_TRUE));
        query.addSelect(id);
        List guids = new ArrayList();
        for (Object key : query.selectSingle(null)) {
            guids.add(((SfKey) key).getGuid());
        }
        return guids;
    }

    private static String getObjectId(Object row, int column) {
        if (!(row instanceof GenericDataRow)) {
            return null;
        }
        Object value = ((GenericDataRow) row).get(column);
        if (value instanceof SfKey) {
            return ((SfKey) value).getGuid();
        }
        return value == null ? null : value.toString();
    }

    private static String toColumnName(String name) {
        return name.replace('.', '_');
    }
}

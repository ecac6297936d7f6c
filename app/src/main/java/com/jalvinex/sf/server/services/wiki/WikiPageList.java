package com.jalvinex.sf.server.services.wiki;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of versions of wiki pages.
 *
 * @param <T> the row class, {@link WikiPageRow}
 */
public class WikiPageList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -511856391911827654L;

    /**
     * The query of the list, selecting every column of {@link WikiPageRow} read from the version, its
     * page, the page's item and stored file; the members "deleted" and "folder_deleted" restrict it.
     * The page table is named "wiki_page" and the version table "wiki_page_version", so their columns
     * can be named so.
     *
     * @param fields the wiki page version table
     * @return the query
     */
    public static Query getBaseQuery(WikiPageVersionFields fields) {
        return getBaseQuery(fields, null, true);
    }

    /**
     * The query of the list, with all its members but only some of its columns selected.
     *
     * @param fields the wiki page version table
     * @param selectedColumns the names of the columns to select; names of no column of the list are
     *        left out
     * @param selectAll true to select every column, whatever the names given
     * @return the query
     */
    public static Query getBaseQuery(WikiPageVersionFields fields, Collection selectedColumns, boolean selectAll) {
        ItemFields item = fields.wikiPage().extensionItem();
        FolderFields folder = item.folder();
        Query query = new Query();
        Map<String, FieldElement> columns = new LinkedHashMap<String, FieldElement>();
        columns.put("id", query.addMember(fields.wikiPage().id(), "id"));
        columns.put("name", query.addMember(item.name(), "name"));
        columns.put("title", query.addMember(item.title(), "title"));
        columns.put("versionId", query.addMember(fields.id(), "versionId"));
        columns.put("latestVersionId", query.addMember(fields.wikiPage().latestVersion().id(), "latestVersionId"));
        columns.put("versionNumber", query.addMember(fields.versionNumber(), "versionNumber"));
        columns.put("versionComment", query.addMember(fields.versionComment(), "versionComment"));
        columns.put("versionCreatedBy", query.addMember(fields.versionCreatedBy().username(), "versionCreatedBy"));
        columns.put("dateVersionCreated", query.addMember(fields.dateVersionCreated(), "dateVersionCreated"));
        columns.put("storedFileId", query.addMember(fields.storedFileId().id(), "storedFileId"));
        columns.put("projectId", query.addMember(folder.project().id(), "projectId"));
        columns.put("projectTitle", query.addMember(folder.project().title(), "projectTitle"));
        columns.put("projectPathString", query.addMember(folder.project().path(), "projectPathString"));
        columns.put("folderPathString", query.addMember(folder.path(), "folderPathString"));
        columns.put("createdBy", query.addMember(item.createdBy().username(), "createdBy"));
        columns.put("dateCreated", query.addMember(item.dateCreated(), "dateCreated"));
        columns.put("lastModifiedBy", query.addMember(item.lastModifiedBy().username(), "lastModifiedBy"));
        columns.put("lastModifiedByFullName", query.addMember(item.lastModifiedBy().fullName(), "lastModifiedByFullName"));
        columns.put("dateLastModified", query.addMember(item.dateLastModified(), "dateLastModified"));
        columns.put("deleted", query.addMember(item.deleted(), "deleted"));
        columns.put("folder_deleted", query.addMember(folder.deleted(), "folder_deleted"));
        for (Map.Entry<String, FieldElement> column : columns.entrySet()) {
            boolean isFlag = "deleted".equals(column.getKey()) || "folder_deleted".equals(column.getKey());
            if (selectAll ? !isFlag : selectedColumns != null && selectedColumns.contains(column.getKey())) {
                query.addSelect(column.getValue());
            }
        }
        return query;
    }
}

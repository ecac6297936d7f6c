package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentFields;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of document versions, one {@link DocumentRow} per version: the current versions of the
 * documents of a folder, or the versions of one document.
 *
 * @param <T> the row class
 */
public class DocumentList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -1637283702432935045L;

    /**
     * The query of the list: the columns of {@link DocumentRow} that come from the database (all
     * selected), and the members "deleted" and "folder_deleted" (the deleted flags of the document
     * and its folder) for the callers' conditions. The rows are document versions; "versionId" and
     * "currentVersionId" tell the current version of each document.
     *
     * @param version the document version table
     * @return the query
     */
    public static Query getBaseQuery(DocumentVersionFields version) {
        Query query = new Query("document list");
        for (FieldElement column : addColumns(query, version, version.document()).values()) {
            query.addSelect(column);
        }
        addConditionMembers(query, version.document());
        return query;
    }

    /**
     * Adds the members of the columns of {@link DocumentRow} that come from the database.
     *
     * @param query the query
     * @param version the document version table
     * @param document the document table the versions belong to
     * @return the members by alias, in column order
     */
    static Map<String, FieldElement> addColumns(Query query, DocumentVersionFields version, DocumentFields document) {
        ItemFields item = document.extensionItem();
        FolderFields folder = item.folder();
        ProjectFields project = folder.project();
        Map<String, FieldElement> columns = new LinkedHashMap<String, FieldElement>();
        add(columns, query, document.id(), "id");
        add(columns, query, version.id(), "versionId");
        add(columns, query, version.versionNumber(), "versionNumber");
        add(columns, query, document.currentVersion().id(), "currentVersionId");
        add(columns, query, document.currentVersion().versionNumber(), "currentVersion");
        add(columns, query, item.name(), "name");
        add(columns, query, item.title(), "title");
        add(columns, query, document.description(), "description");
        add(columns, query, item.createdBy().username(), "createdBy");
        add(columns, query, item.dateCreated(), "dateCreated");
        add(columns, query, item.lastModifiedBy().username(), "lastModifiedBy");
        add(columns, query, item.lastModifiedBy().fullName(), "lastModifiedByFullName");
        add(columns, query, item.dateLastModified(), "dateLastModified");
        add(columns, query, version.status(), "versionStatus");
        add(columns, query, version.versionComment(), "versionComment");
        add(columns, query, version.versionCreatedBy().username(), "versionCreatedBy");
        add(columns, query, version.versionCreatedBy().fullName(), "versionCreatedByFullname");
        add(columns, query, version.dateVersionCreated(), "dateVersionCreated");
        add(columns, query, version.isVersionDeleted(), "isVersionDeleted");
        add(columns, query, version.dateVersionDeleted(), "dateVersionDeleted");
        add(columns, query, version.storedFileId().id(), "storedFileId");
        add(columns, query, version.storedFileUrl(), "storedFileUrl");
        add(columns, query, folder.id(), "folderId");
        add(columns, query, folder.title(), "folderTitle");
        add(columns, query, folder.path(), "folderPathString");
        add(columns, query, project.id(), "projectId");
        add(columns, query, project.title(), "projectTitle");
        add(columns, query, project.path(), "projectPathString");
        return columns;
    }

    /**
     * Adds the members that only conditions use: "deleted" and "folder_deleted".
     *
     * @param query the query
     * @param document the document table
     */
    static void addConditionMembers(Query query, DocumentFields document) {
        ItemFields item = document.extensionItem();
        query.addMember(item.deleted(), "deleted");
        query.addMember(item.folder().deleted(), "folder_deleted");
    }

    private static void add(Map<String, FieldElement> columns, Query query, String fieldPath, String alias) {
        columns.put(alias, query.addMember(fieldPath, alias));
    }
}

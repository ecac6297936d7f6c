package com.jalvinex.sf.server.apps.sfmain.filestorage;

import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.MimePartFields;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.fields.frs.FrsFileFields;
import com.jalvinex.sf.server.fields.sfmain.AttachmentFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.List;

/**
 * Sums the sizes of the stored files a project uses: the versions of its documents and wiki pages,
 * the files of its releases, the parts of its discussion posts and the attachments of its items.
 * Files already removed from the storage are not counted.
 */
public class FileStorageDiskUsageQuery {

    private static final String TOTAL_SIZE = "totalSize";

    /**
     * @param projectKey the project
     * @return the number of bytes the project's stored files take
     */
    public static long getTotalFileStorageDiskUsage(ProjectKey projectKey) {
        long total = 0;

        DocumentVersionFields documentVersion = new DocumentVersionFields();
        total += sum(documentVersion.storedFileId(),
                documentVersion.document().extensionItem().folder().project().id(), projectKey);

        WikiPageVersionFields wikiPageVersion = new WikiPageVersionFields();
        total += sum(wikiPageVersion.storedFileId(),
                wikiPageVersion.wikiPage().extensionItem().folder().project().id(), projectKey);

        FrsFileFields frsFile = new FrsFileFields();
        total += sum(frsFile.contentId(), frsFile.extensionItem().folder().project().id(), projectKey);

        MimePartFields mimePart = new MimePartFields();
        total += sum(mimePart.fileId(), mimePart.postId().extensionItem().folder().project().id(), projectKey);

        total += sumAttachments(projectKey);
        return total;
    }

    /**
     * @return the summed size of the stored files reached through the given fields, in the project
     */
    private static long sum(StoredFileFields storedFile, String projectIdField, ProjectKey projectKey) {
        Query query = new Query("file storage disk usage");
        FieldElement fileSize = query.addMember(storedFile.fileSize(), "fileSize");
        FieldElement fileDeleted = query.addMember(storedFile.deleted(), "fileDeleted");
        FieldElement projectId = query.addMember(projectIdField, "projectId");
        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));
        query.addWhere(new EqualityClause(fileDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(query.addOperator(Aggregators.SUM, fileSize, TOTAL_SIZE));
        return toLong(query.selectSingle(null));
    }

    /**
     * @return the summed size of the files attached to the items of the project
     */
    private static long sumAttachments(ProjectKey projectKey) {
        AttachmentFields attachment = new AttachmentFields();
        ItemFields item = new ItemFields();
        Query query = new Query("attachment disk usage");
        FieldElement fileSize = query.addMember(attachment.attachedFileId().fileSize(), "fileSize");
        FieldElement fileDeleted = query.addMember(attachment.attachedFileId().deleted(), "fileDeleted");
        FieldElement objectId = query.addMember(attachment.objectId(), "objectId");
        FieldElement itemId = query.addMember(item.id(), "itemId");
        FieldElement projectId = query.addMember(item.folder().project().id(), "projectId");
        query.addWhere(new JoinClause(objectId, itemId));
        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, projectKey.getGuid()));
        query.addWhere(new EqualityClause(fileDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(query.addOperator(Aggregators.SUM, fileSize, TOTAL_SIZE));
        return toLong(query.selectSingle(null));
    }

    /**
     * @return the single summed value, 0 when no file was found
     */
    private static long toLong(List values) {
        if (values == null || values.isEmpty() || values.get(0) == null) {
            return 0;
        }
        return ((Number) values.get(0)).longValue();
    }
}

/*
 * Fills in location data for each exported comment row. It reads the key of the object the comment
 * is attached to from column 1 and appends three values to the row: project path, folder path and
 * the object type's prefix. Paths are looked up through the core service only for artifacts and
 * wiki pages, so other types get null paths but still get their prefix. Rows with no object key
 * get nothing appended. Every row is kept, because the method always returns true.
 */
package com.jalvinex.sf.server.apps.sfmain.comment;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageType;

/**
 * Export service post processor that sets the project path, folder path and
 * prefix for a comment row from that of object it is attached to
 *
 */
public class CommentExportListPostProcessor extends AbstractPostProcessor {

    /**
     * Fetched once when the processor is built and reused for every row's path lookup.
     */
    CoreService mCoreService = ServiceUtil.getCoreService();

    /**
     * Default constructor
     */
    public CommentExportListPostProcessor() {
        super();
    }

    /*
     * @see AbstractPostProcessor#protectedProcessRow(DataRow)
     */
    public boolean protectedProcessRow(DataRow dataRow) {
        // The cast assumes the query hands over GenericDataRow instances; any other DataRow type
        // throws ClassCastException here.
        GenericDataRow genericDataRow = (GenericDataRow) dataRow;
        // column 1 holds the id of the object the comment is attached to
        ObjectKey objectId = (ObjectKey) genericDataRow.get(1);

        ObjectType objectType = null;
        String objectPrefix = null;
        String projectPath = null;
        String folderPath = null;
        if (objectId != null) {
            objectType = objectId.getObjectType();
            objectPrefix = objectType.getPrefix();
            // For any other type the row ends up with null, null, prefix; for example, a
            // non-artifact, non-wiki object appends two nulls followed by its type prefix.
            if (ArtifactType.getType().equals(objectType)
                || WikiPageType.getType().equals(objectType)) {
                try {
                    // The cast to ItemKey relies on artifact and wiki page keys being item keys,
                    // and an empty session key array is passed.
                    ItemPath itemPath = mCoreService.getItemPath(
                        (ItemKey) objectId, new UserSessionKey[0]);
                    folderPath = itemPath.getFolderPath()
                        .getFolderPathString();
                    projectPath = itemPath.getProjectPath()
                        .getProjectPathString();
                } catch (NoSuchObjectException e) {
                    // A comment whose object can no longer be found aborts the export with an
                    // unchecked exception rather than skipping the row.
                    throw new SfSystemException(e);
                }
            }
            // The append order must match the extra column names pp_projectPath, pp_folderPath and
            // pp_objectPrefix that CommentExportQuery adds after the query runs.
            genericDataRow.add(projectPath);
            genericDataRow.add(folderPath);
            genericDataRow.add(objectPrefix);
        }
        return true;
    }

}

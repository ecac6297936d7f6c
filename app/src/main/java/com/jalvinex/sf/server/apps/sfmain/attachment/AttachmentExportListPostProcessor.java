/*
 * Adds three values to each attachment export row: project path, folder path and the prefix of the
 * attached object's type. Column 1 of the row is read as the object key. Artifacts and wiki pages
 * use their own folder, and posts use the parent of their folder. Other types get null paths but
 * still get the prefix. The CoreService used for path lookups is fetched once, when the processor
 * is built.
 */
package com.jalvinex.sf.server.apps.sfmain.attachment;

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
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.WikiPageType;

/**
 * Post processor to add project path, folder path and object prefix columns to
 * the attachment list object. This data is required for composing the file
 * path for the attachment.
 */
public class AttachmentExportListPostProcessor extends AbstractPostProcessor
{
    /**
     * AttachmentExportQuery creates a new processor on each execute, so this lookup also runs once
     * per export.
     */
    CoreService mCoreService;

    public AttachmentExportListPostProcessor()
    {
        mCoreService = ServiceUtil.getCoreService();
    }

    public boolean protectedProcessRow(DataRow dataRow)
    {
        GenericDataRow genericDataRow = (GenericDataRow) dataRow;
        // Index 1 is the object id because AttachmentExportQuery selects id, objectId, file id and
        // file name in that order.
        ObjectKey objectId = (ObjectKey) genericDataRow.get(1);

        String project_name = null;
        String folder_path = null;
        ObjectType objectType = null;

        // A null object id appends nothing, so that row stays at its selected width while the
        // column names still gain three entries.
        if (objectId != null)
        {
            objectType = objectId.getObjectType();
            String prefix = objectType.getPrefix();
            if (ArtifactType.getType().equals(objectType)
                    || WikiPageType.getType().equals(objectType))
            {
                try
                {
                    ItemPath itemPath = mCoreService
                        .getItemPath((ItemKey) objectId);
                    // For artifacts and wiki pages the folder is the item's own folder path.
                    folder_path = itemPath.getFolderPath()
                        .getFolderPathString();
                    project_name = itemPath.getProjectPath()
                        .getProjectPathString();
                }
                catch (NoSuchObjectException e)
                {
                    // A missing item is wrapped in the unchecked SfSystemException, which stops
                    // processing of the whole list.
                    throw new SfSystemException(e);
                }
            }
            else if (PostType.getType().equals(objectType))
            {
                try
                {
                    ItemPath itemPath = mCoreService
                        .getItemPath((ItemKey) objectId);
                    // A post is placed one level up, so its parent folder path is used instead of
                    // its own folder.
                    folder_path = itemPath.getFolderPath()
                        .getParentFolderPath().getFolderPathString();
                    project_name = itemPath.getProjectPath()
                        .getProjectPathString();
                }
                catch (NoSuchObjectException e)
                {
                    throw new SfSystemException(e);
                }
            }

            // The append order must match the names pp_projectPath, pp_folderPath and
            // pp_objectPrefix that execute adds. For types outside the three handled ones the row
            // gains null, null, prefix.
            genericDataRow.add(project_name);
            genericDataRow.add(folder_path);
            genericDataRow.add(prefix);
        }

        // Returns true for every row, including rows with a null object id.
        return true;
    }

}

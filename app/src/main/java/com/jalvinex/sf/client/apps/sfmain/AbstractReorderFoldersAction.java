/*
 * Puts folders into the order given by the submitted form and passes the ordered folder keys to
 * the back end. Each folder's GUID is looked up in the form to find its index in the key array.
 * Subclasses create the array and make the back-end call.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.Iterator;

/**
 * Action used to support reordering of folders.
 */
public abstract class AbstractReorderFoldersAction extends ReorderObjectsAction {


    /**
     * @see com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction#reorderObjects(ReorderObjectsForm, com.jalvinex.sf.server.services.core.CustomDataList)
     */
    public void reorderObjects(ReorderObjectsForm form, CustomDataList folderList) {
		// Folders with no position in the form are placed after all form positions, in list order;
		// with 3 form positions, two unlisted folders get slots 3 and 4.
		int missedFolderPosition = form.getObjectPositions().size(); 

        FolderKey[] folderKeys = createFolderKeyInstance( folderList.size() );
        for (Iterator iterator = folderList.iterator(); iterator.hasNext();) {
            FolderRow folderRow = (FolderRow) iterator.next();
            String documentFolderIdString = folderRow.getId().getGuid();
            Integer formFolderPosition = form.getObjectPosition(documentFolderIdString);
            int folderPosition;
            if (formFolderPosition!= null) {
				folderPosition = formFolderPosition.intValue();
			} else {
				folderPosition = missedFolderPosition++;
			}
            // A position shared by two folders keeps only the last key written to it.
            folderKeys[folderPosition] = folderRow.getId();
        }

        reorderObjectsBackEndCall( getFolderPath(), folderKeys );
    }

    protected abstract FolderKey[] createFolderKeyInstance(int size);

    protected abstract void reorderObjectsBackEndCall(FolderPath folderPath, FolderKey[] folderKeys);

}

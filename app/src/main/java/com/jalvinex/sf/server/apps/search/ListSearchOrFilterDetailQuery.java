/*
 * Builds and runs a query for one user's saved searches or filters in one folder and returns them
 * as a list. The folder's path is resolved through the core service, and an application folder
 * path and a project path are derived from it. These feed a combined query, and a post-processor
 * is attached before the query runs. A permission denial yields an empty list, while a project
 * root folder is rejected with a system exception.
 */
package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDetailList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Execute queries to retrieve saved searches for the specified user and folder
 */
public class ListSearchOrFilterDetailQuery {

    private static final Logger smLogger = Logger.getLogger(ListSearchOrFilterDetailQuery.class);

    public static SearchOrFilterDetailList execute(UserKey userId, FolderKey folderId, String type,
            boolean showCurrentLevelOnly) throws NoSuchObjectException {
        SearchOrFilterDetailList savedSearchesList = new SearchOrFilterDetailList();
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            FolderPath folderPath = coreService.getFolderPath(folderId, new UserSessionKey[0]);
            // The application folder is normally the parent of the given folder, but a folder
            // whose path string is exactly "tracker" is its own application folder.
            FolderPath appFolderPath = folderPath.getParentFolderPath();
            if("tracker".equals(folderPath.getFolderPathString())) {
            	appFolderPath = folderPath;
            }
            ProjectPath projectPath = folderPath.getProjectPath();
            // The root check runs after the paths are derived but before any query is built.
            if(folderPath.isRootFolder()) {
                throw new SfSystemException("List all searches for project root folder is not supported yet.");
            }

            QueryCombiner query = ListSearchOrFilterQuery.getSearchOrFilterQuery(userId, folderPath, appFolderPath, projectPath, type, showCurrentLevelOnly);
            SearchOrFilterDetailListPostProcessor processor = new SearchOrFilterDetailListPostProcessor(userId, folderId, projectPath, type, showCurrentLevelOnly);
            // The post-processor is attached before execute is called, with the same user, folder,
            // project, type and level flag as the query.
            query.addPostProcessor(processor);
            // A new empty list is passed to execute, and its cast result replaces the list created
            // above.
            savedSearchesList = (SearchOrFilterDetailList) query.execute(new SearchOrFilterDetailList());
        }
        catch (RBACPermissionDeniedException e) {
            // Return the empty list
        }

        // After a permission denial this is still the empty list created at the start;
        // NoSuchObjectException is not caught and reaches the caller.
        return savedSearchesList;
    }

}

/*
 * Download action that streams one plain-text file from the configured log directory. It requires
 * global view permission, resolves the requested name inside the log directory and compares
 * canonical paths. Any name whose canonical path leaves that directory is rejected with
 * RBACPermissionDeniedException before a FileStreamInfo is built.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.SfDownloadAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Streams a file from the log directory.
 */
public class SystemLogsAction extends SfDownloadAction {
	/**
	 * The permission check runs first, so users without it are refused before the file name is
	 * looked at.
	 */
	@Override
	public SfDownloadAction.StreamInfo getStreamInfo(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        // Check that user has global view permission
        requireGlobalViewPerm();

        // make sure given file name is ok
        String contentType = "text/plain";
        // A missing parameter becomes the string "null" when concatenated below.
        String fileName = request.getParameter("fileName");
        String logDir = SfConfiguration.getConfiguration().getLogDir();
        File logDirFile = new File(logDir);
        // The raw name is joined to the directory and checked only through its canonical form
        // below.
        File file = new File(logDir + "/" + fileName);
        try
        {
            // check given fileName is within original logDir directory
            String logDirPath = logDirFile.getCanonicalPath();
            // Canonical paths resolve ".." and links. With logDir "/logs/app" and fileName "../x",
            // the path becomes "/logs/x" and is refused.
            String filePath = file.getCanonicalPath();
            // Adding the separator stops sibling prefixes from matching: "/logs/app2/x" starts
            // with "/logs/app" but not with "/logs/app/".
            if (!filePath.equals(logDirPath) && !filePath.startsWith(logDirPath + File.separator))
            {
                // Access Denied
                throw new RBACPermissionDeniedException();
            }

        }
        catch (IOException e)
        {
            // A failure to resolve either path is also reported as a denied permission.
            throw new RBACPermissionDeniedException();
        }

        // Streams the checked file with the text/plain content type.
        return new FileStreamInfo(contentType, file);
    }
}

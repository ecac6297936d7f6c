/*
 * Streams the stored file of one document version to the browser. The version comes from the URL's
 * item data. The action loads that version's data and records a download statistic for the
 * project. It then refuses documents with no stored file and documents locked against download for
 * the current user. Download and lock failures redirect to the folder's document list with a
 * session message. Every path returns a null forward because the response is written or redirected
 * directly.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Sends the file of a document version to the user.
 */
public class DownloadDocumentAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws InvalidUrlException, IOException {
        // The version defaults to 0 when the item data is missing, empty or not an integer. For
        // example, "3" yields 3, while "abc" is silently ignored and leaves 0.
        int versionNum = 0;
        String versionString = getItemData();
        if (versionString != null && versionString.length() != 0) {
            try {
                versionNum = Integer.parseInt(versionString);
            } catch (NumberFormatException nfe) {
            }
        }

        ItemPath itemPath = getItemPath();
        DocumentService docman = ServiceUtil.getDocumentService();

        DocumentDO documentDO;
        try {
            // A missing version and a permission denial are both reported as an invalid URL for
            // the request URI, so the two cases look the same to the user.
            documentDO = docman.getDocumentData(itemPath, versionNum, new UserSessionKey[] {getSessionKey()});
        } catch (NoSuchVersionedObjectException nvoe) {
            throw new InvalidUrlException(request.getRequestURI());
        } catch (PermissionDeniedException pde) {
            throw new InvalidUrlException(request.getRequestURI());
        }
        // The download is counted before the file-key and lock checks, so requests refused below
        // are still counted.
        StatisticsService statistics = ServiceUtil.getStatisticsService();
        statistics.countDocumentDownload(getProjectPath(), new UserSessionKey[] {getSessionKey()});

        // Cannot download files without a source
        if (documentDO.getFileKey() == null) {
            throw new InvalidUrlException(request.getRequestURI());
        }

        // Check if the document is locked for this user
        if (DocumentUtil.isDocumentLockedForUser(documentDO, DocumentUtil.DOCUMENT_DOWNLOAD, getUserName())) {
            // A locked document gets a restriction message and a redirect to its folder's list,
            // and no file data is written.
            SessionMessages.addSessionMessage(request, "DownloadDocumentAction.document_download_restricted.error");
            response.sendRedirect("/ctf/documents/list/" + getFolderPath().toStringFolderPath());
            return null;
        }

        // Finally, the file is sent to the user
        try {
            SfResponseUtil.doFileDownload(request, response, documentDO.getMimeType(), documentDO.getFileName(),
                    documentDO.getFileKey());
        } catch (FileNotFoundException fnfe) {
            // Any file-download headers already set are replaced with an HTML content type, and
            // the disposition and length are cleared before redirecting. The same reset repeats
            // for the general IOException case.
            response.setHeader("Content-Type", "text/html");
            response.setHeader("Content-Disposition", null);
            response.setHeader("Content-Length", null);
            // The message includes the exception's text, read from the current message bundle.
            SessionMessages.addSessionMessageCurrentBundle(request,
                    "DownloadDocumentAction.error_while_downloading_file", fnfe.getMessage());
            response.sendRedirect("/ctf/documents/list/" + getFolderPath().toStringFolderPath());
        } catch (IOException ioe) {
            response.setHeader("Content-Type", "text/html");
            response.setHeader("Content-Disposition", null);
            response.setHeader("Content-Length", null);
            SessionMessages.addSessionMessageCurrentBundle(request,
                    "DownloadDocumentAction.error_while_downloading_file", ioe.getMessage());
            response.sendRedirect("/ctf/documents/list/" + getFolderPath().toStringFolderPath());
        }

        // A null forward tells Struts the response was already produced, by either the file
        // download or a redirect.
        return null;
    }
}

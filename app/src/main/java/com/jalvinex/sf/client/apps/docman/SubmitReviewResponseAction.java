/*
 * Records a user's response to a document review. When the "Submit" button is pressed, it checks
 * that a comment or a file was given, stores any uploaded file in raw file storage, and passes the
 * comment and file data to the document service. It then queues a result message. Every outcome,
 * including a rejected empty response or an unsubmitted request, forwards to "success".
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.apps.sfmain.AddCommentForm;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * An action which submits a review response to a Document Review.
 */

public class SubmitReviewResponseAction extends AbstractAction {
    private static Logger smLogger =
        Logger.getLogger(SubmitReviewResponseAction.class);

    public SubmitReviewResponseAction() {
        super();
    }

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
            throws NoSuchObjectException, PermissionDeniedException, IOException {
        DocumentService docMan = ServiceUtil.getDocumentService();
        DocumentReviewKey key = new DocumentReviewKey(this.getItemData());
        if (this.isSubmitted()) {
            String submitValue = this.getSubmittedValue();
            // The comparison is case-sensitive; any other submitted value skips all work and falls
            // through to the success forward.
            if (submitValue.equals("Submit")) {
                AddCommentForm form = (AddCommentForm) actionForm;
                String comment = form.getComment();
                FormFile attachment = form.getFile();
                // A response is refused only when the comment is empty and no file name was sent;
                // either one on its own is enough to go on.
                if (StringUtil.isEmpty(comment)
                		&& (attachment == null || StringUtil.isEmpty(attachment.getFileName()))) {
                    SessionMessages.addSessionMessage(httpServletRequest,
                        new ActionMessage("message.review-response-empty.error"));
                	// The rejection still uses the success forward, so the queued error message is
                	// the only sign to the user that nothing was saved.
                	return findForward(actionMapping,"success");
                }
                // A file with a name but zero bytes passes the check above yet yields null here,
                // so such a response is submitted with the comment alone.
                StoredFileDO storedFileDO = getStoredFileDO(attachment);
                docMan.submitReviewResponse(key, comment, storedFileDO,
                  new UserSessionKey[] {getSessionKey()});
                SessionMessages.addSessionMessage(
                    httpServletRequest,
                    "message.documentReviewResponse.submit.success");
            }
        }

        return findForward(actionMapping, "success");
    }

    /**
     * Returns null unless the upload has a non-empty name and a non-zero size; otherwise it copies
     * the bytes into the session's raw file storage and wraps the returned storage key with the
     * file's name, content type and size.
     */
    private StoredFileDO getStoredFileDO(FormFile file)
            throws IOException {
        StoredFileDO fileData = null;
        if (file!=null && file.getFileSize()!=0 &&
                file.getFileName()!=null &&
                file.getFileName().length()!=0) {
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
            InputStream in = file.getInputStream();
            try {
                // The key returned by the storage is what ties the StoredFileDO to the stored
                // bytes.
                GuidKey fileKey = fileStorage.storeInputStream(in);
                fileData = new StoredFileDO();
                fileData.setRawFileId(fileKey);
                fileData.setFileName(file.getFileName());
                fileData.setMimeType(file.getContentType());
                fileData.setFileSize(file.getFileSize());
                // The guard avoids building the log string when debug output is off.
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Upload File: (" + file
                            .getFileName() + ") " +
                            "Size: (" + file.getFileSize() + ")");
                }
            } finally {
                // Runs even when storing fails, so the upload stream is closed on every path out
                // of the try block.
                in.close();
            }
        }
        return fileData;
    }
}

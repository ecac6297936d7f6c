/*
 * Handles the wiki page edit form. It loads the requested page version and fills the request
 * attributes the editor view reads. On submit it either redisplays the editor or saves. A "Save"
 * submit first attaches any uploaded files, then compares the edited text with the stored source.
 * Changed text is written to file storage, set on the page through the wiki service using the
 * version held in the "wikiUpdatingItemVersion" attribute, and then saved through the JSPWiki
 * engine. Each outcome adds a session message under "wiki" and forwards to either "viewPage" or
 * "editPage".
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.wiki.service.WikiService;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiException;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.JDOMException;

/**
 * Allows a wiki page to be edited.
 */
public class EditWikiPageAction extends WikiAction {

    /**
     * Logger instance.
     */
    private static final Logger smLogger = Logger.getLogger(EditWikiPageAction.class);

    /**
     * {@inheritDoc}
     *
     * @see WikiAction#protectedExecuteWikiAction
     */
    @Override
    protected ActionForward protectedExecuteWikiAction(ActionMapping actionMapping, ActionForm actionForm,
                                                       HttpServletRequest request, HttpServletResponse response, ItemPath itemPath)
        throws NoSuchObjectException, VersionMismatchException {
        // Version number used to load the page below; submittedValue names the posted button and
        // later decides between redisplay and save.
        int wikiPageVersion = populateWikiPageVersions(request);
        String submittedValue = getSubmittedValue();
        WikiPageDO wikiPage = null;
        // Get the wiki page
        wikiPage = getWikiPage(request, getItemPath(), wikiPageVersion);
        // Set before any return path, so every forward below has the page available.
        request.setAttribute("wikiPage", wikiPage);

        populateRequireComment(request);

        adjustEditorPreference(request);

        // Attachment URL and list are built from the page key as loaded here, before any upload in
        // this request is attached.
        populateAttachmentURL(request, wikiPage.key());
        attachmentList(request, wikiPage.key());

        // Only a submitted form is processed; a first visit just records the current version in
        // the else branch and shows the editor.
        if (isSubmitted()) {
            String pageSource = null;
            try {
                // Either parse failure of the edited text leaves the page unchanged and reopens
                // the editor with the WYSIWYG error message.
                pageSource = getEditedText(request);
            } catch (JDOMException e){
                SessionMessages.addSessionMessage(request, "wiki", "editPage.WYSIWYGText.error");
                return findForward(actionMapping, "editPage");
            } catch (IOException e){
                SessionMessages.addSessionMessage(request, "wiki", "editPage.WYSIWYGText.error");
                return findForward(actionMapping, "editPage");
            }
            // Any submit other than "Save" is a redisplay: the converted text goes into
            // "_editedtext" so the editor shows the draft instead of the stored source.
            if (!("Save".equals(submittedValue))) {
                request.setAttribute("_editedtext", pageSource);
                return findForward(actionMapping, "editPage");
            } else {
                Boolean isAttachmentUpdated = false;
                WikiPageForm wikiForm = (WikiPageForm)actionForm;
                WikiService wiki = ServiceUtil.getWikiService();
                List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> attachments = wikiForm.getFormFiles();
                if (attachments != null && !attachments.isEmpty()) {
                    // An oversized upload aborts the whole save, text changes included, and
                    // forwards to the view page with the size error.
                    if (checkErrors(request, wikiForm, wikiPage.key())){
                        return findForward(actionMapping, "viewPage");
                    }
                    StoredFileDO[] storedFiles = null;
                    try {
                        // Uploads are stored first, then attached to the page in one service call.
                        storedFiles = ObjectUtil.getStoredFileList(getSessionKey(), attachments);
                        wiki.addAttachment(wikiPage.key(), storedFiles, new UserSessionKey[]{getSessionKey()});
                        isAttachmentUpdated = true;
                    } catch (PermissionDeniedException e) {
                        // Lacking permission to attach is reported as the page not existing, using
                        // the page's GUID.
                        throw new NoSuchObjectException(wikiPage.getId().getGuid());
                    } catch (InvalidFileUploadException e) {
                        // A rejected file only adds a message naming it; the text save still
                        // continues and isAttachmentUpdated stays false.
                        SessionMessages.addSessionMessage(request, "wiki",
                                "error.file.upload.restricted", e.getFileName());
                    }
                    // Re-reads the page with version argument -1 and records that version as the
                    // one to update. The text save then targets the page as it stands after the
                    // attachment call, not the version loaded at the top.
                    wikiPage = getWikiPage(request, getItemPath(), -1);
                    request.setAttribute("wikiUpdatingItemVersion", Integer.toString(wikiPage.getVersion()));
                } //if
                
                // Must be a numeric string attribute already on the request; Integer.parseInt
                // throws NumberFormatException if it is absent or not a number.
                int wikiUpdatingItemVersion = Integer.parseInt((String)request.getAttribute("wikiUpdatingItemVersion"));
                // Unboxed in the condition below, so it must be present as a Boolean.
                Boolean requireComment = (Boolean)request.getAttribute("requireComment");
                String versionComment = request.getParameter("changenote");
                // Get the data.
                RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey
                    ());
                String oldPageSource = WikiHelper.getWikiPageSource(getSessionKey(), wikiPage);
                // Empty submitted text never counts as a change, so a blank editor cannot wipe the
                // page. Example: stored "A", submitted "" gives false; submitted "B" gives true.
                boolean sourceUpdated = !StringUtil.isEmpty(pageSource) && !pageSource.equals(oldPageSource);
                    // A comment is demanded only when the text changed, the page requires one and
                    // "changenote" is empty. Example: changed text, requireComment true,
                    // changenote "" gives true.
                    boolean editPageRequiresComment = sourceUpdated && requireComment && StringUtil.isEmpty(versionComment);
                // Otherwise any draft set earlier is dropped, so a later editor view does not show
                // it.
                if (!editPageRequiresComment){
                    request.removeAttribute("_editedtext");
                }
                try {
                    // A changed page without the required comment is sent back to the editor.
                    if (editPageRequiresComment) {
                        SessionMessages.addSessionMessage(request, "wiki", "editPage.requireComment.error");
                        // The draft is kept and nothing is saved; control falls past the try block
                        // to the "editPage" forward at the end.
                        request.setAttribute("updateWikiPage", false);
                        request.setAttribute("_editedtext", pageSource);
                    // Found changes
                    } else if (sourceUpdated) { 
                        request.setAttribute("updateWikiPage", true);
                        // Store the new text file.
                        GuidKey fileKey = fileStorage.storeTextFile(pageSource, "utf-8");
                        long fileSize = fileStorage.getFileSize(fileKey);
                        wikiPage.setFileKey(fileKey);
                        wikiPage.setFileSize(fileSize);
                        wikiPage.setVersionComment(versionComment);
                        // VersionMismatchException from the service call is not caught here and
                        // leaves through the method's throws clause.
                        wikiPage.setVersion(wikiUpdatingItemVersion);
                        // Set the new file against the existing wiki.
                        wiki.setWikiPageData(wikiPage, null, new UserSessionKey[]{getSessionKey()});
                        // Content saved. Indicate success.
                        SessionMessages.addSessionMessage(request, "wiki", "editPage.success");
                        // Save the text through the wiki engine as well.
                        WikiEngine wikiEngine = WikiEngine.getInstance(getServlet().getServletConfig());
                        // The engine save runs after the service save. Its WikiException is only
                        // logged, because the content is already stored and the user still goes to
                        // the view page.
                        WikiContext wikiContext = wikiEngine.createContext(request, WikiContext.EDIT);
                        try {
                            wikiEngine.saveText(wikiContext, pageSource);
                        } catch (WikiException e) {
                            //everything was ok. Logging this exception and let the User see the page
                            smLogger.error(e.getMessage(), e);
                        }
                        return findForward(actionMapping, "viewPage");
                    // No Changes found
                    } else {
                    	// With no text change, the form's version comment, not the "changenote"
                    	// parameter read above, decides the outcome. If it is empty, the user goes
                    	// to the view page with an attachment-only or no-changes message. If it is
                    	// not, an error is added and control falls through to the editor.
                    	if(StringUtil.isEmpty(wikiForm.getVersionComment())){
                    		if (isAttachmentUpdated) {
	                    		SessionMessages.addSessionMessage(request, "wiki", "editPage.attachOnly");
	                    		return findForward(actionMapping, "viewPage");
	                    	} else {
	        		    		SessionMessages.addSessionMessage(request, "wiki", "editPage.noChanges");
	        		    		return findForward(actionMapping, "viewPage");
	                    	} //if
                    	}else{
                    		SessionMessages.addSessionMessage(request, "wiki", "editPage.noChanges.error");
                    	}
                    } //if
                } catch (IOException e) {
                    // Each of these four failures adds the exception message and falls through to
                    // the editor forward.
                    SessionMessages.addSessionMessage(request, "wiki", "editPage.error", new Object[]{e.getMessage()});
                } catch (FieldValueLengthException e) {
                    SessionMessages.addSessionMessage(request, "wiki", "editPage.error", new Object[]{e.getMessage()});
                } catch (InvalidUsernameException e) {
                    SessionMessages.addSessionMessage(request, "wiki", "editPage.error", new Object[]{e.getMessage()});
                } catch (PermissionDeniedException e) {
                    SessionMessages.addSessionMessage(request, "wiki", "editPage.error", new Object[]{e.getMessage()});
                }
            } //if
        } else {
            // First visit: the current version becomes the one a later save will update.
            request.setAttribute("wikiUpdatingItemVersion", Integer.toString(wikiPage.getVersion()));
        }
        // Reached on first visits, missing-comment and no-change errors, and caught exceptions.
        return actionMapping.findForward("editPage");
    }

    /**
     * Check if any errors exist on the the wiki page form; If an error exists, add it to the session.
     *
     * @param request  http request object
     * @param wikiForm The form representing the new wiki-content.
     * @param wikiPageKey The key of the edited wiki page.
     * @return boolean value
     */
    public boolean checkErrors(HttpServletRequest request, WikiPageForm wikiForm, WikiPageKey wikiPageKey) {

        boolean isError = false;
        wikiForm.getFormFiles();
        // The result rests only on RequestProcessor's max-size flag for this request; when set,
        // the size error message is added and true is returned.
        if (RequestProcessor.isFileMaxSizeExceeded(request)) {
            SessionMessages.addSessionMessage(request, "wiki", "editPage.max_file_size.error");
            isError = true;
        }
        return isError;
    }
}

/*
 * Handles the form for creating a wiki page, from first display through preview to save. It
 * rejects names over 128 characters, builds the new page's path from the URL-encoded name, and
 * puts the parent page and "HomePage" on the request for the view. It stops early if the JSPWiki
 * engine already has the page or if the preview parameter does not match the submitted button. On
 * "Save", once any required change comment is present, the text is first stored in file storage,
 * and its stream id and size are passed to the wiki service to create the page. The same text is
 * then saved into the JSPWiki engine. In every other case the preview or create form is shown
 * again.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiException;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.JDOMException;

/**
 * Action for creating a new wiki page.
 *
 * 
 */
public class CreateWikiPageAction extends WikiAction {

    /**
     * Returns "viewPage" after a successful create or an early rejection, "error" for an overlong
     * name, and otherwise "previewPage" or "createPage".
     */
    @Override
    protected ActionForward protectedExecuteWikiAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response, ItemPath path)
            throws NoSuchObjectException {

        String pageName = request.getParameter("pageName");

        // check to see if the length of the pageName passed in from the parent page is too long
        if (pageName.length() > 128) {
            String errorMsg = MessageUtil.renderString(request, WikiApplication.getName(),
                    "createPage.error.page_name_exceed_length");
            request.setAttribute("custom500ErrorMessage", errorMsg);
            return mapping.findForward("error");
        }

        request.setAttribute("pageName", pageName);
        String parentPageName = request.getParameter("referrerPageName");

        // path is the path of the new page.
        // It is relative to the folder path and
        // the name is URL encoded.
        try {
            // The replaced path is used only for the view forwards; URLEncoder uses form encoding,
            // so "My Page" becomes "My+Page", and since UTF-8 is always supported the catch only
            // wraps the exception.
            path = new ItemPath(getFolderPath(), URLEncoder.encode(pageName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SfSystemException(e);
        }

        // Retrieve parent page
        WikiPageDO parentPage = WikiHelper.getWikiPage(getSessionKey(), this.getProjectPath(),
                parentPageName);
        request.setAttribute("parentPageName", parentPageName);
        request.setAttribute("parentPage", parentPage);

        WikiPageDO homePage = WikiHelper.getWikiPage(getSessionKey(), getProjectPath(),
                "HomePage");
        request.setAttribute("homePage", homePage);

        // Check if a change comment should be required
        populateRequireComment(request);
        // The referrer name is set on the JSPWiki context holder before the engine is obtained and
        // used below.
        GalroToWikiContext.setReferrerPageName(parentPageName);

        // Check if there is any change to the Editor mode
        adjustEditorPreference(request);

        WikiEngine wikiEngine = WikiEngine.getInstance(getServlet().getServletConfig());
        // The EDIT context created here is the one the engine's saveText uses after a successful
        // create.
        WikiContext wikiContext = wikiEngine.createContext(request, WikiContext.EDIT);

        // Existence is checked in JSPWiki with the raw, unencoded name; an existing page sends the
        // user to it with an error message.
        if (wikiEngine.pageExists(pageName)) {
            SessionMessages.addSessionMessage(request, "createPage.error.pageAlreadyExists");
            return this.findForward(mapping, path, "viewPage");
        }

        // The submitted button value decides the branch below: "Save" creates the page, "Preview"
        // shows the preview, and anything else redisplays the form.
        String submittedValue = getSubmittedValue();

        // security check on preview
        String previewQueryString = request.getParameter("preview");
        // When a "preview" parameter is sent it must equal the submitted button value; for example
        // "Preview" sent with "Save" is rejected and nothing is stored.
        if (!StringUtil.isEmpty(previewQueryString) && !previewQueryString.equals(submittedValue)) {
            SessionMessages.addSessionMessage(request, "createPage.error");
            return this.findForward(mapping, path, "viewPage");
        }

        String pageSource = null;
        try {
            // If reading the editor text fails, pageSource stays null, so the save branch is
            // skipped and the form is shown again with the error message.
            pageSource = getEditedText(request);
            request.setAttribute("_editedtext", pageSource);
        } catch (JDOMException e) {
            SessionMessages.addSessionMessage(request, "wiki", "editPage.WYSIWYGText.error");
        } catch (IOException e) {
            SessionMessages.addSessionMessage(request, "wiki", "editPage.WYSIWYGText.error");
        }

        if (this.isSubmitted() && "Save".equals(submittedValue) && pageSource != null) {
            // Check whether a change comment is required and present
            Boolean requireComment = (Boolean) request.getAttribute("requireComment");
            String changeComment = request.getParameter("changenote");
            // Saving is allowed when no comment is required or a non-empty one is given; for
            // example, a required comment with "changenote" empty sets "updateWikiPage" to false
            // and adds an error.
            if (!requireComment || (requireComment && !StringUtil.isEmpty(changeComment))) {
                request.setAttribute("updateWikiPage", true);
            } else {
                request.setAttribute("updateWikiPage", false);
                SessionMessages.addSessionMessage(request, "wiki", "editPage.requireComment.error");
            }

            // The same condition again, so creation goes ahead exactly when "updateWikiPage" was
            // set to true.
            if (!requireComment || (requireComment && !StringUtil.isEmpty(changeComment))) {

                RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(this
                        .getSessionKey());
                try {
                    // The text has to be stored first because the page is created from the
                    // returned content stream id and its size read back from storage.
                    GuidKey contentStreamId = fileStorage.storeTextFile(pageSource, "utf-8");
                    long textSize = fileStorage.getFileSize(contentStreamId);

                    String decodedPageName = pageName;

                    // The name as received is passed twice, along with the change comment, stream
                    // id and size.
                    ServiceUtil.getWikiService().createWikiPage(this.getProjectKey(), decodedPageName,
                            decodedPageName, changeComment, contentStreamId, textSize, null,
                            new UserSessionKey[] { getSessionKey() });
                    SessionMessages.addSessionMessage(request, "createPage.success");
                    // Need to update JSPWiki, too:
                    try {
                        // The JSPWiki save comes after the service page exists; a WikiException
                        // here only adds a message, and the user is still sent to the new page.
                        wikiEngine.saveText(wikiContext, pageSource);
                    } catch (WikiException e) {
                        SessionMessages.addSessionMessage(request, "createPage.error", new Object[] { e
                                .getMessage() });
                    }
                    return this.findForward(mapping, path, "viewPage");
                } catch (IOException e) {
                    // On these failures the message is added and control falls through to
                    // redisplay the form, so the entered text is kept.
                    SessionMessages.addSessionMessage(request, "createPage.error", new Object[] { e
                            .getMessage() });
                } catch (ObjectAlreadyExistsException e) {
                    SessionMessages.addSessionMessage(request, "createPage.error.pageAlreadyExists");
                } catch (PermissionDeniedException e) {
                    SessionMessages.addSessionMessage(request, "createPage.error", new Object[] { e
                            .getMessage() });
                }
            }
        }

        // Also reached after a rejected or failed save, so the user stays on the create form with
        // the messages.
        if ("Preview".equals(submittedValue)) {
            return mapping.findForward("previewPage");
        } else {
            return mapping.findForward("createPage");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isTrackableAction() {
        return false;
    }
}

/*
 * Handles an upload of several files. On submit it stores the uploaded files, keeps their
 * StoredFileDO records in the ATTACHMENTS cache group and returns the cache key as JSON. A first
 * upload creates a cache entry; later uploads send that key back through the form's attachmentsId
 * and extend the same entry.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Uploads multiple attachments to the cache and returns the cache key as JSON.
 */
public class UploadMultipleAttachmentsAction extends AbstractAction {


    /**
     * @see AbstractAction#protectedExecute
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws Exception {

        String attachmentsCacheId = null;
        ActionErrors errors = new ActionErrors();

        StoredFileDO[] storedFiles = null;
        List<StoredFileDO> attachmentsData = new ArrayList<StoredFileDO>();
        // Without a submit nothing is stored and the JSON still reports success, with a null
        // attachmentsKey.
        if (isSubmitted()) {
            UploadMultipleAttachmentsForm form = (UploadMultipleAttachmentsForm) actionForm;

            try {
                List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> attachments = form.getFormFiles();
                storedFiles = ObjectUtil.getStoredFileList(getSessionKey(), attachments);
                attachmentsCacheId = form.getAttachmentsId();

                for (StoredFileDO storedFileDO : storedFiles) {
                    attachmentsData.add(storedFileDO);
                }

                // With no key yet, a new cache entry is created and its generated key is returned.
                // With a key, the new files come first and the cached ones are appended, then the
                // merged list is stored under the same key. For example, cached [a, b] plus upload
                // [c] becomes [c, a, b].
                if (StringUtil.isEmpty(attachmentsCacheId)) {
                    attachmentsCacheId = CacheManager.storeObject(CacheGroup.ATTACHMENTS, request, attachmentsData);
                }
                else {
                    attachmentsData.addAll((ArrayList<StoredFileDO>) CacheManager.getObject(
                            CacheGroup.ATTACHMENTS, request, attachmentsCacheId));
                    CacheManager.storeObject(CacheGroup.ATTACHMENTS, request, attachmentsCacheId, attachmentsData);
                }

            } catch (Exception e) {
                // Only an InvalidFileUploadException is reported back to the page as an error. Any
                // other failure is rethrown wrapped in SfSystemException.
                if (!(e instanceof InvalidFileUploadException)) {
                    throw new SfSystemException(e);
                }

                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("attachmentPage.file.error"));
            }
        }

        JSONObject json;
        // Success yields a render object carrying attachmentsKey. The error case sends the
        // localized attachmentPage.file.error text instead, and both are serialized into the json
        // request attribute.
        if (errors.isEmpty()) {
            json = JSONRenderer.createJSONObject("render");
            json.put("attachmentsKey", attachmentsCacheId);
        } else {
            json = JSONRenderer.renderErrorMessage(MessageUtil.renderString(request, "tracker", "attachmentPage.file.error"));
        }
        request.setAttribute("json", json.toJSONString());

        return findForward(actionMapping, "json");

    }
}

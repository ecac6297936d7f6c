/*
 * Handles the separator popup form for a document folder's layout: an unsubmitted request gets the
 * input page, while a submission either creates a new separator entry through the folder layout
 * service or relabels an existing one. The submitted button value and whether the form carries a
 * layout id decide which of the two runs. Both paths end in successForward, which queues a session
 * message keyed by action and separator type and forwards to "success".
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SeparatorPopupAction extends AbstractAction {
    /**
     * These constants are property names read from the DynaActionForm, so they have to match the
     * properties the form bean declares.
     */
    public static final String FORM_SEPARATOR_LABEL = "separatorLabel";

    public static final String FORM_SEPARATOR_TYPE = "separatorType";

    public static final String FORM_FOLDER_KEY = "folderKey";

    public static final String FORM_LAYOUT_SIZE = "layoutSize";

    public static final String FORM_LAYOUT_ID = "layoutId";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
        throws NoSuchObjectException {
        UserSessionKey sessionKey = getSessionKey();
        DynaActionForm form = (DynaActionForm) actionForm;
        if (!isSubmitted()) {
            return findInputForward(actionMapping);
        }
        String folderLayoutId = (String) form.get(FORM_LAYOUT_ID);
        // Create is chosen whenever the button value is "create", even if a layout id was
        // submitted; otherwise an empty layout id also means create.
        if ("create".equals(getSubmittedValue()) || StringUtil.isEmpty(folderLayoutId)) {
            try {
                String separatorType = (String) form.get(FORM_SEPARATOR_TYPE);
                String separatorLabel = (String) form.get(FORM_SEPARATOR_LABEL);
                String folderKey = (String) form.get(FORM_FOLDER_KEY);
                // Unboxing the Integer throws if the property is null; the catch below wraps that,
                // like any other failure in this block, in SfSystemException.
                int layoutSize = (Integer) form.get(FORM_LAYOUT_SIZE);
                return addSeparator(actionMapping, httpServletRequest, sessionKey,
                    new DocumentFolderKey(folderKey), separatorType, separatorLabel, layoutSize);
            }
            catch (Exception e) {
                throw new SfSystemException(e);
            }
        }
        else if ("edit".equals(getSubmittedValue()) || !StringUtil.isEmpty(folderLayoutId)) {
            String separatorLabel = (String) form.get(FORM_SEPARATOR_LABEL);
            String separatorType = (String) form.get(FORM_SEPARATOR_TYPE);
            ServiceUtil.getFolderLayoutService().changeFolderLayoutLabel(
                new FolderLayoutKey(folderLayoutId), separatorLabel,
                new UserSessionKey[] { getSessionKey() });
            return successForward(actionMapping, httpServletRequest, separatorType, "edit");
        }
        return null;
    }

    private ActionForward addSeparator(ActionMapping actionMapping,
                                       HttpServletRequest httpServletRequest,
                                       UserSessionKey sessionKey, DocumentFolderKey dfKey,
                                       String separatorType, String separatorLabel,
                                       int layoutSize) throws Exception {
        // The position argument is one past the submitted layout size, so a form reporting
        // layoutSize 4 sends 5; type and label go through unchanged from the form.
        ServiceUtil.getFolderLayoutService().createFolderLayout(dfKey, null, separatorType,
            separatorLabel, layoutSize + 1, "separator", new UserSessionKey[] { sessionKey });
        return successForward(actionMapping, httpServletRequest, separatorType, "create");
    }

    private ActionForward successForward(ActionMapping actionMapping,
                                         HttpServletRequest httpServletRequest,
                                         String separatorType, String actionType) {
        // The key is built from both arguments; for example actionType "edit" and separatorType
        // "page" give "admin.document.edit.page.separator.success".
        SessionMessages.addSessionMessage(httpServletRequest, "admin.document." +
            actionType + "." + separatorType +".separator.success");
        String[] messageKey = SessionMessages.getMessageKeys(httpServletRequest);
        // Only the first of the request's session message keys is copied to the "messageKey"
        // attribute for the success view.
        httpServletRequest.setAttribute("messageKey", messageKey[0]);
        return actionMapping.findForward("success");
    }
}

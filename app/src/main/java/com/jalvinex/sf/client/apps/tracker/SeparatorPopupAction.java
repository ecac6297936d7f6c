/*
 * Adds or relabels a separator in a tracker's layout from a popup form. A submission whose button
 * is create, or whose layout id is empty, creates a separator one past the current layout size;
 * otherwise the existing layout entry's label is changed. Both paths add a success session message
 * keyed by action and separator type and expose its key to the page before forwarding to success.
 * Without a submission the input page is shown.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SeparatorPopupAction extends AbstractAction
{
    public static final String FORM_SEPARATOR_LABEL = "separatorLabel";

    public static final String FORM_SEPARATOR_TYPE = "separatorType";

    public static final String FORM_TRACKER_KEY = "trackerKey";

    public static final String FORM_LAYOUT_SIZE = "layoutSize";

    public static final String FORM_LAYOUT_ID = "layoutId";

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws NoSuchObjectException
    {
        UserSessionKey sessionKey = getSessionKey();

        DynaActionForm dyForm = (DynaActionForm) form;

        if (isSubmitted())
        {
            // An empty layout id means there is no existing separator, which forces the create
            // path even for an edit button.
            String folderLayoutId = (String) dyForm.get(FORM_LAYOUT_ID);
            // Adding a separator
            if ("create".equals(getSubmittedValue()) || StringUtil.isEmpty(folderLayoutId))
            {
                try
                {
                    String separatorType = (String) dyForm.get(FORM_SEPARATOR_TYPE);
                    String separatorLabel = (String) dyForm.get(FORM_SEPARATOR_LABEL);
                    String trackerKey = (String) dyForm.get(FORM_TRACKER_KEY);
                    // layoutSize must be present in the form, since it is unboxed here.
                    int layoutSize = ((Integer) dyForm.get(FORM_LAYOUT_SIZE)).intValue();
                    return addSeparator(mapping, request, sessionKey, new TrackerKey(trackerKey), separatorType,
                        separatorLabel, layoutSize);
                }
                catch (Exception e)
                {
                    // Any failure while creating, including a bad tracker key, is rethrown as a
                    // system exception.
                    throw new SfSystemException(e);
                }

            }
            // updating the label of a separator
            else if ("edit".equals(getSubmittedValue()) || !StringUtil.isEmpty(folderLayoutId))
            {
                // Reached whenever the layout id is non-empty and the button is not create; only
                // the label changes, and the type is used just to pick the message.
                String separatorLabel = (String) dyForm.get(FORM_SEPARATOR_LABEL);
                String separatorType = (String) dyForm.get(FORM_SEPARATOR_TYPE);
                ServiceUtil.getFolderLayoutService().changeFolderLayoutLabel(new FolderLayoutKey(folderLayoutId),
                    separatorLabel, new UserSessionKey[]
                    { getSessionKey() });
                return successForward(mapping, request, separatorType, "edit");
            }

        }
        // Shown when the popup is opened rather than submitted.
        return findInputForward(mapping);
    }

    private ActionForward addSeparator(ActionMapping mapping, HttpServletRequest httpServletRequest,
        UserSessionKey userSessionKey, TrackerKey trackerKey, String separatorType, String separatorLabel,
        int layoutSize) throws Exception
    {
        // The new separator is placed one past the current size, e.g. a layout of size 4 puts it
        // at position 5.
        ServiceUtil.getFolderLayoutService().createFolderLayout(trackerKey, null, separatorType, separatorLabel,
            layoutSize + 1, "separator", new UserSessionKey[]
            { userSessionKey });
        return successForward(mapping, httpServletRequest, separatorType, "create");
    }

    private ActionForward successForward(ActionMapping mapping, HttpServletRequest httpServletRequest,
        String separatorType, String actionType)
    {
        // The key has the form admin.tracker.<action>.<type>.separator.success, with action being
        // create or edit.
        SessionMessages.addSessionMessage(httpServletRequest, "admin.tracker." + actionType + "." + separatorType
            + ".separator.success");
        String[] keys = SessionMessages.getMessageKeys(httpServletRequest);
        // The first stored message key is exposed as messageKey for the popup's result page.
        httpServletRequest.setAttribute("messageKey", keys[0]);
        return mapping.findForward("success");
    }

}

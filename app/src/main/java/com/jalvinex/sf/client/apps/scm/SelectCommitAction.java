/*
 * Turns the first selected item id into a CommitKey, asks the core service for its ItemPath, and
 * forwards to viewCommit relative to that path; otherwise it forwards to viewRepository.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays the first selected commit if the form was submitted and an item is selected.
 * Otherwise, it forwards to the repository view.
 */
public class SelectCommitAction extends AbstractAction
{

    // SelectCommitAction: AbstractAction overrides ------------------------------------------------

    public ActionForward protectedExecute(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        UserSessionKey sessionKey = getSessionKey();
        if (isSubmitted()) {
            String[] items = ListSelectUtil.getSelectedItems(request);
            // Only the first selection is used, and an empty selection falls through to the
            // repository view.
            if (items.length > 0) {
                try {
                    ItemPath itemPath = getCoreService().getItemPath(
                            new CommitKey(items[0]), new UserSessionKey[]{sessionKey});
                    return findForward(mapping, itemPath, "viewCommit", null);
                } catch (NoSuchObjectException e) {
                    // A commit that no longer exists is rethrown wrapped in the unchecked
                    // SfSystemException rather than shown as a message.
                    throw new SfSystemException(e);
                }
            }
        }
        // Reached when the form was not submitted or nothing was selected.
        return findForward(mapping, "viewRepository");
    }

}

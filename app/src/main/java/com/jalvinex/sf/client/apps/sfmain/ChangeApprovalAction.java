/*
 * Base Struts action for approving or rejecting a change transaction. On a submission it builds
 * the transaction key and reads the comment from ChangeApprovalForm, then dispatches on the
 * submitted value to the subclass's reject or approve method and returns that method's forward.
 * Requests that are not submissions, and submitted values other than "reject" and "approve", fall
 * through to the "view" forward for getItemPath().
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.types.ChangeTransactionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for change approval actions
 */
public abstract class ChangeApprovalAction extends AbstractAction {

  @Override
  public ActionForward protectedExecute(ActionMapping actionMapping,
                                        ActionForm actionForm,
                                        HttpServletRequest httpServletRequest,
                                        HttpServletResponse httpServletResponse)
      throws ChangeApprovalException, NoSuchObjectException {
    if (isSubmitted()) {
      // The cast assumes the mapping binds a ChangeApprovalForm to this action.
      ChangeApprovalForm form = (ChangeApprovalForm) actionForm;
      ChangeTransactionKey trxId = new ChangeTransactionKey(form.getTransactionId());
      String approvalMode = getSubmittedValue();
      String comment = form.getComment();
      if ("reject".equals(approvalMode)) {
        return rejectChangeTransaction(httpServletRequest, actionMapping, trxId, comment);
      } else if ("approve".equals(approvalMode)) {
        return approveChangeTransaction(httpServletRequest, actionMapping, trxId, comment);
      }
    }
    // Also reached when the submitted value is neither "reject" nor "approve", so an unknown value
    // just redisplays the item.
    return findForward(actionMapping, getItemPath(), "view");
  }

  /**
   * Subclasses perform the rejection or approval for trxId with the optional comment and choose
   * the forward that protectedExecute returns.
   */
  protected abstract ActionForward rejectChangeTransaction(HttpServletRequest httpServletRequest,
                                                           ActionMapping actionMapping,
                                                           ChangeTransactionKey trxId,
                                                           String comment)
      throws ChangeApprovalException;

  protected abstract ActionForward approveChangeTransaction(HttpServletRequest httpServletRequest,
                                                            ActionMapping actionMapping,
                                                            ChangeTransactionKey trxId,
                                                            String comment)
      throws ChangeApprovalException;

}

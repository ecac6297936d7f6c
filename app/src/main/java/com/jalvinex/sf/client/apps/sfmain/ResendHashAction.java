package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Resends the activation code e-mail to a user and forwards to "resend_hash".
 * The username is taken from the "username" request parameter, or else from the
 * "username" request attribute.
 */
public class ResendHashAction extends AbstractAction {

	public ActionForward protectedExecute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)

				throws InvalidUsernameException, MessagingException{
		String username = null;
		// The request parameter wins over the attribute; the attribute is read only when no
		// parameter is present.
		if(request.getParameter("username") != null)
			username = request.getParameter("username");
		else
			username = (String) request.getAttribute("username");
		
		// A null or empty username sends no mail, but the forward to "resend_hash" happens either
		// way.
		if(username != null && username.length() > 0)
			getUserService().sendActivationCodeEmail(username, new UserSessionKey[] {getSessionKey()});
		
		return mapping.findForward("resend_hash");
	}

}

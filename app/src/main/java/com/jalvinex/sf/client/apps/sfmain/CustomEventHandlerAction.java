/*
 * Lists the site's custom event handlers and applies bulk actions to them for users with site-wide
 * system tools view permission. A submitted Add goes to the add form; Delete, Enable and Disable
 * loop over the selected handlerIds through the custom event handler service; Download streams the
 * first selected handler's file from the events data directory. Every other path, including an
 * unrecognized or absent submit value, ends by fetching the handler list and forwarding to list.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CustomEventHandlerAction extends AbstractAction { 

	public ActionForward protectedExecute(
			ActionMapping actionMapping, 
			ActionForm actionForm,
			HttpServletRequest request, 
			HttpServletResponse response)
			throws SfSystemException, RBACPermissionDeniedException {
		
		// The permission check comes before the feature check, so a user without view permission
		// gets a denial even when custom event handlers are disabled, while a permitted user gets
		// the 404 forward.
		if (!hasGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW))
		{
			throw new RBACPermissionDeniedException();
		}
                
		final UserSessionKey userSessionKey = getSessionKey();
		
		if (!isCustomEventHandlersEnabled(  )) {
			return findForward(actionMapping, "404");
		}
		
		request.setAttribute("showCustomEventHandlersLink", Boolean.TRUE);
		request.setAttribute("selectedLink", "customEventHandlers");
		request.setAttribute("sysTools", isSuperUser());
		
		// Add is handled before the service is looked up, so it needs no service call.
		if (isSubmitted() && "Add".equals(getSubmittedValue())) {
			return findForward(actionMapping, "add");
		
		} else {
			final CustomEventHandlerService customEventHandlerService = ServiceUtil.getCustomEventHandlerService();

                    	if (isSubmitted()) {
				
				if ("Delete".equals(getSubmittedValue())) {
					DynaActionForm formBean = (DynaActionForm) actionForm;
					String[] eventHandlers = (String[]) formBean.get("handlerIds");
					// Each id is processed in order and the first failure is rethrown wrapped in
					// SfSystemException, leaving handlers earlier in the array already deleted and
					// later ones untouched.
					for (String handlerId : eventHandlers) {
						try {
							customEventHandlerService.deleteCustomEventHandler(handlerId, new UserSessionKey[]{userSessionKey});
						} catch (Exception ex) {
							throw new SfSystemException(ex);
						}
					}
					
					// An empty selection makes no service calls and adds no success message, then
					// falls through to the unchanged list.
					if (eventHandlers.length != 0) {
						SessionMessages.addSessionMessage(request, "sfmain", "delete.custom.event.handler");
					}
				
				} else if ("Enable".equals(getSubmittedValue())) {
					DynaActionForm formBean = (DynaActionForm) actionForm;
					String[] eventHandlers = (String[]) formBean.get("handlerIds");
					for (String handlerId : eventHandlers) {
						try {
							customEventHandlerService.enableCustomEventHandler(handlerId, new UserSessionKey[]{userSessionKey});
						} catch (Exception ex) {
							throw new SfSystemException(ex);
						}
					}
					
					if (eventHandlers.length != 0) {
						SessionMessages.addSessionMessage(request, "sfmain", "enabled.custom.event.handler");
					}
				} else if ("Disable".equals(getSubmittedValue())) {
					DynaActionForm formBean = (DynaActionForm) actionForm;
					String[] eventHandlers = (String[]) formBean.get("handlerIds");
					for (String handlerId : eventHandlers) {
						try {
							customEventHandlerService.disableCustomEventHandler(handlerId, new UserSessionKey[]{userSessionKey});
						} catch (Exception ex) {
							throw new SfSystemException(ex);
						}
					}
					
					if (eventHandlers.length != 0) {
						SessionMessages.addSessionMessage(request, "sfmain", "disabled.custom.event.handler");
					}
				} else if ("Download".equals(getSubmittedValue()) && ((String[]) ((DynaActionForm) actionForm).get("handlerIds")).length != 0) {
					DynaActionForm formBean = (DynaActionForm) actionForm;
					String[] eventHandlers = (String[]) formBean.get("handlerIds");
					// Only the first selected handler is downloaded; any further ids are ignored.
					String handlerId = eventHandlers[0];
					try {
						
						String fileName = customEventHandlerService.getCustomEventHandlerFileName(handlerId, new UserSessionKey[]{userSessionKey});
						response.setContentType("application/octet-stream");
						response.setHeader("Content-Disposition","attachment;filename=" + fileName);
						// The file is read from the events directory under the data path, using
						// the name the service returned, which is also the name offered in the
						// Content-Disposition header.
						FileInputStream fileIn = new FileInputStream(SfPaths.dataPath("events") + "/" + fileName);
						try {
						ServletOutputStream sos = response.getOutputStream();
						byte [] outputByte = new byte[4096];
						int bytesRead;
						// Copies in 4096-byte chunks, writing only bytesRead bytes each time so a
						// short final read such as 1000 bytes does not send stale buffer contents.
						while((bytesRead = fileIn.read(outputByte, 0, 4096))!= -1)
						{
							 sos.write(outputByte, 0, bytesRead);
						}
						sos.flush();
						sos.close();
						} finally {
							fileIn.close();
						}
					} catch (Exception ex) {
						throw new SfSystemException(ex);
					}
					// A null forward tells Struts the response has already been written, so no
					// page is rendered after the file bytes.
					return null;
					
					
				} 
                        }
			
			// Every path except Add and Download reaches this point, which rebuilds the list after any change.
			// Filtering is turned off for it.
			CustomEventHandlerList handlers = customEventHandlerService.listEventHandlers(new UserSessionKey[]{userSessionKey});
			request.setAttribute("customEventHandlerList", handlers);
			DataListUtil.prepareDataList(request, "customEventHandler", "customEventHandlerList", (DataList) handlers);
			FilterManager.disableFiltering(request);
			return findForward(actionMapping, "list");
		}
		
	}
}

/*
 * Answers a request for the values of a child field as JSON, optionally narrowed by one value of
 * its parent field. It checks view permission on the tracker, loads the child field, and requires
 * it to belong to the current folder and to have a parent. It then looks up the parent value by
 * GUID and renders the child's value options together with the parent's name. Unknown objects and
 * denied permission produce a JSON error message instead, and every handled path forwards to
 * "json".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class GetChildFieldValuesJSONAction extends FieldAction {

	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);
			AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW, trackerKey);
			
			// Get required parameters 
			String childId = request.getParameter("childid");
			String parentValueId = request.getParameter("parentfv");
			
			// Get base data objects
			FieldService fieldService = ServiceUtil.getFieldService();
			// A missing childid is reported the same way as an unknown field, as "Unexpected
			// error".
			if (childId == null)
				throw new NoSuchObjectException("Unknown object");
			FieldDO childFieldDO = fieldService.getFieldData(new FieldKey(childId), new UserSessionKey[] {getSessionKey()});
			// A field from another folder is treated as missing, so the response does not tell it
			// apart from an unknown id.
			if (!childFieldDO.getFolderId().equals(getFolderKey()))
				throw new NoSuchObjectException(childFieldDO.getId().getGuid());
			FieldDO parentFieldDO = childFieldDO.getParentField();
			if (parentFieldDO == null)
				throw new NoSuchObjectException("Unknown object");
			FieldValueDO parentFV = null;
			// A parentfv that matches none of the parent's value GUIDs leaves parentFV null, the
			// same as when no parentfv is sent.
			if (parentValueId != null) {
				for (FieldValueDO fv : parentFieldDO.getFieldValues()) {
					if (parentValueId.equals(fv.getId().getGuid())) {
						parentFV = fv;
						break;
					}
				}
			}
			
			// Get list of child values filtered by parent value (if specified)
			Collection<FieldValueDO> allChildFV = TrackerFieldsUtil.getSelectedFieldValueOptions(getSessionKey(), parentFV);
			
			JSONObject json = FieldJSONRenderer.renderFieldValues(childFieldDO, allChildFV, parentFieldDO.getName());
			request.setAttribute("json", json.toJSONString());
			return findForward(actionMapping, "json");
		 } catch (NoSuchObjectException e) {
			 JSONObject json = JSONRenderer.renderErrorMessage("Unexpected error");
			 request.setAttribute("json", json);
			 return findForward(actionMapping, "json");
		 } catch (RBACPermissionDeniedException e) {
			 JSONObject json = JSONRenderer.renderErrorMessage("No permission");
			 request.setAttribute("json", json);
			 return findForward(actionMapping, "json");			 
		 }
	}

}

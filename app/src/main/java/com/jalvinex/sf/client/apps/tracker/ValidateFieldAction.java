/*
 * Validates a single field value. It loads the field named by the fieldId parameter, checks
 * tracker view permission on its folder and returns JSON telling whether the value parameter
 * matches the field's pattern, as judged by the tracker service. The JSON object goes into the
 * json request attribute for the json forward.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Action for validating field data (uses for JSON)
 */
public class ValidateFieldAction extends AbstractAction {
    /**
     * @see AbstractAction#protectedExecute
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response) {
        JSONObject json = null;

        String fieldId = request.getParameter("fieldId");
        boolean treatAsNoPerm = false;
        try {
            // Without a fieldId nothing is looked up and the json attribute is set to null.
            if (fieldId != null) {
                FieldKey fieldKey = new FieldKey(fieldId);
                FieldService fieldService = ServiceUtil.getFieldService();
                TrackerService tracker = ServiceUtil.getTrackerService();

                UserSessionKey sessionKey = getSessionKey();

                FieldDO fieldDO = fieldService.getFieldData(fieldKey, new UserSessionKey[] { sessionKey });
                AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW, fieldDO.getFolderPath());

                json = JSONRenderer.createJSONObject("render");
                json.put("fieldId", fieldId);
                // A field with no pattern is checked against an empty pattern string. The result
                // is stored under match, next to the echoed fieldId.
                String validationPattern = (fieldDO.getPattern() != null ? fieldDO.getPattern() : "");
                json.put("match", tracker.isValidText(validationPattern, request.getParameter("value"),
                        new UserSessionKey[] { sessionKey }));
            }

        } catch (RBACPermissionDeniedException e) {
            treatAsNoPerm = true;
            
        } catch (NoSuchObjectException e) {
            // if the field was invalid, we will catch this here
        	treatAsNoPerm = true;
        }
        // An unknown field and a denied permission both produce the same "no perm" error, so the
        // response does not tell them apart.
        if (treatAsNoPerm) {
            json = JSONRenderer.renderErrorMessage("no perm");
        }
        request.setAttribute("json", json);
        return actionMapping.findForward("json");
    }
}

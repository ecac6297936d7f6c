/*
 * Serves a JSON endpoint that tests a submitted value against the validation pattern of a tracker
 * field. It loads the field by id, checks view permission on the field's folder, and lets
 * TrackerService.isValidText match the value. Each failure is logged and mapped to a response
 * type.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/taskboard/getRegExFieldValidation")
public class RegExValidator extends JSONServlet<RegExValidatorRequest, RegExValidatorResponse> {
    private static final long serialVersionUID = 2377838030797023025L;
    /**
     * Shared logger for the error paths of execute.
     */
    private static final Logger smLogger = Logger.getLogger(RegExValidator.class);
    @Inject
    TrackerService trackerService;

    public RegExValidator() {
        super(RegExValidatorRequest.class);
    }

    /**
     * With a null field id nothing is looked up. The response then has no field id, a match flag
     * of false and a null type.
     */
    @Override
    public RegExValidatorResponse execute(HttpServletRequest req, HttpServletResponse resp, RegExValidatorRequest request,
            Session session) {
        RegExValidatorResponse response = new RegExValidatorResponse();
        final String fieldId = request.getFieldId();
        try {
            if (fieldId != null) {
                final FieldKey fieldKey = new FieldKey(fieldId);
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
                FieldService fieldService = ServiceUtil.getFieldService();
                FieldDO fieldDO = fieldService.getFieldData(fieldKey, sessionKey);
                // Permission is checked on the field's folder before the pattern is used. A denial
                // lands in the RBACPermissionDeniedException catch as PermissionDenied.
                AccessControl.checkPermission(req, TrackerType.CATEGORY_VIEW.VIEW, fieldDO.getFolderPath());
                // A field without a pattern is tested against "".
                String validationPattern = (fieldDO.getPattern() != null) ? fieldDO.getPattern() : "";
                boolean fieldValueMatches = trackerService.isValidText(validationPattern, request.getFieldValue(), sessionKey);
                response.setFieldId(fieldId);
                response.setFieldValueMatches(fieldValueMatches);
                if (fieldValueMatches) {
                    response.setResponseType(RegExValidatorResponseType.Success);
                } else {
                    response.setResponseType(RegExValidatorResponseType.ValidationFailed);
                }
            }
        } catch (RBACPermissionDeniedException e) {
            smLogger.error("Invalid Taskboard Preference." + e.getMessage());
            response.setResponseType(RegExValidatorResponseType.PermissionDenied);
        } catch (NoSuchObjectException e) {
            smLogger.error("No such object." + e.getMessage());
            response.setResponseType(RegExValidatorResponseType.NoSuchObject);
        } catch (SfSystemException e) {
            smLogger.error("Invalid pattern." + e.getMessage());
            response.setResponseType(RegExValidatorResponseType.InvalidPattern);
        } catch (Exception e) {
            smLogger.error("Invalid Pattern." + e.getMessage());
            response.setResponseType(RegExValidatorResponseType.InvalidPattern);
        }
        return response;
    }
}

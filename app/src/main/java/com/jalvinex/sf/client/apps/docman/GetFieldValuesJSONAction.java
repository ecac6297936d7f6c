package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * This class represents the JSON Request for Field values for manage Document Folder Fields<br>
 * 
 */
public class GetFieldValuesJSONAction extends FieldAction 
{
	
	 /**
     * Method called by framework to execute this action
     *
     * @param mapping  the struts action mapping for this action
     * @param f        the form of this web request
     * @param request  the web request
     * @param response the web response
     * @return the next forward to which control should be passed (or null, if the control has been handled completely
     */
    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm f,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    {
        try
        {
            // The request parameter wins; the request attribute is read only when no "fieldid"
            // parameter was sent.
            String fieldid = request.getParameter("fieldid");
            if ( fieldid == null )
            {
                fieldid = (String) request.getAttribute("fieldid");
            }
            FieldService  
            fieldService = ServiceUtil.getFieldService(); 
            FieldDO fieldDO = fieldService.getFieldData(new FieldKey(fieldid),
                    new UserSessionKey[]{getSessionKey()});
            // The cast requires the field to belong to a document folder. Any other folder key
            // type throws ClassCastException, which neither catch below handles.
            DocumentFolderKey dfKey = (DocumentFolderKey)fieldDO.getFolderId();
            // Editing is required by default. When fromDocumentFolderField is "true"
            // (case-insensitive, via Boolean.valueOf), admin permission on the folder is required
            // instead.
            Operation operation = DocumentType.CATEGORY_EDIT.EDIT;
            if(request.getParameter("fromDocumentFolderField") != null && Boolean.valueOf(request.getParameter("fromDocumentFolderField")) ) {
                operation = DocumentFolderType.CATEGORY_ADMIN.ADMIN;
            }
            // The permission check can only run after the field is loaded, because the folder key
            // comes from the field data.
            AccessControl.checkPermission(request,operation,dfKey);
            JSONObject json = FieldJSONRenderer.renderFieldValues(fieldDO);
            // The JSON is stored as a string for the "json" view.
            request.setAttribute("json", json.toJSONString());
            return findForward(mapping, "json");
        }
        catch (NoSuchObjectException e)
        {
           // A missing field and a denied permission get the same generic message, so the response
           // does not show which one happened.
           JSONObject json = JSONRenderer.renderErrorMessage("Unexpected error");
           request.setAttribute("json", json);
           return findForward(mapping, "json");
        }
        catch (RBACPermissionDeniedException e)
        {
             JSONObject json = JSONRenderer.renderErrorMessage("Unexpected error");
             request.setAttribute("json", json);
           return findForward(mapping, "json");
        }
    }
}

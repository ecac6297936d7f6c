/*
 * Returns, as JSON, the values a child field offers for a chosen parent value, put in the request
 * attribute "json" for the "json" forward. It checks view permission on the request's document
 * folder and loads the field named by childid. The field must sit in the current project's
 * document root folder and have a parent field. The value whose guid matches parentfv is then
 * found among the parent's values, and the options DocumentUtil returns for it are rendered.
 * Not-found and permission failures become an error message object instead of an exception.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class GetChildFieldValuesJSONAction
    extends FieldAction
{

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            DocumentFolderKey dfKey = (DocumentFolderKey) RequestUtil.getFolderKey(request);
            AccessControl.checkPermission(request, DocumentFolderType.CATEGORY_VIEW.VIEW, dfKey);
            String childId = request.getParameter("childid");
            String parentValueId = request.getParameter("parentfv");
            FieldService fieldService = ServiceUtil.getFieldService();
            // A missing childid takes the same "Unexpected error" path as an unknown field.
            if (childId == null)
            {
                throw new NoSuchObjectException("Unknown object");
            }
            FieldDO childFieldDO = fieldService.getFieldData(new FieldKey(childId),
                    new UserSessionKey[] { getSessionKey() });
            ProjectPath projectPath = RequestUtil.getProjectPath(request);
            // A field outside this project's document root folder is reported as not found, the
            // same as a missing id.
            if (!childFieldDO.getFolderId().equals(getDocumentRootFolderKey(projectPath.toString())))
            {
                throw new NoSuchObjectException(childFieldDO.getId().getGuid());
            }
            FieldDO parentFieldDO = childFieldDO.getParentField();
            if (parentFieldDO == null)
            {
                throw new NoSuchObjectException("Unknown object");
            }
            FieldValueDO parentFV = null;
            // An absent or unmatched parentfv leaves parentFV null, and that null is passed on to
            // DocumentUtil as is.
            if (parentValueId != null)
            {
                for (FieldValueDO fv : parentFieldDO.getFieldValues())
                {
                    if (parentValueId.equals(fv.getId().getGuid()))
                    {
                        parentFV = fv;
                        break;
                    }
                }
            }
            Collection<FieldValueDO> allChildFV = DocumentUtil.getSelectedFieldValueOptions(getSessionKey(), parentFV);
            // The parent's name reaches the client as fieldParentName.
            JSONObject json = FieldJSONRenderer.renderFieldValues(childFieldDO, allChildFV, parentFieldDO.getName());
            request.setAttribute("json", json.toJSONString());
            return findForward(actionMapping, "json");
        }
        catch (NoSuchObjectException e)
        {
            // Every not-found case shares this one generic message.
            JSONObject json = JSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }
        catch (RBACPermissionDeniedException e)
        {
            JSONObject json = JSONRenderer.renderErrorMessage("No permission");
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }

    }

}

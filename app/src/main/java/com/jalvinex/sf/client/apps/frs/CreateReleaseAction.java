/*
 * Prepares the choices for the create release form on every request and creates a release on
 * submit. The maturity field of the project's file release application folder supplies the
 * dropdown values. Each value after the first is translated for the user's locale, and two fixed
 * statuses get localized labels. On submit the title becomes a folder name that is made unique in
 * the current folder. The release is created with the chosen status and maturity, and the new
 * release id is stored as the session result.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Create release action.
 * 
 *
 */
public class CreateReleaseAction extends AbstractAction {
	
	/**
	 * Execute protected functionality.
	 * 
	 * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse httpServletResponse)
    throws NoSuchObjectException,
        PermissionDeniedException {

    	FieldService fieldService = ServiceUtil.getFieldService();
    	FrsService frs = ServiceUtil.getFrsService();
		ProjectPath projectPath = RequestUtil.getProjectPath(request);
		UserSessionKey sessionKey = getSessionKey();
        ActionErrors errors = new ActionErrors();

        // The maturity field is defined on the application folder, so its key is looked up from
        // the project path.
        FolderKey folderKey = getCoreService().getFolderKey(FrsApplication.getApplicationFolder(projectPath),
		        new UserSessionKey[] { sessionKey });
		
		FieldUtil.FieldValueDisplay[] fieldValues = null;
		try {
			// The field's values come back with the required flag and locale applied, as display
			// pairs.
			FieldDO field = fieldService.getFieldData(folderKey, "maturity",
					new UserSessionKey[] { sessionKey });
			fieldValues = FieldUtil.getFieldValueDisplayStrings(field.getFieldValues(),
					field.getIsRequired(), this.getLocale(request));
		}
		catch (NoSuchObjectException e) {
			// field must exist for this component
			throw new SfSystemException(e);
		}
		// intl the fieldValues values
		
		final FieldUtil.FieldValueDisplay [] fieldValuesNames = new FieldUtil.FieldValueDisplay[fieldValues.length];
	    // This locale, not the one used above, is used to translate the values.
	    final Locale userLocale = RequestUtil.getUserLocale(request);
	    
	    //the first element in the fieldValues array is the empty string,
	    //which does not need to be handled.	    
	    int i = 1;
	    // The first entry is copied unchanged; an empty array from the service would throw here.
	    fieldValuesNames[0] = new FieldUtil.FieldValueDisplay(fieldValues[0].getValue(), fieldValues[0].getDisplay()); 
	    String i18nValue = null;
	    // For example, with three values, indexes 1 and 2 get translated labels while index 0
	    // keeps its original display text.
	    for (; i < fieldValues.length; i++){
	    	i18nValue = FieldUtil.getI18NFieldValue(
	    			fieldValues[i].getValue(),
	    			FrsApplication.getName(),
	    			userLocale);
	    	// Each entry keeps its raw value as the submitted value and shows the translated
	    	// label.
	    	fieldValuesNames[i] = new FieldUtil.FieldValueDisplay(fieldValues[i].getValue(), i18nValue);
	    }
	    
	    request.setAttribute("maturityFieldValues", fieldValuesNames);
	    
	    // The two lists are parallel: index 0 holds active and its label, and index 1 holds
	    // pending and its label.
	    List statusList = new ArrayList();
	    List statusNames = new ArrayList();
	    statusList.add("active");
	    statusList.add("pending");
	    statusNames.add(MessageUtil.renderString(request,FrsApplication.getName(),"Release.status.active"));
	    statusNames.add(MessageUtil.renderString(request,FrsApplication.getName(),"Release.status.pending"));
	    request.setAttribute("statusList", statusList);
	    request.setAttribute("statusNames", statusNames);
        
        // The lists above are built before this check, so both the first display and the submit
        // have them.
        if (isSubmitted()) {
            CreateReleaseForm createForm = (CreateReleaseForm) actionForm;
            
			ReleaseDO releaseData = null;
			try {
				// A null result skips the uniqueness step and passes null to createRelease.
				String folderName = SfNameHandler.convertToValidSfName(createForm
						.getTitle());
				if (folderName != null) {
					// Uniqueness is checked against the current folder's key, not the application
					// folder key used for the maturity lookup.
					folderName = getCoreService().makeUniqueFolderName(
							getFolderKey(),
					        folderName,
					        new UserSessionKey[] { getSessionKey() });
				}
				// Status and maturity come straight from the form, as chosen from the lists built
				// above.
				releaseData = frs.createRelease(
				    getFolderPath(),
					folderName,
					createForm.getTitle(),
					createForm.getDescription(),
					createForm.getStatus(),
					createForm.getMaturity(),
					new UserSessionKey[] { sessionKey });
			}
			catch (ObjectAlreadyExistsException e) {
			    // Each checked failure from naming or creation is wrapped as a system exception
			    // instead of returning to the form.
			    throw new SfSystemException(e);
            }
			catch (InvalidNameException e) {
			    throw new SfSystemException(e);
            }
			catch (InvalidFieldValueException e) {
			    throw new SfSystemException(e);
			}

            // save any action errors
            if (!errors.isEmpty()) {
                // Any collected errors return the user to the input page before the success
                // messages are added.
                saveErrors(request, errors);

                return findInputForward(actionMapping);
            }

			SessionMessages.addSessionMessage(
				request,
				"list_release.message.create.success");
			// The new release's id is put in the session so the next page can refer to it.
			SessionMessages.addSessionResult(request,
				releaseData.getId());

            return findForward(actionMapping, "success");
        }
        else {
            // Forwards to the create page when the form was not submitted.
            return findForward(actionMapping, "createRelease");
        }
    }
}

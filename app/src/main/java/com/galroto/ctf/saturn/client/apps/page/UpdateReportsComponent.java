/*
 * Overwrites the values of a page component's existing settings with values the client sends, then
 * saves the component. execute checks the edit-component permission for the project path and
 * returns PermissionDenied early if it fails. Otherwise it loads the component by id under the
 * caller's session and replaces each existing setting's value with the request's value for the
 * same key. It then writes the whole component back in a second call. The set of setting keys
 * never changes: extra request keys are ignored, and keys left out of the request end up null.
 */
package com.galroto.ctf.saturn.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.page.EditPageComponentPermission;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This class updates the settings for a reports component.
 */
 @Dependent
 public class UpdateReportsComponent implements Command<UpdateReportsComponentRequest, ReportsComponentResponse>
 {
 	@Inject
 	private EditPageComponentPermission mEditPageComponentPermission;
 	@Inject
 	private PageService mPages;

 	@Override
 	public Class<UpdateReportsComponentRequest> getInputClass()
 	{
 		return UpdateReportsComponentRequest.class;
 	}

 	@Override
 	public ReportsComponentResponse execute(UserSessionKey pSessionKey, UserDO pCurrentUserData,
 	  UpdateReportsComponentRequest pInput, Session pSession)
 	{
 		boolean blnHasPermission = mEditPageComponentPermission.get(pSessionKey, pCurrentUserData, pInput.getProjectPath());
 		ReportsComponentResponse response = new ReportsComponentResponse();
 		if (!blnHasPermission)
 		{
 			// Place permission error messages in the response object
 			response.setReportsComponentResponseType(ReportsComponentResponseType.PermissionDenied);
 			return response;
 		}
 		PageComponentKey compKey;
 		PageComponentDO pageCompDO;
 		List settings;
                // Only the component id locates the component; the request's page id is not read
                // here.
                compKey = new PageComponentKey(pInput.getComponentId());
                Map<String, String> selectedReports;
                // This map must be non-null whenever the component has any settings, or the lookup
                // in the loop throws NullPointerException.
                selectedReports = pInput.getSettings();
                try
                {
                    pageCompDO = mPages.getPageComponentData(compKey, new UserSessionKey[] {pSessionKey});
                    settings = pageCompDO.getSettings();
                    // For example, stored keys report1 and report2 with request {report1: "A",
                    // report3: "C"} give report1 = "A" and report2 = null, and report3 is dropped.
                    for (Object setting : settings)
                    {
                        PageComponentSettingDO settingDO = (PageComponentSettingDO) setting;
                        settingDO.setSettingValue(selectedReports.get(settingDO.getSettingKey()));
                    }
                    // Every value is changed on the loaded object before this single save, so
                    // nothing is written if loading fails.
                    mPages.setPageComponentData(pageCompDO, new UserSessionKey[] {pSessionKey});
                    response.setReportsComponentResponseType(ReportsComponentResponseType.ReportsComponentSaved);
                }
                catch (NoSuchObjectException e) {
                    // All three checked exceptions set the same Error type, so the client cannot
                    // tell which step failed; any other exception leaves execute.
                    response.setReportsComponentResponseType(ReportsComponentResponseType.Error);
                } catch (VersionMismatchException e) {
                    response.setReportsComponentResponseType(ReportsComponentResponseType.Error);
                } catch (FieldValueLengthException e) {
                    response.setReportsComponentResponseType(ReportsComponentResponseType.Error);
                }
 		return response;
 	}
 }

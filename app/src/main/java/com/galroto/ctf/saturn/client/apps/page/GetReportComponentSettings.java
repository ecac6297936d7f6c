/*
 * Reads the stored settings of one page component and returns them to the client as a map of
 * setting key to value. execute first checks the edit-component permission for the request's
 * project path and returns PermissionDenied early if it fails. Otherwise it loads the component by
 * its component id under the caller's session and copies each setting into a sorted map. It then
 * marks the response Success. If the component does not exist, the response is Error and its
 * settings map stays null.
 */
package com.galroto.ctf.saturn.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.page.EditPageComponentPermission;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/** This class gets the settings for a page component and returns them back
* to the client in a Map.
*/
 @Dependent
 public class GetReportComponentSettings implements Command<GetReportComponentSettingsRequest, GetReportComponentSettingsResponse>
 {
 	@Inject
 	private EditPageComponentPermission mEditPageComponentPermission;
 	@Inject
 	private PageService mPages;

 	@Override
 	public Class<GetReportComponentSettingsRequest> getInputClass()
 	{
 		return GetReportComponentSettingsRequest.class;
 	}

 	@Override
 	public GetReportComponentSettingsResponse execute(UserSessionKey pSessionKey, UserDO pCurrentUserData,
 	  GetReportComponentSettingsRequest pInput, Session pSession)
 	{
 		boolean blnHasPermission = mEditPageComponentPermission.get(pSessionKey, pCurrentUserData, pInput.getProjectPath());
 		GetReportComponentSettingsResponse response = new GetReportComponentSettingsResponse();
 		// On refusal the response carries only the PermissionDenied type; getSettings on it
 		// returns null.
 		if (!blnHasPermission)
 		{
 			// Place permission error messages in the response object
 			response.setReportsComponentResponseType(ReportsComponentResponseType.PermissionDenied);
 			return response;
 		}
 		PageComponentKey compKey;
 		PageComponentDO pageCompDO;
 		// A TreeMap returns keys in natural String order, so settings stored as "report2" then
 		// "report1" come back as report1, report2. A repeated key keeps the last value copied.
 		TreeMap<String, String> reportSettings;
 		List settings;
 		compKey = new PageComponentKey(pInput.getComponentId());
 		reportSettings = new TreeMap<String, String>();
 		try
 		{
 			pageCompDO = mPages.getPageComponentData(compKey, new UserSessionKey[] {pSessionKey});
 			settings = pageCompDO.getSettings();
 			// The list is raw, so each element is cast below; an element of any other type throws
 			// ClassCastException out of execute.
 			for (Object setting : settings)
 			{
 				PageComponentSettingDO setting_do = (PageComponentSettingDO) setting;
 				// TreeMap rejects a null key with NullPointerException. Null values are stored as
 				// they are.
 				reportSettings.put(setting_do.getSettingKey(), setting_do.getSettingValue());
 			}

			// The map is attached only after every setting has been copied, so a failure part way
			// leaves no partial map on the response.
			response.setSettings(reportSettings);
                        response.setReportsComponentResponseType(ReportsComponentResponseType.Success);
                }
                catch (NoSuchObjectException e) {
                    response.setReportsComponentResponseType(ReportsComponentResponseType.Error);
                }

 		return response;
 	}

 	// Not called in this class
 	private Map<String, String> populateReportSettings(Map<String, PageComponentSettingDO> pSettings)
 	{
 		Map<String, String> reportSettings = new HashMap<String, String>();
 		PageComponentSettingDO report1, report2, report3;
 		report1 = pSettings.get("report1");
 		report2 = pSettings.get("report2");
 		report3 = pSettings.get("report3");

 		reportSettings.put("report1", report1 != null ? report1.getSettingValue() : "");
 		reportSettings.put("report2", report2 != null ? report2.getSettingValue() : "");
 		reportSettings.put("report3", report3 != null ? report3.getSettingValue() : "");

 		return reportSettings;
 	}
 }

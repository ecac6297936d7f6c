/*
 * Builds the selectable maturity values for a project. It finds the project's application folder,
 * reads the field named "maturity" defined there, and turns the field's values into label and
 * value pairs in the user's locale. The response carries only that list, with no status, and a
 * missing field is rethrown as SfSystemException.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetMaturityList implements
		Command<GetMaturityListRequest, GetMaturityListResponse> {
	@Override
	public Class<GetMaturityListRequest> getInputClass() {
		return GetMaturityListRequest.class;
	}

	@Inject
	CoreService coreService; 

	@Override
	public GetMaturityListResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, GetMaturityListRequest input,
			Session session) {
		ProjectPath projectPath =  ProjectPath.fromMercury(input.getProjectPath());
		GetMaturityListResponse response = new GetMaturityListResponse();
		List<GetMaturityListResponseList> details = new ArrayList<GetMaturityListResponseList>();
		FolderPath.createFolderPathFromString(
				input.getProjectPath(), input.getFolderPath());
		// The field is read from the project's application folder, not from the folder path in the
		// request.
		FolderKey folderKey = coreService.getFolderKey(FrsApplication
				.getApplicationFolder(projectPath), sessionKey);
		try {
			// The field service is fetched through ServiceUtil on each call rather than injected
			// like coreService.
			FieldService fieldService =  ServiceUtil.getFieldService();
			FieldDO field = fieldService.getFieldData (folderKey, "maturity", sessionKey);
			// Display strings are localized with the current user's locale, and the field's
			// required flag is passed along with its values.
			FieldUtil.FieldValueDisplay [] fieldValues = FieldUtil.getFieldValueDisplayStrings(field.getFieldValues(), field.getIsRequired(), currentUserData.getLocale());
			// Pairs are added in the order of the array returned by getFieldValueDisplayStrings.
			for(int i=0; i<fieldValues.length; i++) { 
				GetMaturityListResponseList getMatureListResponseList = new GetMaturityListResponseList();
				getMatureListResponseList.setMaturityLabel(fieldValues[i].getDisplay());
				getMatureListResponseList.setMaturityValue(fieldValues[i].getValue());
				details.add(getMatureListResponseList);
			}
		}  catch (NoSuchObjectException e ) { 
			// NoSuchObjectException is wrapped in an unchecked SfSystemException, so the caller
			// gets no response at all in that case.
			throw new SfSystemException(e);
		}
		response.setMaturityList(details);
		return response;
	}
}

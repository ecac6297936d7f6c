/*
 * Lists the packages of the project whose path is the input string. It checks view permission
 * first, then asks the service for the project's packages and copies each row's id, title and path
 * into a PackageDetail. Outcomes use the shared reports response types, Success or
 * PackageViewPermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.frs.ViewPackagePermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetPackageList implements Command<String, GetPackageResponse> {
	@Override
	public Class<String> getInputClass() {
		return String.class;
	}

	@Inject
	private ViewPackagePermission mPackagePermission;
	@Inject
	private FrsService frs;

	@Override
	public GetPackageResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, String input, Session session) {

		GetPackageResponse response = new GetPackageResponse();

		// The permission check receives the raw input string, while the service receives the same
		// string converted by ProjectPath.fromMercury.
		boolean hasViewPermission = mPackagePermission.get(sessionKey,
				currentUserData, input);
		if (!hasViewPermission) {
			// A refusal returns at once, with no package list set, before the service is called.
			response.setResponseType(ReportsResponseType.PackageViewPermissionDenied);
			return response;
		}
		try {
			PackageList<PackageRow> packageList = frs.listPackages(ProjectPath.fromMercury(input), sessionKey);
			List<PackageDetail> packageDetailList = new ArrayList<PackageDetail>();
			// Rows are copied in the order the service returns them, one PackageDetail per row.
			for(PackageRow row : packageList) {
				PackageDetail packageDetail = new PackageDetail();
				// The package id is sent as its guid string, and the folder path as the row's path
				// string.
				packageDetail.setPackageId(row.getId().getGuid());
				packageDetail.setPackageName(row.getTitle());
				packageDetail.setFolderPath(row.getPathString());
				packageDetailList.add(packageDetail);
			}
			response.setPackageDetailList(packageDetailList);
			// Success is set only after every row has been copied, so an empty project gives an
			// empty list with Success.
			response.setResponseType(ReportsResponseType.Success);
			return response;
		} catch(RBACPermissionDeniedException | PermissionDeniedException e)	{
			return null;		
		} 
	}
}

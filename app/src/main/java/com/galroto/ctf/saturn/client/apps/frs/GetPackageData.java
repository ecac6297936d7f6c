/*
 * Looks up one package through the injected FRS service, addressed by a project path and a folder
 * path from the request, and copies its title, description, published flag and version into a new
 * response. The caller's session key goes along with the lookup, and a permission denial is
 * rethrown wrapped rather than reported in the response.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetPackageData implements Command<GetPackageDataRequest, GetPackageDataResponse> {

	@Override
	public Class<GetPackageDataRequest> getInputClass() {
		return GetPackageDataRequest.class;
	}

	@Inject
	private FrsService frs;

	@Override
	public GetPackageDataResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, GetPackageDataRequest input, Session session) {

		GetPackageDataResponse response = new GetPackageDataResponse();
		// FolderPath is built straight from the two request strings, without fromMercury
		// conversion.
		FolderPath folderPath = new FolderPath(input.getProjectPath(), input.getFolderPath());
		try {
			// The response is filled only after this lookup returns, so a failure leaves no partly
			// filled response.
			PackageDO packageData = frs.getPackageData(folderPath, sessionKey);
			response.setTitle(packageData.getTitle());
			response.setDescription(packageData.getDescription());
			response.setPublished(packageData.getIsPublished());
			response.setVersion(packageData.getVersion());
		} catch (PermissionDeniedException e)
		{
			// The original exception is kept as the cause.
			throw new SfSystemException(e);
		}
		return response;
	}
}

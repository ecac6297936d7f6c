/*
 * Lists the files of one release, identified by the input string. The release key is resolved to
 * its folder path, the service lists that folder's files, and each row is copied field by field
 * into a flat response object. A missing release or a refused permission is reported as a response
 * type instead of an exception, and in those cases the response list stays null.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.FrsFileRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetFrsFileList implements Command<String, GetFrsFileListResponse> {

	@Override
	public Class<String> getInputClass() {
		return String.class;
	}

	@Inject
	private AccessControlService accessControlService;
	@Inject
	private FrsService frs;
	@Inject
	private CoreService coreService;

	@Override
	public GetFrsFileListResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, String input, Session session) {

		GetFrsFileListResponse response = new GetFrsFileListResponse();

		try {
			// The input string is wrapped as a ReleaseKey, and if it names no object the resulting
			// NoSuchObjectException is reported as InvalidReleaseId.
			FolderPath path = coreService.getFolderPath(new ReleaseKey(input),sessionKey);
			FrsFileList frsList =  frs.listFrsFiles(path,sessionKey);
			// The list is walked with a raw Iterator, so each element has to be cast to
			// FrsFileRow.
			Iterator iter = frsList.iterator();
			List<GetFrsFileResponse> responseList = new ArrayList<GetFrsFileResponse>();
			while (iter.hasNext()) {
				FrsFileRow frsFileRow = (FrsFileRow) iter.next();
				GetFrsFileResponse frsFileResponse = new GetFrsFileResponse();
				// Keys are flattened to strings: the file, project and package ids through
				// toString, and the release and raw file ids through getGuid.
				frsFileResponse.setId(frsFileRow.getId().toString());
				frsFileResponse.setTitle(frsFileRow.getTitle());
				frsFileResponse.setReleaseId(frsFileRow.getFolderId().getGuid());
				frsFileResponse.setFileName(frsFileRow.getFilename());
				frsFileResponse.setFileSize(frsFileRow.getFileSize());
				frsFileResponse.setProjectId(frsFileRow.getProjectId().toString());
				frsFileResponse.setProjectTitle(frsFileRow.getProjectTitle());
				frsFileResponse.setProjectPath(frsFileRow.getProjectPathString());
				frsFileResponse.setReleasePath(frsFileRow.getFolderPathString());
				frsFileResponse.setMimeType(frsFileRow.getMimeType());
				frsFileResponse.setPackageId(frsFileRow.getPackageId().toString());
				frsFileResponse.setPackageTitle(frsFileRow.getPackageTitle());
				frsFileResponse.setPackagePath(frsFileRow.getPackagePathString());
				frsFileResponse.setDateCreated(frsFileRow.getDateCreated());
				frsFileResponse.setRawFileId(frsFileRow.getContentId().getGuid());
				frsFileResponse.setReleaseTitle(frsFileRow.getReleaseTitle());
				responseList.add(frsFileResponse);
			}
			// The list is set only after every row has been converted, so an empty listing gives
			// an empty list with type Ok.
			response.setList(responseList);
			response.setResType(GetFrsFileListResponseType.Ok);	
		} catch (NoSuchObjectException e) {
			response.setResType(GetFrsFileListResponseType.InvalidReleaseId);	
		} catch (RBACPermissionDeniedException | PermissionDeniedException e) {
			response.setResType(GetFrsFileListResponseType.PermissionDenied);
		}
		
		return response;
	}
}

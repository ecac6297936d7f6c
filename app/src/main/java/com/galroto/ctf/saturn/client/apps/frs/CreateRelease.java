/*
 * Handles a request to create a release inside a folder. It builds the folder path from the
 * project and folder path strings and checks create permission against the request's path alone.
 * It then makes a folder name derived from the title unique inside that folder and asks the
 * service to create the release with the requested status and maturity. Failures become response
 * types, and success stores a session message whose id is returned.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.frs.CreateReleasePermission;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class CreateRelease implements
		Command<ReleaseRequest, ReleaseResponse> {

	@Inject
	FrsService frs;
	@Inject
	CoreService coreService;
	@Inject
	private CreateReleasePermission mCreateReleasePermission;

	@Override
	public Class<ReleaseRequest> getInputClass() {
		return ReleaseRequest.class;
	}

	private final static Logger smLogger = Logger.getLogger(CreateRelease.class);

	@Override
	public ReleaseResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, ReleaseRequest input, Session session) {

		ReleaseResponse response = new ReleaseResponse();
		String folderName = SfNameHandler.convertToValidSfName(input.getTitle());
		ProjectPath.fromMercury(input.getProjectPath());
		// The target folder comes from the project path plus the request's folder path, and this
		// one path is used both for the uniqueness check and as the release's parent.
		FolderPath folderPath = FolderPath.createFolderPathFromString(
				input.getProjectPath(), input.getFolderPath());
		// Unlike package creation, the permission target is only the request's path string, and
		// this check runs after the name and folder path have been computed.
		if (!mCreateReleasePermission.get(sessionKey, currentUserData,
				input.getFrsPath())) {
			response.setType(ReleaseResponseType.PermissionDenied);
			return response;
		}
		try {
			// to make folder name unique
			if(folderName != null) { 
				// For a non-null converted name, the key of the target folder is looked up and the
				// name is replaced by the one makeUniqueFolderName returns for that folder.
				FolderKey folderId = coreService.getFolderKey(folderPath,sessionKey);
				folderName = coreService.makeUniqueFolderName(folderId, folderName, sessionKey);
			}
			// Status and maturity are passed straight from the request, and the original title is
			// passed separately from the converted folder name.
			frs.createRelease(folderPath,folderName, input.getTitle(), input.getDescription(), input.getStatus(), input.getMaturity(),sessionKey);
			response.setType(ReleaseResponseType.CreateReleaseOk);
			response.setMessageId(SessionMessages.storeSessionMessage(session,
					new ActionMessage("list_release.message.create.success")));
		} catch (NoSuchObjectException e) {
			// Each failure is logged and mapped to a response type: a missing object becomes the
			// generic Error, and an InvalidFieldValueException becomes InvalidFieldValue.
			smLogger.error("Release does not exists" + e.getMessage());
			response.setType(ReleaseResponseType.Error);
			return response;
		} catch (ObjectAlreadyExistsException e) {
			smLogger.error("Release name already exists" + e.getMessage());
			response.setType(ReleaseResponseType.ReleaseAlreadyExists);
			return response;
		} catch (InvalidNameException e) {
			smLogger.error("Invalid Release name" + e.getMessage());
			response.setType(ReleaseResponseType.InvalidName);
			return response;
		}catch (InvalidFieldValueException e) {
			smLogger.error("Invalid Field Value value" + e.getMessage());
			response.setType(ReleaseResponseType.InvalidFieldValue);
			return response;
		}  catch (PermissionDeniedException e) {
			smLogger.error("Permission denied" + e.getMessage());
			response.setType(ReleaseResponseType.PermissionDenied);
			return response;
		}
		// Only the success path reaches here, with type CreateReleaseOk and a message id set.
		return response;
	}
}

/*
 * Handles a request to create a package in a project. It checks create permission against the
 * project path joined to the request's path, derives a folder name from the title, and makes that
 * name unique inside the project's application folder before asking the service to create the
 * package. Every outcome is reported through the response type rather than an exception. On
 * success a message is also stored in the session and its id is returned.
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
import com.galroto.ctf.saturn.client.apps.permission.frs.CreatePackagePermission;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class CreatePackage implements Command<CreatePackageRequest, CreatePackageResponse> {
	@Inject
	FrsService frs;
	@Inject
	CoreService coreService;	
	@Override
	public Class<CreatePackageRequest> getInputClass() {
		return CreatePackageRequest.class;
	}

	@Inject
	private CreatePackagePermission mCreatePackagePermission;
	private final static Logger smLogger = Logger
			.getLogger(CreatePackage.class);

	@Override
	public CreatePackageResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, CreatePackageRequest input,Session session) {
		
		CreatePackageResponse response = new CreatePackageResponse();
		
		// The permission target is the project path, a slash, then the request's path, so project
		// "p" with path "frs" gives "p/frs". A refusal returns before any folder lookup happens.
		if (!mCreatePackagePermission.get(sessionKey,currentUserData, input.getProjectPath()+'/'+input.getFrsPath())) {
			response.setType(CreatePackageResponseType.PermissionDenied);
			return response;
		}
		// The title is converted to a name the folder store accepts, but the unconverted title is
		// still passed on as the package's display title.
		String folderName = SfNameHandler.convertToValidSfName(input.getTitle());
		ProjectPath projectPath = ProjectPath.fromMercury(input.getProjectPath());
		try {
			// to make folder name unique 
			if(folderName != null) { 
					// For a non-null converted name, the name returned by makeUniqueFolderName
					// replaces it. That name is checked against the project's application folder,
					// the same place the package is created.
					FolderKey folderId = coreService.getFolderKey(FrsApplication.getApplicationFolder(projectPath),sessionKey);
					folderName = coreService.makeUniqueFolderName(folderId, folderName, sessionKey);		
			}
			// New packages are always created with status "active", while the published flag comes
			// from the request.
			frs.createPackage(projectPath,folderName,input.getTitle(), input.getDescription(), "active", input.isPublished(),sessionKey);
			response.setType(CreatePackageResponseType.CreatePackageOk);
			// storeSessionMessage keeps the success message in the session, and the value it
			// returns becomes the response's message id.
			response.setMessageId(SessionMessages.storeSessionMessage(session,
					new ActionMessage("list_package.message.create.success")));			 
		} catch(ObjectAlreadyExistsException e) {
			// Each caught failure is logged and mapped to its own response type, and
			// NoSuchObjectException falls into the generic Error type.
			smLogger.error("Folder name already exists"+e.getMessage());
			response.setType(CreatePackageResponseType.FolderAlreadyExists);
			return response;
		}catch(NoSuchObjectException e) {			
			smLogger.error("Folder does not exists"+e.getMessage());
			response.setType(CreatePackageResponseType.Error);
			return response;
		}catch(InvalidNameException e) {	
			smLogger.error("Invalid folder name"+e.getMessage());
			response.setType(CreatePackageResponseType.InvalidName);
			return response;
		}catch(PermissionDeniedException e) {
			smLogger.error("Permission denied"+e.getMessage());
			response.setType(CreatePackageResponseType.PermissionDenied);
			return response;
		}			
		// Only the success path reaches here, with type CreatePackageOk and a message id set.
		return response;
	}
}

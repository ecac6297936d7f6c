/*
 * Handles the artifact edit page: it loads the artifact for the current item key and publishes
 * editor settings, the attachment popup URL, the autosum flag and the move permission as request
 * attributes, then either redisplays the edit view or applies a submitted "Save". A save writes
 * title, version and description through the tracker service. If the user may delete the artifact
 * and the chosen tracker id differs from its current folder, it then moves the artifact after
 * checking create permission in the target and choosing an assignee through getNewAssignee. A
 * successful save forwards to "view" with returnUrlKey, and service rule failures are logged and
 * rethrown as SfSystemException.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditArtifactAction extends AbstractAction {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////////////////////////

	/** For logging purposes. */
	private static final Logger smLogger = Logger.getLogger(EditArtifactAction.class);

	
	@Override
    public ActionForward protectedExecute(ActionMapping mapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws FieldException, VersionMismatchException, NoSuchObjectException, FieldValueLengthException {
        TrackerService tracker = ServiceUtil.getTrackerService();

        // Without an artifact key there is nothing to load, so the request goes back to the list
        // before any service call.
        ArtifactKey artifactKey = (ArtifactKey) getItemKey();
        if (artifactKey == null) {
            return findForward(mapping, "list");
        }
        // Read before branching because both the view forward's query string and the redisplayed
        // edit page carry it back.
        String returnUrlKey = getSanitizedParameter("returnUrlKey");

        // The artifact is loaded once; on Save this same object is changed and sent back, with the
        // form's version replacing the loaded one.
        ArtifactDO artifactDO =
            tracker.getArtifactData(artifactKey, new UserSessionKey[] { getSessionKey() });
        EditArtifactForm form = (EditArtifactForm) actionForm;

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        request.setAttribute("description_editor", configDO.getArtifactDescEditor());
        
        // add attachmentIdString for attachment popup on editArtifact
        String url = UiUtil.generateUrlForJavascript("/sf", 
        		"/sfmain", "/do/addAttachment", getFolderPath(), null);
    	request.setAttribute("attachmentIdString", url);
    	
    	// add info about the autosumming criteria being selected for drop down
    	request.setAttribute("autosumOn", artifactDO.getAutosumming());
    	
    	// see if the user has permission to transfer this artifact
		boolean hasDeletePermissionOnSource = AccessControl.hasPermission(
				request, ArtifactType.CATEGORY_DELETE.DELETE, artifactKey);
		// The same delete-permission flag later gates the move step, so without it a submitted
		// tracker id never causes a move.
		request.setAttribute("canMove", hasDeletePermissionOnSource);
        if (hasDeletePermissionOnSource) {
        	// Add to the request any data that is needed by the 
        	// community selector box for target trackers that can be moved to.  
			try {
				// Target tracker data is only prepared when moving is allowed; a
				// NoSuchObjectException here is logged and converted to SfSystemException instead
				// of propagating as declared.
				TrackerUtil.prepareDataForCreateArtifactInTracker(request, getSessionKey(),
						getProjectKey(), artifactDO.getFolderId(), false, true);
			} catch (NoSuchObjectException e) {
				smLogger.error("EditArtifactAction", e);
				throw new SfSystemException(e);
			}
        }

        // Any other submitted value, or no submission, falls through to redisplay the edit page
        // with the freshly loaded artifact.
        if (isSubmitted() && getSubmittedValue().equals("Save")) {
        	// Computed before the setters overwrite the loaded values; it only decides whether the
        	// general success message is added, so a save that only moves shows just the
        	// tracker-change message.
        	boolean artifactDataChanged = false;
        	// check if the description or title has changed
        	if (!artifactDO.getTitle().equals(form.getTitle()) || !artifactDO.getDescription().equals(form.getDescription())) {
        		artifactDataChanged = true;
        	}
            // The setters run before the length check, so a rejected title still appears in the
            // artifactDO given back to the edit page.
            artifactDO.setTitle(form.getTitle());
            artifactDO.setVersion(form.getVersion());
            artifactDO.setDescription(form.getDescription());
            // The form's tracker type holds the target tracker guid, compared below with the guid
            // of the artifact's current folder.
            String targetTrackerId = form.getTrackerType();

    		// finally save the field data to the backing store
            if (form.getTitle() == null || form.getTitle().trim().length() >255) {
    			// A missing title, or one longer than 255 characters after trimming, is reported
    			// and nothing is saved; for example 256 characters is rejected and 255 is
    			// accepted.
    			SessionMessages.addSessionMessage(request, "edit.artifact.title.length.error");
    			request.setAttribute("artifactDO", artifactDO);
    			return mapping.findForward("edit");
    		}
            else {
	            // The field changes are saved before any move is attempted, and the move then
	            // works from the saved artifact's id.
	            try {
	                // set modified values
	            	tracker.setArtifactData(artifactDO, new UserSessionKey[] { getSessionKey() });
	                request.setAttribute("artifactDO", artifactDO);
	                
	                // Move the artifact if the new tracker location is different.
	                if ( hasDeletePermissionOnSource &&
	                		!(artifactDO.getFolderId().getGuid().equals(targetTrackerId)) ) {
	                	// The submitted guid is resolved to a tracker key and then to a folder
	                	// path, which is what the permission checks below take.
	                	TrackerKey targetTrackerKey = (TrackerKey) getCoreService().getFolderKey(
	                			targetTrackerId, new UserSessionKey[] { getSessionKey() });
	                	FolderPath targetTrackerPath = getCoreService().getFolderPath(
	                			targetTrackerKey,  new UserSessionKey[] { getSessionKey() });
	                	
	                	// Get the old and new tracker titles to pass back in the message.
	                	String targetTrackerTitle = tracker.getTrackerData(targetTrackerKey,
	    								false, new UserSessionKey[] { getSessionKey() }).getTitle();
	                	// Both titles are read before moving, because afterwards artifactDO is
	                	// replaced and its folder id no longer names the original tracker.
	                	String originalTrackerTitle = tracker.getTrackerData(
	                			(TrackerKey) artifactDO.getFolderId(),
	    								false, new UserSessionKey[] { getSessionKey() }).getTitle();
	                	
	                	// See if the user has permission to create artifact in the target tracker.
	                	boolean hasCreatePermission = AccessControl.hasPermission(
	                			request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, targetTrackerPath);

	                	// Missing create permission in the target stops the move with an
	                	// SfSystemException wrapping RBACPermissionDeniedException; the field save
	                	// above has already been made.
	                	if (!hasCreatePermission) {
	                		throw new SfSystemException(new RBACPermissionDeniedException());
	                	}
	                	
	                	// See if the assignedTo user has permission to EDIT_ARTIFACT at the target tracker.
                		String newAssignee = null;
                		try {
                			// The current assignee is kept only if they could still edit the
                			// artifact in the target tracker; otherwise "nobody" is passed to the
                			// move.
                			newAssignee = getNewAssignee(request, artifactDO.getAssignedTo(),
                					ArtifactType.CATEGORY_EDIT.EDIT, targetTrackerPath);
                		} catch (InvalidUsernameException e) {
                            throw new SfSystemException(e);
                		}
	                	// The moved artifact replaces artifactDO, so both the request attribute
	                	// and the item path reflect the new location.
	                	artifactDO = tracker.moveArtifact(artifactDO.getId(), targetTrackerKey,
	                		newAssignee, new UserSessionKey[] { getSessionKey() });
	                	request.setAttribute("artifactDO", artifactDO);
		                RequestProcessor.setItemPath(request, artifactDO.getPath());
	                	// The message takes the original tracker title first and the target title
	                	// second.
	                	Object[] objArr = new Object[2];
	                	objArr[0] = originalTrackerTitle;
	                	objArr[1]= targetTrackerTitle;
	                	SessionMessages.addSessionMessage(request, "tracker",
	                			"edit.artifact.trackerchange.message.success", objArr);
	                }
	                
                	if (artifactDataChanged) {
                		SessionMessages.addSessionMessage(request, "edit.artifact.message.success");
                	}

	                // make sure we switch the return page since upon successful edit we return to
	                // the view page
	                HashMap<String, String> queryStringMap = new HashMap<String, String>();
	                // Passing returnUrlKey on the view forward lets the view page return to where
	                // the edit was started.
	                queryStringMap.put("returnUrlKey", returnUrlKey);
	                return findForward(mapping, "view", queryStringMap);
	            } catch (ArtifactFieldRequiredException e) {
	            	// Each service rule failure is logged under the action name and converted to
	            	// SfSystemException, so none reaches the page as a validation message.
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (InvalidUsernameException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException();
	            } catch (InvalidFieldValueException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException();
	            } catch (TransitionViolationException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (DependencyViolationException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (PlanningFolderRuleViolationException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (TeamAssignmentRuleViolationException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (ObjectAlreadyExistsException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (InvalidTagException e) {
	            	smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            } catch (PermissionDeniedException e) {
	                smLogger.error("EditArtifactAction", e);
	                throw new SfSystemException(e);
	            }
            }
        }

        // now reload the correct data for artifactDO and description.
        request.setAttribute("artifactDO", artifactDO);
        // Escaping the description keeps its markup characters from being read as page markup when
        // shown in the editor.
        request.setAttribute("description", TextParserUtil.escapeXml(artifactDO.getDescription()));
        request.setAttribute("returnUrlKey", returnUrlKey);
        return mapping.findForward("edit");
    }

    /**
     * Registers inline images added by a changed description: it returns early when the
     * description is unchanged, otherwise parses the images from the new description, drops those
     * already present as attachments and passes the rest to addImages.
     */
    private void processImages(HttpServletRequest request, EditArtifactForm form, UserSessionKey userKey,
            ArtifactDO artifactDO) throws NoSuchObjectException {
        ArrayList inlineImages = new ArrayList();
        // An unchanged description cannot hold new inline images, so the attachment lookup is
        // skipped.
        if (form.getDescription().equals(artifactDO.getDescription())) { // no change in the description, no images inline
            return;
        }
        if (form.getDescription().contains("<img"))  { // only if images were inline.
            ObjectUtil.processImages(userKey, inlineImages, form.getDescription());
            List<AttachmentData> attachmentList = ServiceUtil.getAttachmentService()
                    .listAttachments(artifactDO.getId(), false, new UserSessionKey[] { userKey });
            // remove all inline images which have already been uploaded.
            for (int i = 0; i < attachmentList.size(); i++) {
                AttachmentData attachRow = attachmentList.get(i);
                for (int j = 0; j < inlineImages.size(); j++) {
                    StoredFileDO storedFile = (StoredFileDO) inlineImages.get(j);
                    // An image counts as already uploaded only when both the file name and the raw
                    // file id match, the id being compared as a GuidKey built from the
                    // attachment's raw id.
                    if (storedFile.getFileName().equals(attachRow.getFileName()) &&
                            storedFile.getRawFileId().equals(new GuidKey(attachRow.getRawFileId()))) {
                        inlineImages.remove(j);
                    }
                }
            }
            // Whatever remains after filtering, possibly nothing, is passed as an array to
            // addImages for this artifact.
            getCoreService().addImages(getProjectKey(), (StoredFileDO[]) inlineImages.toArray(new StoredFileDO[0]),
                    artifactDO, new UserSessionKey[] { getSessionKey() });
        }
    }
    
    /**
	 * @return Returns the username of the assignee if he still has permission
	 * to perform the operation; otherwise return "nobody".
     * @throws InvalidUsernameException 
	 */
	private String getNewAssignee(HttpServletRequest request,
			 String oldAssignee, Operation operation,
			 FolderPath targetTrackerPath) throws InvalidUsernameException {
		
		// An empty assignee or "nobody" is returned unchanged, since there is no user whose
		// permission needs checking.
		String newAssignee = oldAssignee;
		if (!StringUtil.isEmpty(oldAssignee) && !oldAssignee.equals("nobody")) {
			// The permission tested is that of the assignee, not the current user, for the given
			// operation on the target path within the request's project.
			if (!this.getAccessControlService().hasGeneralPermission(oldAssignee,
								 								      RequestUtil.getProjectPath(request),
								 								      operation,
								 								      targetTrackerPath,
								 								      new UserSessionKey[] { SessionManager.getUserSessionKey(request) })) {
				newAssignee = "nobody";
			}
		}
		return newAssignee;
	}
}

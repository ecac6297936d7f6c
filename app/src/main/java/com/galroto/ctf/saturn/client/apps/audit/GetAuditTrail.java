/*
 * Builds one page of an object's audit history for display. The object id is resolved to a key and
 * item, and view permission is checked against the item's project path. When comment data is
 * requested, the caller's right to comment and the project and folder paths are added. It then
 * counts all audit transactions and fetches the page. Each change, comment and attachment is given
 * display HTML, parsed text or icon data, using the current servlet request. Failures are caught
 * and reported through the response type rather than thrown.
 */
package com.galroto.ctf.saturn.client.apps.audit;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.auditing.AuditChangeData;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.apps.tracker.ArtifactConstants;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.FileTypeIconUtil;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * This command provides all data such as attachment,
 * comments, operations, for the specified object key.
 * Request (see Request Javadoc) input to this command
 * specifies the object key of the object for which audit
 * history needs to be fetched. Start position and number of records is
 * also passed as part of the input request. Response (see Response Javadoc)
 * would have data for the audit history and the total number of entries
 * in the audit history.
 *
 */
@Dependent
public class GetAuditTrail implements Command<AuditTrailRequest, AuditTrailResponse> {

    private static final Logger smLogger = Logger.
		    getLogger(GetAuditTrail.class);

    @Inject
    AuditingService auditingService;
    @Inject
    CoreService coreService;
    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<AuditTrailRequest> getInputClass() {
        return AuditTrailRequest.class;
    }

    /**
     * The steps depend on each other. The item found from the object key supplies the project id,
     * and the project path and item path must be known before the view check that guards all later
     * reads. Any exception is mapped to a response type, and the response is returned either way,
     * holding only the fields set before the failure.
     */
    @Override
    public AuditTrailResponse execute(UserSessionKey sessionKey, UserDO userData, AuditTrailRequest request, Session session) {
        AuditTrailResponse response = new AuditTrailResponse();

        try {
            ObjectKey objectKey = coreService.getObjectKey(request.getObjectId(), sessionKey);
            // The key is cast to ItemKey, so a key of another kind raises ClassCastException. The
            // generic handler catches it and reports Error.
            ItemDO itemData = coreService.getItemData((ItemKey) objectKey, sessionKey);
    	    ProjectPath projectPath = coreService.getProjectPath(itemData.getProjectId(), sessionKey);
    		// With no logged-in user, a guest user with the JVM default locale is used. This gives
    		// the permission checks and the date pattern lookup below a username and locale to
    		// work with.
    		if(userData == null) {
    		    userData = new UserDO();
    		    userData.setLocale(Locale.getDefault());
    		    userData.setUsername("guest");
    		}
    	    // Throws RBACPermissionDeniedException when view is denied, which ends the method with
    	    // PermissionDenied before any page data is set.
    	    accessControlService.checkPermission(userData.getUsername(), projectPath, ArtifactType.CATEGORY_VIEW.VIEW, itemData.getPath(), sessionKey);

	    int positionOfTheFirstRecord = request.getFirstResult();

	    /* To check if the logged in user has permission to add comment */
	    if(request.isForArtifactComents()){
			    // Edit permission on the object grants commenting. Otherwise the item's creator
			    // may still comment, provided they may create artifacts in the item's folder.
			    boolean canCreateComment = accessControlService.hasPermission(userData.getUsername(), ArtifactType.CATEGORY_EDIT.EDIT, objectKey, sessionKey);
			    // Only a missing folder is tolerated here. The response then lacks the project
			    // path, folder path and comment permission, but the trail is still built.
			    try{
	    	    FolderPath folderPath = coreService.getFolderPath(itemData.getFolderId(), sessionKey);

	    	    if (!canCreateComment &&
	                    objectKey instanceof ItemKey &&
	                    itemData.getCreatedBy().equals(userData.getUsername()) &&
	                    accessControlService.hasPermission(userData.getUsername(), projectPath,
	    	                TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, itemData.getFolderId(), sessionKey)) {
	                canCreateComment = true;
	            }

	    	    response.setProjectPath(projectPath.getProjectPathString());
	    	    response.setFolderPath(folderPath.getFolderPathString());

	            response.setHasCommentPermission(canCreateComment);
			    }catch (NoSuchObjectException nse){//do nothing
			    }
	    }

	    int totalCount = auditingService.getTotalAuditTransactionCount(objectKey.getGuid(), sessionKey);
	    response.setTotalAuditEntriesCount(totalCount);
	    response.setObjectKey(objectKey);
        // The page size defaults to 10. A positive requested size is used, capped at the number of
        // remaining entries. With a total of 25 and a first record of 20, a request for 5
        // gives 5, and a request for 6 (26 > 25) gives the remaining 5.
        int noOfRecords = 10;
	    if (request.getNoOfEntries() > 0) {
		    noOfRecords = Math.min(request.getNoOfEntries(), totalCount - positionOfTheFirstRecord);
	    }
	    List<AuditHistoryData> auditHistoryDataObjects = Collections.emptyList();
	    // A first record at or past the total skips the fetch and leaves the page empty. This also
	    // means the zero or negative size the cap above can produce is never passed to
	    // getAuditHistory.
	    if (positionOfTheFirstRecord < totalCount){
		    auditHistoryDataObjects = auditingService.getAuditHistory(objectKey.getGuid(), positionOfTheFirstRecord, noOfRecords, sessionKey);
            session.getHttpServletRequest().setAttribute("modulePath", "tracker");
		    // Changes are numbered across the whole page, continuing over operations and history
		    // entries, starting one past the first record. With a first result of 20, the first
		    // change is labelled "21" and the next "22".
		    int startCount = positionOfTheFirstRecord+1;
		    for (AuditHistoryData auditHistoryDataObj : auditHistoryDataObjects){
			    List<AuditHistoryData.AuditOperation> operations = auditHistoryDataObj.getOperations();
			    for (AuditHistoryData.AuditOperation auditOperation : operations){
				    List<AuditChangeData> auditChanges = auditOperation.getAuditChanges();
				    for (AuditChangeData auditChangeData : auditChanges){
					    String formattedAuditChangeHtml = AuditChangeUtil.prepareDisplayString(session.getHttpServletRequest(),
							objectKey, auditChangeData, startCount+"");
					    auditChangeData.setFormattedAuditChangeHtml(formattedAuditChangeHtml);
					    startCount++;
				    }
			    }
			    List<CommentData> comments = auditHistoryDataObj.getComments();
			    for (CommentData commentData : comments){
				    parseCommentData(session.getHttpServletRequest(), commentData);
			    }

    			List<AttachmentData> attachments = auditHistoryDataObj.getAttachments();
    			for (AttachmentData attachmentData : attachments) {
    				// Do not set icon path for image-attachments
    				if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(attachmentData.getMimeType())) {
    					attachmentData.setMimeTypeIconPath(FileTypeIconUtil.getPath(session.getHttpServletRequest(), attachmentData.getMimeType()));
    					// The title is looked up from the icon path set on the line before, so
    					// these two setters must stay in this order.
    					attachmentData.setMimeTypeIconTitle(FileTypeIconUtil.getTitle(session.getHttpServletRequest(), attachmentData.getMimeTypeIconPath()));
    				}
    			}
		    }
	    }
	    response.setPaginatedAuditList(auditHistoryDataObjects);
	    response.setSimpleSelfLink("/sf/go/" + objectKey.getGuid());
	    String UserDateTimePattern =
	        DateUtil.getDateTimePattern(session.getHttpServletRequest(), userData);
	    // The user's date-time pattern is rewritten before it is sent, so "dd/MM/yyyy HH:mm"
	    // becomes "DD/MM/YYYY HH:mm" and other letters stay as they are.
	    response.setUserDateTimePattern(UserDateTimePattern.replace("yyyy", "YYYY").replace("dd", "DD"));
	    String userTimeZoneIDString = DateUtil.getPreferredTimeZoneId(session.getHttpServletRequest());
	    response.setUserTimeZoneIDString(userTimeZoneIDString);
	    response.setResponseType(AuditTrailResponseType.Success);
        } catch (RBACPermissionDeniedException prde) {
            smLogger.error("Permission denied." + prde.getMessage());
            response.setResponseType(AuditTrailResponseType.PermissionDenied);
        } catch (InvalidUsernameException iue) {
            smLogger.error("Invalid username." + iue.getMessage());
            response.setResponseType(AuditTrailResponseType.InvalidUsername);
        } catch (NoSuchObjectException ae){
            smLogger.error("Error in fetching Artifacts." + ae.getMessage());
            response.setResponseType(AuditTrailResponseType.Error);
        } catch (Exception e) {
            smLogger.error("Error in fetching Artifacts." + e.getMessage());
            response.setResponseType(AuditTrailResponseType.Error);
        }
        return response;
    }

    /**
     * Rewrites a comment's description in place. Text longer than MAX_PARSABLE_TEXT_SIZE is cut to
     * that length, flagged as curtailed, and the limit is recorded. The text is then escaped with
     * escapeXmlMinimal and passed to TagUtils.replaceLinks. Escaping comes first, so whatever
     * replaceLinks adds is not escaped. A null description throws NullPointerException at
     * length(), which execute reports as Error.
     */
    private void parseCommentData(HttpServletRequest request, CommentData commentDO){
        String descriptionField = commentDO.getDescription();
        if(descriptionField.length() > ArtifactConstants.MAX_PARSABLE_TEXT_SIZE){
            commentDO.setCurtailed(true);
            commentDO.setMaxParsableTextSize(ArtifactConstants.MAX_PARSABLE_TEXT_SIZE);
            descriptionField = descriptionField.substring(0,ArtifactConstants.MAX_PARSABLE_TEXT_SIZE);
        }
        commentDO.setDescription(TagUtils.replaceLinks(
                TextParserUtil.escapeXmlMinimal(descriptionField), request));

    }

}

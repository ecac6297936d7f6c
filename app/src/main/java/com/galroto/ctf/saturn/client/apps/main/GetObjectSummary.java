/*
 * Builds a summary for each requested object id: its type, icon, tracker status, commit details,
 * creation data, title, version, path, edit permission and a display type name. execute loops over
 * the ids, and doExecute does the work for each object, returning null when view permission is
 * denied. Data comes from AssociationsUtil helpers and the core service, and integratedAppData
 * adds a name and title for integrated application objects. Results are keyed by the requested id
 * string, so a repeated id keeps only its last summary.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.scm.ViewRepositoryPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 *  Get summary information for a set of objects.
 */
@Dependent
public class GetObjectSummary implements Command<ObjectIdRequest, GetObjectSummaryResponse> {

  private static Logger smLogger = Logger.getLogger(GetObjectSummary.class);
  
  @Inject
  private ViewRepositoryPermission mRepositoryPermission;
  
  @Inject
  private CoreService core;
  
  @Inject
  private ScmService scm;

  @Override
  public Class<ObjectIdRequest> getInputClass() {
    return ObjectIdRequest.class;
  }

  @Override
  public GetObjectSummaryResponse execute(
      UserSessionKey sessionKey, UserDO currentUserData, ObjectIdRequest input, Session session) {
    
    GetObjectSummaryResponse response = new GetObjectSummaryResponse();
    // Anonymous callers are handled as a "guest" user so the permission checks still get a
    // username. The locale then falls back to the JVM default.
    if (currentUserData == null) {
      currentUserData = new UserDO();
      currentUserData.setUsername("guest");
    }
    String username = currentUserData.getUsername();
    Locale locale = currentUserData.getLocale();
    if (locale == null) {
      locale = Locale.getDefault();
    }
    List<String> ids = input.getIds();
    Map<String, GetObjectSummaryResponse.Summary> results = new HashMap<String, GetObjectSummaryResponse.Summary>();
    // An id whose object cannot be found is left out of the map, while an id the user may not view
    // is mapped to null.
    for (String id : ids) {
      try {
        GetObjectSummaryResponse.Summary summary = doExecute(sessionKey, username, locale, id, input, response);
        results.put(id, summary);
      } catch (NoSuchObjectException ex) {
        // ignore invalid object ids
      }
    }
    response.setResults(results);
    response.setResponseType(ReportsResponseType.Success);
    return response;
  }
  
  private GetObjectSummaryResponse.Summary doExecute(
      UserSessionKey sessionKey, String username, Locale locale, String id, ObjectIdRequest input, GetObjectSummaryResponse response)
    throws NoSuchObjectException {
    
    // Throws NoSuchObjectException for an unknown id, which execute catches.
    ObjectKey objectKey = AssociationsUtil.getObjectKey(id, sessionKey);
    try {
      AssociationsUtil.verifyViewPermission(objectKey, username, sessionKey);
    } catch (RBACPermissionDeniedException e1) {
      // Each of the three permission failures sets the response type shared across all ids and
      // stops with a null summary for this id.
      response.setResponseType(ReportsResponseType.InSufficientPermission);
      return null;
    } catch (InvalidUsernameException e) {
      response.setResponseType(ReportsResponseType.InSufficientPermission);
      return null;
    } catch (PermissionDeniedException e) {
      response.setResponseType(ReportsResponseType.InSufficientPermission);
      return null;
    }
    GetObjectSummaryResponse.Summary summary = new GetObjectSummaryResponse.Summary();
    summary.setId(objectKey.getGuid());
    ObjectType objectType = objectKey.getObjectType();
    String type = objectType.getObjectTypeName();
    summary.setType(type);
    // The helper returns a two-slot array, with the tracker at index 0 and the artifact at index
    // 1, and either may be null. Status fields are set only when an artifact is present.
    Object[] trackerAndArtifact = AssociationsUtil.getTrackerData(objectKey, sessionKey);
    TrackerDO trackerData = (TrackerDO) trackerAndArtifact[0];
    summary.setIcon(AssociationsUtil.getIcon(objectKey, type, trackerData, sessionKey));
    ArtifactDO artifactData = (ArtifactDO) trackerAndArtifact[1];
    if (null != artifactData) {
    	summary.setStatus(artifactData.getStatus());
    	summary.setStatusClass(artifactData.getStatusClass());
    }
    summary.setDetails(AssociationsUtil.getCommitData(objectKey, sessionKey));
    // Creation data, title, version and path come from the item or folder record. Keys of any
    // other kind leave these fields unset.
    if (objectKey instanceof ItemKey) {
      ItemDO item = core.getItemData((ItemKey) objectKey, sessionKey);
      summary.setCreatedBy(item.getCreatedBy());
      summary.setDateCreated(item.getCreatedDate());
      summary.setTitle(item.getTitle());
      summary.setVersion(item.getVersion());
      summary.setPath(item.getPath().getPathString());
    } else if (objectKey instanceof FolderKey) {
      FolderDO folder = core.getFolderData((FolderKey) objectKey, sessionKey);
      summary.setCreatedBy(folder.getCreatedBy());
      summary.setDateCreated(folder.getCreatedDate());
      summary.setTitle(folder.getTitle());
      summary.setVersion(folder.getVersion());
      summary.setPath(folder.getPath().getPathString());
    }
    // Edit permission is checked as the "edit.edit" operation, and each of the four caught
    // failures simply means the user has no edit permission.
    boolean hasEditPermission = false;
    try {
      AssociationsUtil.verifyCTFObjectPermission(objectKey, "edit.edit", username, sessionKey);
      hasEditPermission = true;
    } catch (RBACPermissionDeniedException e1) {
      hasEditPermission = false;
    } catch (InvalidUsernameException e) {
      hasEditPermission = false;
    } catch (NoSuchOperationException e) {
      hasEditPermission = false;
    } catch (PermissionDeniedException e) {
      hasEditPermission = false;
    }
    summary.setEditPermission(hasEditPermission);

    // Runs after the title is set, so integratedAppData only fills in a title that is still
    // missing.
    String intAppName = integratedAppData(summary, objectKey, sessionKey);
    if ("GlobalPlugComponent".equals(type)) {
      summary.setTypeName(intAppName);
    }
    else {
      // Objects without a tracker get a localized name from the "common" message bundle, using the
      // key "ObjectType." followed by the type name.
      summary.setTypeName(trackerData == null ? MessageUtil.renderString(locale, "common", "ObjectType." + type) : trackerData.getTitle());
    }
    return summary;
  }
  
  /**
   * Only integrated application object keys are handled; all others return null. The app name is
   * looked up from the integrated app id, and the global plug id is copied to the summary. An
   * empty title is filled from the object's own title, or else from the app name. A missing object
   * is logged at debug level.
   */
  private String integratedAppData(
      GetObjectSummaryResponse.Summary summary, ObjectKey key, UserSessionKey sessionKey) {
    String intAppName = null;
    if (key instanceof  IntegratedAppObjectKey ){
      IntegratedAppObjectKey iaKey = (IntegratedAppObjectKey) key;
      PluggableService plugService = ServiceUtil.getPluggableService();
      try {
        intAppName = plugService.getProjectIntegratedAppName(
              new LinkPluggableComponentFolderKey(iaKey.getIntegratedAppId()), sessionKey);
            // without a title, use the object's title or else the integrated app name
            summary.setGlobalPlugId(iaKey.getGlplId());
            String title = summary.getTitle();
            if (title == null || title.length() == 0) {
              String objTitle = plugService.getIntegratedAppObjectTitle(iaKey.getGuid(), sessionKey);
              if (objTitle == null || objTitle.length() == 0) {
                summary.setTitle(intAppName);
              }
              else {
                summary.setTitle(objTitle);
              }
            }
      } catch (NoSuchObjectException e) {
        smLogger.debug("Object not found: " + iaKey.getIntegratedAppId(), e);
      }
    }
    return intAppName;
  }
}

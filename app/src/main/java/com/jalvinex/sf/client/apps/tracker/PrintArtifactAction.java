/*
 * Builds a read-only print view of one tracker artifact by loading its data, fields, layout,
 * planning folder, team, creator and assignee names, release titles and tags, and storing each as
 * a request attribute for the page behind the "print" forward. The tracker lock is checked first,
 * and a locked tracker short-circuits to the "locked" forward before any artifact data is read.
 * The helpers share state only through the request, so their order matters: processFieldsMap must
 * fill "fieldsMap" before it is read back, and setEditPermissionFlags both fills release titles
 * and fixes the edit and comment flags to false.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.TagUtil;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrintArtifactAction extends AbstractAction {

  /**
   * Returns the "locked" forward when the tracker has lock info for this session, otherwise fills
   * the request and returns the "print" forward taken straight from the mapping rather than
   * through findForward.
   */
  @Override
  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
    HttpServletResponse response) throws VersionMismatchException, NoSuchObjectException, RBACPermissionDeniedException,
    IOException, PermissionDeniedException {
    ActionErrors errors = new ActionErrors();
    TrackerService tracker = ServiceUtil.getTrackerService();
    UserSessionKey sessionKey = getSessionKey();
    TrackerKey trackerKey = (TrackerKey) getFolderKey();
    // A non-null LockInfo means the tracker is locked, so only its guid and the lock info reach
    // the request and no artifact data is loaded.
    LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[]{sessionKey});
    if (lockInfo != null) {
      request.setAttribute("guid", trackerKey.getGuid());
      request.setAttribute("lockInfo", lockInfo);
      return findForward(actionMapping, "locked");
    }
    // The current item key is cast to ArtifactKey, so this action only works when the request
    // addresses an artifact; any other key type fails the cast with ClassCastException.
    ArtifactDO artifactDO = tracker.getArtifactData((ArtifactKey) getItemKey(), new UserSessionKey[]{sessionKey});
    //1) Filter out Invalid Tag IDs. 2) Put the filtered Tag Ids into the 
    //request. 3) Put the Tag name details for the currently valid Tag Ids
    //into the request so that the JSP can use it to display the Tag names
    TagUtil.filterValidTagIdsAndSetTagDetails(request, artifactDO.getProjectId().getGuid(),
      artifactDO.getTagIds(), sessionKey);
    setActionPageTitle(request, artifactDO);
    FieldDO[] fields = ServiceUtil.getFieldService().getAllFields(artifactDO.getFolderId(),
      new UserSessionKey[]{getSessionKey()});
    AccessControl.populatePermissionMap(request, ArtifactType.CATEGORY_EDIT.EDIT);
    setAdditionalNavigationParams(request);
    PlanningFolderKey planningFolderKey = artifactDO.getPlanningFolderId();
    TeamKey teamKey = artifactDO.getTeamId();
    // Must run before the read of "fieldsMap" further down, which takes the map back out of the
    // request.
    processFieldsMap(request, fields);
    // The guid of the "nobody" user is exposed so the page can compare it with user ids stored on
    // the artifact.
    UserDO nobodyUserData = getUserService().getNobodyUserData(new UserSessionKey[]{getSessionKey()});
    String nobodyUserId = nobodyUserData.key().getGuid();
    request.setAttribute("nobodyUserId", nobodyUserId);
    request.setAttribute("artifactDO", artifactDO);
    String selectedPathString;
    FolderPath planningFolderPath = null;
    // With a planning folder, the selected path is that folder's path; without one, the project
    // path string is used and planningFolderPath stays null for the display call below.
    if (planningFolderKey != null) {
      // get the path based on the ID
      planningFolderPath = getCoreService().getFolderPath(planningFolderKey, new UserSessionKey[]{getSessionKey()});
      selectedPathString = planningFolderPath.getPathString();
    } else {
      // get the project path string
      selectedPathString = getProjectPath().getProjectPathString();
    }

    String planningFolderDisplay = PlanningFolderUtil.generatePlanningFolderDisplay(sessionKey, planningFolderPath);
    // Three display slots, all starting as empty strings; only slots 0 and 2 are filled here and
    // slot 1 stays empty. For a display of "Release 1 > Sprint 2", slot 0 gets "Release 1" and
    // slot 2 gets " > Sprint 2" with the separator kept, while a display without " > " goes whole
    // into slot 0.
    String[] pfDisplay = new String[3];
    Arrays.fill(pfDisplay, "");           
    if(!StringUtil.isEmpty(planningFolderDisplay)){
       if(planningFolderDisplay.indexOf(" > ") != -1){
           pfDisplay[0] = planningFolderDisplay.substring(0,planningFolderDisplay.indexOf(" > "));
           pfDisplay[2] = planningFolderDisplay.substring(planningFolderDisplay.indexOf(" > "));
       }
       else{
          pfDisplay[0] = planningFolderDisplay;
       }
    } 
    request.setAttribute("planningFolderDisplay", pfDisplay);
    request.setAttribute("selectedPathString", selectedPathString);
    request.setAttribute("noneDisplayValue", MessageUtil.renderString(request, "sfmain", "value.none"));

    TeamService teamService = ServiceUtil.getTeamService();
    Iterable<Team> teamList = null;
    // If the project key is rejected, the InvalidProjectException is dropped and teamList stays
    // null when it is handed to populateTeamDataFromDB.
    try {
      teamList = teamService.getTeams(RequestUtil.getProjectKey(request).getGuid(),
        new String[]{sessionKey.getGuid()});
    } catch (InvalidProjectException e) {

    }
    TeamUtil.populateTeamDataFromDB(request, teamKey, getProjectPath().getProjectPathString(), teamList, sessionKey.getGuid());
    FolderDO trackerDO = getCoreService().getFolderData(trackerKey, new UserSessionKey[]{sessionKey});
    request.setAttribute("trackerData", trackerDO);

    // full names of the creator and the assignee; blank when the user is unknown
    try {
		UserDO createdBy = getUserService().getUserData(
				artifactDO.getCreatedBy(), new UserSessionKey[] { getSessionKey() });
    	request.setAttribute("createdByFullName", createdBy.getFullName());
    } catch (InvalidUsernameException e) {
    	request.setAttribute("createdByFullName","");
	}
    
    // Each user lookup has its own try, so an unknown creator does not blank the assignee's name
    // and the reverse.
    try {
		UserDO assignedTo = getUserService().getUserData(
				artifactDO.getAssignedTo(), new UserSessionKey[] { getSessionKey() });
    	request.setAttribute("assignedToFullName", assignedTo.getFullName());
	} catch (InvalidUsernameException e) {
    	request.setAttribute("assignedToFullName","");
	}
    
    ViewArtifactAction.setSelectedUserFlexValues(artifactDO, request);

    // Each layout entry becomes a {fieldName, label} pair in layout order; an empty layout makes
    // the get(0) below throw IndexOutOfBoundsException.
    ArrayList fieldNameList = getFieldNameList(ServiceUtil.getFolderLayoutService().getFolderLayout(artifactDO.getFolderId(), new UserSessionKey[]{getSessionKey()}));
    String[] firstLayout = (String[]) fieldNameList.get(0);
    // When the layout opens with a section separator, the page is told so through
    // "hasSectionFirst"; otherwise the attribute is left unset rather than set to false.
    if ("sectionSeparator".equals(firstLayout[0])) {
      request.setAttribute("hasSectionFirst", true);
    }
    HashMap fieldsMap = (HashMap) request.getAttribute("fieldsMap");
    request.setAttribute("fieldNameList", fieldNameList);
    // The folder layout is fetched a second time here to build the FieldLayout wrapper.
    request.setAttribute("fieldLayout", new FieldLayout(ServiceUtil.getFolderLayoutService().getFolderLayout(artifactDO.getFolderId(), new UserSessionKey[]{getSessionKey()})));
    // Besides the edit and comment flags, this call also sets the release title attributes and
    // "frsPermission".
    setEditPermissionFlags(request, artifactDO);
    setTagNames(request, artifactDO);
    request.setAttribute("fromViewAction", "true");
    return actionMapping.findForward("print");
  }

  /**
   * Without general release view permission, only "frsPermission" is set to FALSE and no release
   * titles are stored. With it, the release and the resolved release each get a title of "package
   * > release", taking the package from the release path's parent folder. A null path gives an
   * empty title, and a path the user cannot view, or that raises PermissionDeniedException, gives
   * the localized "unknown" text.
   */
  private void prepareListsNoEdit(HttpServletRequest httpServletRequest, ArtifactDO artifactDO) {
    FrsService frs = ServiceUtil.getFrsService();
    if (AccessControl.hasGeneralPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW)) {
      try {
        String releaseTitle = null;
        FolderPath releasePath = artifactDO.getReleasePath();
        releaseTitle = "";
        if (releasePath != null) {
          if (AccessControl.hasPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW, releasePath)) {
            try {
              ReleaseDO releaseDO = frs.getReleaseData(releasePath, new UserSessionKey[]{getSessionKey()});
              PackageDO packageDO = frs.getPackageData(releasePath.getParentFolderPath(), new UserSessionKey[]{getSessionKey()});
              releaseTitle = packageDO.getTitle() + " > " + releaseDO.getTitle();
            } catch (PermissionDeniedException e) {
              // if any part of the path is not visible, don't show package or release
              releaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
            }
          } else {
            releaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
          }
        }

        // build resolved_release_title string if not null
        String resolvedReleaseTitle = null;
        FolderPath resolvedReleasePath = artifactDO.getResolvedReleasePath();
        resolvedReleaseTitle = "";
        if (resolvedReleasePath != null) {
          if (AccessControl.hasPermission(httpServletRequest, ReleaseType.CATEGORY_VIEW.VIEW, resolvedReleasePath)) {
            try {
              ReleaseDO releaseDO = frs.getReleaseData(resolvedReleasePath, new UserSessionKey[]{getSessionKey()});
              PackageDO packageDO = frs.getPackageData(resolvedReleasePath.getParentFolderPath(), new UserSessionKey[]{getSessionKey()});
              resolvedReleaseTitle = packageDO.getTitle() + " > " + releaseDO.getTitle();
            } catch (PermissionDeniedException e) {
              // if any part of the path is not visible, don't show package or release
              resolvedReleaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
            }
          } else {
            resolvedReleaseTitle = MessageUtil.renderString(httpServletRequest, "tracker", "artifact.release.unknown");
          }
        }
        // set release title attributes
        httpServletRequest.setAttribute("releaseTitle", releaseTitle);
        httpServletRequest.setAttribute("resolvedReleaseTitle", resolvedReleaseTitle);
      } catch (NoSuchObjectException e) {
        // A release or package that no longer exists is rethrown unchecked as SfSystemException,
        // so neither title attribute is set and frsPermission is not reached.
        throw new SfSystemException(e);
      }
      // set attribute for having permissions to see releases
      httpServletRequest.setAttribute("frsPermission", Boolean.TRUE);
    } else {
      httpServletRequest.setAttribute("frsPermission", Boolean.FALSE);
    }
  }

  /**
   * Indexes the fields by name for lookup from the page; if two fields share a name, the later one
   * in the array replaces the earlier.
   */
  public static void processFieldsMap(HttpServletRequest request, FieldDO[] fields) {
    FieldDO field;
    HashMap<String, FieldDO> fieldsMap = new HashMap<String, FieldDO>();
    for (int i = 0; i < fields.length; i++) {
      field = fields[i];
      fieldsMap.put(field.getName(), field);
    }
    request.setAttribute("fieldsMap", fieldsMap);
  }

  /**
   * A null label is stored as "" so every pair holds two strings.
   */
  private ArrayList getFieldNameList(List folderLayoutDOList) {
    ArrayList fieldNameList = new ArrayList();
    Iterator iter = folderLayoutDOList.iterator();
    FolderLayoutDO folderLayoutDO;
    while (iter.hasNext()) {
      folderLayoutDO = (FolderLayoutDO) iter.next();
      String fieldLabel = "";
      if (folderLayoutDO.getFieldLabel() != null) {
        fieldLabel = folderLayoutDO.getFieldLabel();
      }
      fieldNameList.add(new String[]{folderLayoutDO.getFieldName(), fieldLabel});
    }
    return fieldNameList;
  }

  /**
   * add navigation values to pass along the next/prev values from the list page.
   *
   * @param request
   */
  private void setAdditionalNavigationParams(HttpServletRequest request) {
    // Only non-null, non-empty parameters are copied, so a blank "nav" or "_pagenum" leaves its
    // attribute unset.
    if (request.getParameter("nav") != null && !"".equals(request.getParameter("nav"))) {
      request.setAttribute("navValue", request.getParameter("nav"));
    }
    if (request.getParameter("_pagenum") != null && !"".equals(request.getParameter("_pagenum"))) {
      request.setAttribute("_pagenum", request.getParameter("_pagenum"));
    }
  }

  @Override
  protected boolean isHistoryEnabledAction() {
    return true;
  }

  @Override
  protected boolean isTrackableAction() {
    return true;
  }

  /**
   * set request attributes indicating whether or not the user has permission to
   * edit fields and submit comments.
   *
   * @param request HttpServletRequest
   * @param artifactDO ArtifactDO
   */
  private void setEditPermissionFlags(HttpServletRequest request, ArtifactDO artifactDO) {
    // Release titles are prepared first, and then both edit and comment permission are always
    // forced to FALSE because the print view never allows changes.
    prepareListsNoEdit(request, artifactDO);
    request.setAttribute("hasEditPermission", Boolean.FALSE);
    request.setAttribute("hasCommentPermission", Boolean.FALSE);
  }

  /**
   * Sets the tag names in the request.  The tag names are used in the render on view and edit of artifacts.
   *
   * @param request    The servlet request the action is working on
   * @param artifactDO The artifact being worked on.
   */
  private void setTagNames(HttpServletRequest request, ArtifactDO artifactDO) {
    // Names come from the artifact's own tag id set as returned by getTagIds, separately from the
    // filtered tag details stored earlier.
    TagService tagService = ServiceUtil.getTagService();
    Set<String> tagIds = artifactDO.getTagIds();
    Map<String, String> tagNames = tagService.getTagIdNameMap(tagIds, new String[]{getSessionKey().getGuid()});
    request.setAttribute("tagNames", tagNames);
  }
}

/*
 * Lists the trackers of one project that match a named operation. The caller must first pass a
 * tracker view check on the project path. The path is then resolved to a ProjectKey. The project
 * is loaded so that its title can be applied to every row, and the tracker service lists summaries
 * filtered by the operation named in the request. Each summary becomes a TrackerDetail, and the
 * response carries the list and a response type.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.TrackerViewPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get a list of tracker's detail given a project.
 */
@Dependent
public class GetTrackerDetailList implements Command<GetTrackerDetailListRequest, GetTrackerResponse> {
  @Inject
  private CoreService coreService;
  @Inject
  private TrackerService trackerService;
  @Inject
  private TrackerViewPermission trackerViewPermission;

  /**
   * Tells the command framework that the input of execute is a GetTrackerDetailListRequest.
   */
  @Override
  public Class<GetTrackerDetailListRequest> getInputClass() {
    return GetTrackerDetailListRequest.class;
  }

  @Override
  public GetTrackerResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
                                    GetTrackerDetailListRequest trackerRequest, Session session) {
    GetTrackerResponse getTrackerResponse = new GetTrackerResponse();

    // This check uses tracker view permission, unlike GetAllTrackers, which checks project view
    // permission first.
    boolean hasViewPermission = trackerViewPermission.get(sessionKey,
            currentUserData, trackerRequest.getProjectPath());

    if(!hasViewPermission) {
      getTrackerResponse.setResponseType(ReportsResponseType.InSufficientPermission);
      return getTrackerResponse;
    }

    // Resolved outside the try block, so any exception from this lookup is not turned into a
    // response type here.
    ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(trackerRequest.getProjectPath()), sessionKey);
    List<TrackerDetail> trackerDetailList = new ArrayList<TrackerDetail>();

    try {
      // Loaded once so that its title can be stamped on every tracker, instead of reading the
      // project title from each row.
      Project project = coreService.getProjectLocal(projectKey);
      // The request's permission string is resolved to a TrackerType operation by name, and only
      // trackers matching that operation are listed.
      TrackerSummaryList<TrackerSummaryRow> trackerSummaryList = trackerService.listTrackerSummary(projectKey, TrackerType.getType().findOperationByName(trackerRequest.getTrackerPermission()), true, sessionKey);

      if(trackerSummaryList != null) {
        for( TrackerSummaryRow trackerSummaryRow : trackerSummaryList ) {
          TrackerDetail trackerDetail = new TrackerDetail();
          trackerDetail.setTrackerId(trackerSummaryRow.getId().getGuid());
          trackerDetail.setTrackerName(trackerSummaryRow.getTitle());
          trackerDetail.setFolderPath(trackerSummaryRow.getPath().getPathString());
          trackerDetail.setTrackerIcon(trackerSummaryRow.getIcon());
          trackerDetail.setProjectName(project.getTitle());
          trackerDetailList.add(trackerDetail);
        }
      }
      getTrackerResponse.setResponseType(ReportsResponseType.Success);
    } catch (RBACPermissionDeniedException e) {
      getTrackerResponse.setResponseType(ReportsResponseType.InSufficientPermission);
    } catch (NoSuchObjectException e) {
      getTrackerResponse.setResponseType(ReportsResponseType.Error);
    } catch (PermissionDeniedException e) {
      getTrackerResponse.setResponseType(ReportsResponseType.Error);
    }
    // Set on every path past the permission check. The checked exceptions come only from calls
    // made before any row is added, so on failure the list is empty.
    getTrackerResponse.setTrackers(trackerDetailList);

    return getTrackerResponse;
  }
}

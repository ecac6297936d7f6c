/*
 * Returns every project visible to the session paired with its trackers, after first checking that
 * the caller may view the requested project. execute lists the projects and turns each row into
 * both a ProjectKey and a ProjectDetail. getTrackersDetail sends all the keys in one cross-project
 * tracker query. getAllTrackers then groups the resulting TrackerDetails under each project. Each
 * outcome is reported through the response type: Success, Error or InSufficientPermission.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.util.Pair;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.TrackerViewPermission;
import com.galroto.ctf.saturn.client.apps.permission.project.ViewProjectPermission;
import com.galroto.ctf.saturn.client.apps.project.ProjectDetail;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Gets all the trackers.
 */
@Dependent
public class GetAllTrackers implements Command<GetAllTrackersRequest, GetAllTrackersResponse> {
    @Inject
    private CoreService coreService;
    @Inject
    private TrackerService trackerService;
    @Inject
    private ViewProjectPermission projectViewPermission;
    @Inject
    private TrackerViewPermission  trackerViewPermission;

    /**
     * Tells the command framework that the input of execute is a GetAllTrackersRequest.
     */
    @Override public Class<GetAllTrackersRequest> getInputClass() {
        return GetAllTrackersRequest.class;
    }

    @Override public GetAllTrackersResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
                                                    GetAllTrackersRequest allTrackersRequest, Session session) {

        GetAllTrackersResponse getAllTrackersResponse = new GetAllTrackersResponse();

        // The check covers only the project path in the request, while the list fetched below is
        // not limited to that path.
        boolean hasProjectViewPermission = projectViewPermission.get(sessionKey, currentUserData, allTrackersRequest.getProjectPath());

        if(!hasProjectViewPermission) {
            getAllTrackersResponse.setResponseType(ReportsResponseType.InSufficientPermission);
            return getAllTrackersResponse;
        }

        try {
            // Each row feeds two parallel lists: the keys drive the single tracker query, and the
            // details are the grouping targets, kept in the order the service returns them.
            ProjectList<ProjectRow> projectList = coreService.getNoDetailProjectList(null, sessionKey);
            List<ProjectKey> projectKeyList = new ArrayList<ProjectKey>();
            List<ProjectDetail> projectDetailList = new ArrayList<ProjectDetail>();

            for( ProjectRow projectRow : projectList ) {
                projectKeyList.add(projectRow.getId());

                ProjectDetail projectDetail = new ProjectDetail();
                projectDetail.setProjectId(projectRow.getId().getGuid());
                projectDetail.setProjectName(projectRow.getTitle());
                projectDetail.setProjectPath(projectRow.getProjectPathString());

                projectDetailList.add(projectDetail);
            }

            // Java evaluates the arguments first, so the tracker query runs before grouping. If it
            // throws, the tracker list is never set and stays null in the response.
            getAllTrackersResponse.setAllTrackerList(getAllTrackers(projectDetailList,
                    getTrackersDetail(projectKeyList, allTrackersRequest.getCheckViewPermission(), sessionKey)));

            getAllTrackersResponse.setResponseType(ReportsResponseType.Success);

        } catch (SearchQuerySyntaxException e) {
            // Checked exceptions are split into two groups: search syntax and missing-object
            // failures become Error, and both permission exceptions become InSufficientPermission.
            getAllTrackersResponse.setResponseType(ReportsResponseType.Error);
        } catch (NoSuchObjectException e) {
            getAllTrackersResponse.setResponseType(ReportsResponseType.Error);
        } catch(RBACPermissionDeniedException e) {
            getAllTrackersResponse.setResponseType(ReportsResponseType.InSufficientPermission);
        } catch(PermissionDeniedException e) {
            getAllTrackersResponse.setResponseType(ReportsResponseType.InSufficientPermission);
        }

        return getAllTrackersResponse;
    }


    /**
     * Builds a TrackerDetail for every tracker in the given projects. A true flag filters by the
     * view operation and false by the create-artifact operation. A null summary list yields an
     * empty list, and checked exceptions go up to execute.
     */
    private List<TrackerDetail> getTrackersDetail(List<ProjectKey> projectKeyList, boolean checkViewPermission, UserSessionKey sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        List<TrackerDetail> trackerDetailList = new ArrayList<TrackerDetail>();
        TrackerSummaryList<TrackerSummaryRow> trackerSummaryList = null;

        trackerSummaryList = trackerService.listCrossProjectTrackerSummary(
                projectKeyList,
                checkViewPermission ? TrackerType.CATEGORY_VIEW.VIEW : TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, sessionKey);

        if(trackerSummaryList != null) {
            for( TrackerSummaryRow trackerSummaryRow : trackerSummaryList ) {
                TrackerDetail trackerDetail = new TrackerDetail();
                trackerDetail.setTrackerId(trackerSummaryRow.getId().getGuid());
                trackerDetail.setTrackerName(trackerSummaryRow.getTitle());
                trackerDetail.setFolderPath(trackerSummaryRow.getPath().getPathString());
                trackerDetail.setTrackerIcon(trackerSummaryRow.getIcon());
                // The project title stored here is the only link getAllTrackers uses to group
                // trackers, since no project key is kept.
                trackerDetail.setProjectName(trackerSummaryRow.getProjectTitle());
                trackerDetailList.add(trackerDetail);
            }
        }

        return trackerDetailList;
    }

    /**
     * Matches trackers to projects by comparing titles in a nested loop, so the cost is projects
     * times trackers. Example: projects A and B with trackers t1(A), t2(A) and t3(B) give
     * [(A,[t1,t2]), (B,[t3])]. A project with no trackers gets an empty list. Two projects sharing
     * a title each receive the trackers of both. A tracker whose title matches no listed project
     * is dropped.
     */
    private List<Pair<ProjectDetail, List<TrackerDetail>>> getAllTrackers(List<ProjectDetail> projectDetails, List<TrackerDetail> trackerDetails ) {
        List<Pair<ProjectDetail, List<TrackerDetail>>> allTrackers = new ArrayList<Pair<ProjectDetail, List<TrackerDetail>>>();
        for( ProjectDetail project : projectDetails ) {
            List<TrackerDetail> projectTrackers = new ArrayList<TrackerDetail>();
            for( TrackerDetail tracker : trackerDetails ) {
                // The tracker's project name is the receiver of equals, so a tracker with a null
                // project title throws NullPointerException.
                if(tracker.getProjectName().equals(project.getProjectName())) {
                    projectTrackers.add(tracker);
                }
            }
            allTrackers.add(new Pair<ProjectDetail, List<TrackerDetail>>(project, projectTrackers));
        }

        return allTrackers;
    }
}

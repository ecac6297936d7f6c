/*
 * Builds a per-iteration report of the child artifacts of one feature, keyed by the iteration
 * folder each artifact counts as planned for. execute loads the project and checks that the caller
 * is a superuser, a project admin or a project member. It then validates the request and lists the
 * folders of the requested planning folder. The response gets one empty bucket per listed folder
 * other than the requested one. The feature's child artifacts are fetched, and each one in the
 * requested tracker is filed into a bucket chosen from its move history. Service failures are
 * mapped to response types rather than thrown.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Has dependent scope and holds only the injected services and a static logger, so no request
 * state carries over between calls to execute.
 */
@Dependent
public class GetStoryPlannedVsCompletedInRelease implements
        Command<GetStoryPlannedVsCompletedInReleaseRequest, GetStoryPlannedVsCompletedInReleaseResponse> {

    @Inject
    CoreService coreService;

    @Inject
    TrackerService trackerService;

    @Inject
    PlanningFolderService planningFolderService;

    @Inject
    private ProjectAdmin projectAdmin;

    private static final Logger logger =
            Logger.getLogger(GetStoryPlannedVsCompletedInRelease.class);

    @Override
    public GetStoryPlannedVsCompletedInReleaseResponse execute(
            UserSessionKey sessionKey, UserDO currentUserData, GetStoryPlannedVsCompletedInReleaseRequest request,
            Session session) {
        // The response is filled in place and returned on every exit path, so callers must read
        // getType before relying on the iteration map.
        GetStoryPlannedVsCompletedInReleaseResponse response =
                new GetStoryPlannedVsCompletedInReleaseResponse();
        ProjectKey projectKey = new ProjectKey(request.getProjectId());
        ProjectDO projectData = null;
        try {
            // A missing project ends the call with Error before any permission check, because the
            // project path is needed for the admin test below.
            projectData =
                    coreService.getProjectData(projectKey, new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
            logger.error("Error occurred while getting project data . " + e.getMessage());
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.Error);
            return response;
        }
        ProjectPath projectPath = projectData.getPath();

        boolean isProjectMember = false;
        try {
            // Membership is one of three alternatives; a false result only matters if the caller
            // is neither superuser nor project admin.
            isProjectMember =
                    coreService.isProjectMember(projectKey, currentUserData.key(),
                            new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
            logger.error("Error occurred while verifying project member ." + e.getMessage());
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.Error);
        }

        // Any one of superuser flag, admin of this project path or membership grants access; the
        // tests short-circuit left to right, so the admin lookup runs only for non-superusers.
        if (!currentUserData.getIsSuperUser()
                && !this.projectAdmin.get(sessionKey, currentUserData,
                        projectPath.toStringProjectPath()) && !isProjectMember) {
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.UnAuthorizedUser);
            return response;
        }
        // Validation comes after authorization, so an unauthorized caller gets UnAuthorizedUser
        // even when fields are blank.
        if (!isInputValid(request)) {
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.InvalidInput);
            return response;
        }
        try {
            PlanningFolderKey planningFolderKey =
                    new PlanningFolderKey(request.getPlanningFolderId());
            ArtifactKey featurekey = new ArtifactKey(request.getFeatureArtifactId());
            // Columns to load for each child artifact; execute itself reads only id, status,
            // planning folder, folder and points from each row.
            Set selectedColumns = getRuleFields();
            FolderList folders =
                    coreService.listFolders(planningFolderKey, true, new UserSessionKey[] { sessionKey });
            // Guids of every listed folder, used below to recognise when an artifact's old
            // planning folder is one of them.
            List<String> pfIds = new ArrayList<String>();

            // With no folders listed nothing is fetched, and the call still ends as Success with
            // an empty map.
            if (folders != null && folders.size() > 0) {
                FolderRow row = null;
                @SuppressWarnings("rawtypes")
                Iterator iter = folders.iterator();
                while (iter.hasNext()) {
                    row = (FolderRow) iter.next();
                    pfIds.add(row.getId().getGuid());
                }

                ArtifactDetailList artifacts =
                        trackerService.listChildrenArtifacts(projectKey, featurekey, selectedColumns, false,
                                planningFolderKey, true, true, null, false,
                                new UserSessionKey[] { sessionKey });

                // Buckets must exist before addResult, which only appends to existing keys; an
                // artifact whose chosen iteration has no bucket is dropped.
                response.setIterationFolder(folders, planningFolderKey);

                if (artifacts != null && artifacts.size() > 0) {
                    Iterator p = artifacts.iterator();
                    while (p.hasNext()) {
                        String artfplannedForIteration = null;
                        ArtifactDetailRow artifactRow = (ArtifactDetailRow) p.next();
                        String artfid = artifactRow.getId().getGuid();
                        String planid = artifactRow.getPlanningFolderId().getGuid();
                        String artfStatus = artifactRow.getStatus();
                        int artfPoints = artifactRow.getPoints();
                        // Only children whose folder is the requested story tracker are counted.
                        if (!artifactRow.getFolderId().getGuid().equals(request.getStorytrackerId())) {
                            continue;
                        }
                        // Each history row is read as old planning folder guid then new planning
                        // folder guid; the first row alone decides which branch below runs.
                        List<Object[]> artifactHistory =
                                planningFolderService.isArtifactMoved(artfid, new UserSessionKey[] { sessionKey });
                        if (artifactHistory.size() > 0 && !artifactHistory.isEmpty()) {
                            Object[] result = artifactHistory.get((0));
                            String old_pf = (result[0] != null) ? result[0].toString() : null;
                            String new_pf = (result[1] != null) ? result[1].toString() : null;
                            // The first row moved the artifact somewhere other than the requested
                            // folder R. With row (I1, I2) and I1 listed, it counts for I1; with
                            // row (R, I2) it counts for I2.
                            if (!planningFolderKey.getGuid().equals(new_pf)) {
                                // if old pf id already exists in pfIds list, then artifact moved from one
                                // iteration to another
                                if (old_pf != null && !old_pf.equals((planningFolderKey.getGuid()))
                                        && pfIds.contains(old_pf)) {
                                    artfplannedForIteration = old_pf;
                                } else {
                                    artfplannedForIteration = new_pf;
                                }
                            } else {
                                // The first row moved the artifact into R itself, so every row is
                                // scanned and the new folder of the last row leaving R wins; if
                                // none left R the value stays null.
                                for (Object[] rowData : artifactHistory) {
                                    old_pf = (String) rowData[0];
                                    new_pf = (String) rowData[1];
                                    if (old_pf != null && old_pf.equals(planningFolderKey.getGuid())) {
                                        artfplannedForIteration = new_pf;
                                    }
                                }
                            }
                        }
                        CompletedArtifact completedArtifact =
                                new CompletedArtifact(artfid, artfStatus, planid, artfPoints);
                        // No history or no deciding row: fall back to the current planning folder;
                        // if that is R itself there is no bucket and addResult drops it.
                        if (artfplannedForIteration == null) {
                            artfplannedForIteration = planid;
                            response.addResult(artfplannedForIteration, completedArtifact);
                        } else {
                            response.addResult(artfplannedForIteration, completedArtifact);
                        }
                    }
                }

            }
        } catch (NoSuchObjectException e) {
            // A missing object in any lookup of this block yields InvalidInput, a permission
            // denial yields UnAuthorizedUser, and any other exception yields Error.
            logger.error("Error occurred in fetching artifactPlanningFolder . " + e.getMessage(), e);
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.InvalidInput);
            return response;
        } catch (RBACPermissionDeniedException e) {
            logger.error("Permission Denied  . " + e.getMessage(), e);
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.UnAuthorizedUser);
            return response;
        } catch (Exception e) {
            logger.error("Error occurred in fetching artifactPlanningFolder . " + e.getMessage(), e);
            response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.Error);
            return response;
        }
        response.setType(GetStoryPlannedVsCompletedInReleaseResponseType.Success);
        return response;
    }

    /**
     * Column names passed to listChildrenArtifacts; the LinkedHashSet keeps them in insertion
     * order.
     */
    private Set getRuleFields() {
        Set<String> s1 = new LinkedHashSet<String>();
        s1.add("id");
        s1.add("status");
        s1.add("statusClass");
        s1.add("planningFolderId");
        s1.add("folderId"); // story belongs to what tracker
        s1.add("folderTitle");
        s1.add("estimatedEffort");
        s1.add("actualEffort");
        s1.add("points");
        return s1;
    }

    /**
     * isNotBlank rejects null, empty and whitespace-only values; projectId is not checked here
     * because it was already used to build the project key.
     */
    private boolean isInputValid(GetStoryPlannedVsCompletedInReleaseRequest request) {
        return StringUtils.isNotBlank(request.getPlanningFolderId())
                && StringUtils.isNotBlank(request.getStorytrackerId())
                && StringUtils.isNotBlank(request.getFeatureArtifactId());
    }

    @Override
    public Class<GetStoryPlannedVsCompletedInReleaseRequest> getInputClass() {
        return GetStoryPlannedVsCompletedInReleaseRequest.class;
    }
}

/*
 * Builds the release detail page. It loads the release for the current folder, puts its data,
 * title and association count on the request, and then fills the list for the tab named by the
 * selectedTab parameter. The found-in, resolved-in and planned tabs each load their artifact list
 * only when hasRequiredLicense accepts the ALM and trackers license set, and fall back to an empty
 * list on a missing license or a permission denial. The planned tab also exposes its columns and
 * warns when the result size equals the configured limit. Edit, delete and monitoring permission
 * maps are added last.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ViewReleaseAction extends AbstractAction
{

    public static final String RELEASE_LIST = "releaseList";
    public static final String FORM_FILTERBOX_FILTER = "Filter";
    public static final String FORM_FILTERBOX_RESET = "Reset";
    /**
     * Used only to log the planned-artifacts truncation warning.
     */
    private static final Logger smLogger = Logger.getLogger(ViewReleaseAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException
    {
        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey a_sessionKey = getSessionKey();
        ProjectPath a_projectPath = getProjectPath();
        FolderPath a_folderPath = getFolderPath();

        // The tracker application folder's view permission is computed once and passed both to
        // getReleaseData and to the page as hasPlanningFolderPermissions.
        FolderPath planningFolderPath = TrackerApplication.getApplicationFolder(a_projectPath);
        boolean hasPlanningFolderPermissions = AccessControl.hasPermission(request,
                TrackerAppFolderType.CATEGORY_VIEW.VIEW, planningFolderPath, true);
        ReleaseDO releaseData = frs.getReleaseData(a_folderPath, hasPlanningFolderPermissions, new UserSessionKey[]{a_sessionKey});
        request.setAttribute("releaseData", releaseData);
        request.setAttribute("hasPlanningFolderPermissions", hasPlanningFolderPermissions);
        request.setAttribute("pageTitle", releaseData.getTitle());
        // The release key is taken from the loaded data and reused for the association count and
        // for all three artifact queries.
        ReleaseKey releaseKey = ((ReleaseKey) releaseData.getId());
        ObjectUtil.setAssociationCount(request, releaseKey);
        // Any value other than the three tab names below, including null, loads no artifact list;
        // the equals calls on the literals keep null from throwing.
        String selectedTab = request.getParameter("selectedTab");

        // The three tab branches share this set as the license requirement for listing artifacts.
        Set<LicenseType> licenseTypes = new HashSet<LicenseType>(Arrays.asList(LicenseType.ALM, LicenseType.TRACKERS));

        if ("foundInArtifacts".equals(selectedTab))
        {
            ArtifactList foundInArtifactList;
            // Without the license, the tab shows an empty list rather than an error.
            if (!getAccessControlService().hasRequiredLicense(licenseTypes, new UserSessionKey[]{a_sessionKey}))
            {
                foundInArtifactList = new ArtifactList();
            }
            else
            {
                try
                {
                    foundInArtifactList = frs.listArtifactsFound(getProjectPath(), releaseKey, new UserSessionKey[]{a_sessionKey});
                }
                catch (RBACPermissionDeniedException e)
                {
                    foundInArtifactList = new ArtifactList();
                }
                catch (PermissionDeniedException e)
                {
                    foundInArtifactList = new ArtifactList();
                }
            }
            request.setAttribute("foundInArtifactList", foundInArtifactList);
        }
        else if ("resolvedInArtifacts".equals(selectedTab))
        {
            ArtifactList resolvedInArtifactList;
            if (!getAccessControlService().hasRequiredLicense(licenseTypes, new UserSessionKey[]{a_sessionKey}))
            {
                resolvedInArtifactList = new ArtifactList();
            }
            else
            {
                try
                {
                    resolvedInArtifactList = frs.listArtifactsResolved(getProjectPath(), releaseKey, new UserSessionKey[]{a_sessionKey});
                }
                catch (RBACPermissionDeniedException e)
                {
                    resolvedInArtifactList = new ArtifactList();
                }
                catch (PermissionDeniedException e)
                {
                    resolvedInArtifactList = new ArtifactList();
                }
            }
            request.setAttribute("resolvedInArtifactList", resolvedInArtifactList);
        }
        else if ("plannedTrackerArtifacts".equals(selectedTab))
        {
            // These are the default tracker columns for this request; the same names feed the
            // query as required columns and the page as both preferred column lists.
            String[] columns = TrackerFieldsUtil.getDefaultColumns(request, true);
            List<String> columnsList = Arrays.asList(columns);
            Set<String> requiredColumns = new HashSet<String>(columnsList);
            ArtifactList plannedArtifactList;

            if (!getAccessControlService().hasRequiredLicense(licenseTypes, new UserSessionKey[]{a_sessionKey}))
            {
                plannedArtifactList = new ArtifactList();
            }
            else
            {
                try
                {
                    plannedArtifactList = frs.listPlannedArtifacts(
                            a_projectPath, releaseKey, requiredColumns,
                            new UserSessionKey[]{a_sessionKey});
                    ConfigurationDO configDO = SfConfiguration.getConfiguration();
                    int artifactListLimit = configDO.getArtifactListLimit();
                    // A result exactly at the limit may have been cut off. With a limit of 500,
                    // for example, 500 rows warn while 499 do not; the null check covers a list
                    // that was never returned.
                    if (plannedArtifactList != null && plannedArtifactList.size() == artifactListLimit)
                    {
                        smLogger.warn("The returned number of rows exactly matched sf.artifactListLimit (" +
                                artifactListLimit + ") rows of artifacts - the result may have been truncated.");
                        SessionMessages.addSessionMessage(request,
                                new ActionMessage("warning.view_release.artifactLimit.reached", Integer.valueOf(artifactListLimit)));
                    }
                }
                catch (RBACPermissionDeniedException e)
                {
                    plannedArtifactList = new ArtifactList();
                }
                catch (PermissionDeniedException e)
                {
                    plannedArtifactList = new ArtifactList();
                }
                catch (SearchQuerySyntaxException e)
                {
                    throw new SfSystemException(e);
                }
            }

            request.setAttribute("preferredDefaultColumns", columnsList);
            request.setAttribute("preferredColumns", columnsList);
            request.setAttribute("plannedArtifactList", plannedArtifactList);
            request.setAttribute("displayPFAsLink", true);
            request.setAttribute("isPlannedArtifactList", "true");
            request.setAttribute("releaseKey", releaseKey);
            request.setAttribute("requiredColumns", requiredColumns);
        }
        // These maps are set after the tab branch, whatever tab was chosen.
        AccessControl.populatePermissionMap(request, ReleaseType.CATEGORY_EDIT.EDIT);
        AccessControl.populatePermissionMap(request, ReleaseType.CATEGORY_DELETE.DELETE);
        AccessControl.populatePermissionMapMonitoring(request);
        return mapping.findForward("viewRelease");
    }

    /**
     * Both hooks are overridden to return true, so the base action treats this page view as
     * history-enabled and trackable.
     */
    @Override
    protected boolean isHistoryEnabledAction()
    {
        return true;
    }

    @Override
    protected boolean isTrackableAction()
    {
        return true;
    }
}

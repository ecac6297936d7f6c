/*
 * Exposes tracker reporting queries and reporting-folder setup as a singleton EJB with
 * bean-managed concurrency. Every public operation except start and status first calls
 * verifyALMUser, which throws SfSystemException when the current user lacks the ALM license. The
 * three query methods then pass their filters unchanged to static TrackerReportQuery methods and
 * return the result. initialize uses the injected core service to create the reporting
 * application's root folder under a given root, but only when a folder of that name is not already
 * there. The status string is static, so all instances share it, and start sets it once the
 * container has built the bean.
 */
package com.galroto.ctf.reporting.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.reporting.service.ReportingService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.reporting.TrackerReportQuery;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.reporting.ArtifactGraphReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReportingAppFolderKey;
import com.jalvinex.sf.server.types.ReportingAppFolderType;
import com.jalvinex.sf.server.types.ReportingApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;

/**
 * With bean-managed concurrency the container takes no lock around these methods, so calls can run
 * at the same time.
 */
@Profiled
@Singleton
@Local(ReportingService.class)
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ReportingServiceImpl implements ReportingService {

    @EJB
    private AccessControlService accessControlService;
    @EJB
    private CoreService coreService;

    /**
     * Static, so one value is shared across every instance; it reads "Not started" until start
     * runs.
     */
    private static String smServiceStatus = "Not started";

    /**
     * Returns report rows grouped under string keys. The project, folder ids, filter map, release
     * and new/edited flags, sort columns, column filter and allTrackerRows flag all go to
     * TrackerReportQuery as given.
     */
    public Map<String, ArtifactReportList> executeTrackerReport(ProjectKey projectKey, String[] folderIds,
            Map filterMap, boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts,
            boolean editedArtifacts, String[] sortColumns, Collection columnFilter, boolean allTrackerRows,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // The license check must come first, so a user without ALM gets SfSystemException before
        // any report data is read.
        verifyALMUser();
        return TrackerReportQuery.executeTrackerReport(projectKey, folderIds, filterMap, useReportedInReleases,
                useFixedInReleases, newArtifacts, editedArtifacts, sortColumns, columnFilter, allTrackerRows);
    }

    /**
     * Returns counts instead of rows. It takes the same filters as executeTrackerReport, minus the
     * sort columns and the allTrackerRows flag.
     */
    public List executeTrackerArtifactCount(ProjectKey projectKey, String[] folderIds, Map filterMap,
            boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts, boolean editedArtifacts,
            Collection columnFilter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException {
        verifyALMUser();
        return TrackerReportQuery.getTrackerArtifactsCountList(projectKey, folderIds, filterMap,
                useReportedInReleases, useFixedInReleases, newArtifacts, editedArtifacts, columnFilter);
    }

    /**
     * The graph variant takes one Filter object in place of the filter map and the column filter.
     */
    public ArtifactGraphReportList executeTrackerGraphReport(ProjectKey projectKey, String[] folderIds,
            Filter filter, boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts,
            boolean editedArtifacts, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException {
        verifyALMUser();
        return TrackerReportQuery.executeTrackerGraphReport(projectKey, folderIds, filter, useReportedInReleases,
                useFixedInReleases, newArtifacts, editedArtifacts);
    }

    /**
     * Repeated calls are harmless: once the folder exists, doesFolderExist finds it by name under
     * rootFolderId and nothing more is created.
     */
    public void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey) {
        verifyALMUser();
        // initialize all application root folders
        try {
            String appFolderName = ReportingApplication.getApplicationFolderName();
            if (!coreService.doesFolderExist(rootFolderId, appFolderName)) {
                // The new folder gets a freshly generated ReportingAppFolderKey, the title
                // "Reports", a fixed description and the reporting app folder type.
                coreService.createFolderExtension(TfKeyGenerator.generateOldWay(ReportingAppFolderKey.class),
                        rootFolderId, appFolderName, "Reports", "Reporting application root folder.",
                        ReportingAppFolderType.getType());
            }
        } catch (NoSuchObjectException e) {
            // The checked exceptions from the lookup and the create are each wrapped in
            // SfSystemException, so the method declares no checked exceptions.
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            // If the folder already exists at creation time, that is treated as a failure and not
            // ignored.
            throw new SfSystemException(e);
        } catch (InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The container calls this once after injection; all it does is set the shared status string.
     */
    @PostConstruct
    public void start() {
        // This is where we should do any validation required to verify that the service is up and operating correctly
        // and fail otherwise
        smServiceStatus = "Service running";
    }

    /**
     * Returns "Not started" before start has run and "Service running" after it.
     */
    public String status() {
        // This is where we should do any validation required to verify that the service is up and operating correctly
        // and reflect the status in the returned string
        return smServiceStatus;
    }

    /**
     * Verifies that the current user has the required license.
     * 
     * @throws SfSystemException
     *             if the user does not have the required license to perform the functionality.
     */
    private void verifyALMUser() {
        // The access control service checks only LicenseType.ALM for the current user; any other
        // license type does not pass.
        if (!accessControlService.hasRequiredLicense(LicenseType.ALM)) {
            throw new SfSystemException("User does not have permission to perform this action");
        }
    }
}

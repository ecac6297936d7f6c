/*
 * Builds the package summary list for the current project's file release area and hands it to the
 * list view. It first sets display flags and permission maps on the request, then fetches the
 * filtered packages with their monitoring data. Each package then gets its release count and
 * latest release, both read from maps keyed by package id under the project's FRS application
 * folder. The finished list is prepared for rendering under the "frs"/"packageList" key pair.
 * Permission errors set a request flag, a bad filter adds a session message, and other service
 * errors are wrapped in SfSystemException.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageListFilter;
import com.jalvinex.sf.server.services.frs.PackageRow;
import com.jalvinex.sf.server.services.frs.PackageSummaryList;
import com.jalvinex.sf.server.services.frs.PackageSummaryRow;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Lists all the package summaries
 */
public class PackageSummaryListController
        implements Controller {

    /**
     * List key used both to look up the stored filter and to prepare the data list, so filter
     * state and list settings stay tied to the same "frs"/"packageList" pair.
     */
    public static final String PACKAGE_LIST = "packageList";
    /**
     * Column names set on the summary list; id and title come from the package row, numReleases
     * from the count map, and the three latest-release columns only get values when a latest
     * release key is found.
     */
    public static final String[] PACKAGE_LIST_COLUMNS =
                                      {"id", "title",
                                       "numReleases",
                                       "latestReleaseTitle",
                                       "latestReleaseMaturity",
                                       "latestReleaseDateCreated"};

    // implement Controller
    public void perform(ComponentContext componentContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException {
        // Display flags read by the list view; only the delete button depends on a permission
        // check, the rest are switched on unconditionally.
        request.setAttribute("showMonitorButton", Boolean.TRUE);
        request.setAttribute("showEditButton", Boolean.TRUE);
        // The delete button is shown only when the user holds the general package delete
        // permission; otherwise it is explicitly set to FALSE so the attribute is always present.
        if (AccessControl.hasGeneralPermission(request, PackageType.CATEGORY_DELETE.DELETE)) {
            request.setAttribute("showDeleteButton", Boolean.TRUE);
        } else {
            request.setAttribute("showDeleteButton", Boolean.FALSE);
        }
        request.setAttribute("showAddButton", Boolean.TRUE);
        request.setAttribute("selectAction", "selectPackages");
        request.setAttribute("selectModule", "frs");
        request.setAttribute("filterable", Boolean.TRUE);
        FrsService frs = ServiceUtil.getFrsService();
        // Each service call below receives this key wrapped in a one-element array.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        try {
            // Should be able to delete any package
            AccessControl.populatePermissionMapGeneral(request,
                                                PackageType.CATEGORY_DELETE.DELETE);
            // Should be able to edit any package
            AccessControl.populatePermissionMapGeneral(request,
                                                PackageType.CATEGORY_EDIT.EDIT);
            // Should be able to create packages under any FRS application
            AccessControl.populatePermissionMap(request,
                                                FrsAppFolderType.CATEGORY_CREATE.CREATE_PACKAGE);
            // Data for displaying monitors
            AccessControl.populatePermissionMapMonitoring(request);

            FilterableCollection filterables = new PackageListFilter();
            // The filter is built from request and stored state for this list; a FilterException
            // jumps to the catch below, so no list is prepared in that case.
            Filter filter = FilterManager.getFilter(request, "frs", PACKAGE_LIST, filterables);
            ProjectPath projectPath = RequestUtil.getProjectPath(request);
            // Packages for the project, each row carrying the id of the monitoring user so the
            // view can show monitor state.
            PackageList packageList = frs.listPackagesWithMonitoring(projectPath, filter,
                                                             new UserSessionKey[] {sessionKey});
            // Release counts and latest releases are both looked up under the FRS root folder key,
            // returned as maps keyed by package id.
            FolderPath frsRootFolder = FrsApplication.getApplicationFolder(projectPath);
            FolderKey frsRootFolderId = getCoreService().getFolderKey(frsRootFolder,
                                                               new UserSessionKey[] {sessionKey});
            // Get the release counts
            Map packageReleaseNum =
                getCoreService().getSubFolderCounts(
                        frsRootFolderId, ReleaseType.CATEGORY_VIEW.VIEW,
                        new UserSessionKey[] {sessionKey});
            // Get the latest releases
            Map packageLatestRelease =
                getCoreService().getLatestCreatedSubFolders(
                                                          frsRootFolderId,
                                                          ReleaseType.CATEGORY_VIEW.VIEW, null,
                                                          new UserSessionKey[] {sessionKey});
            PackageSummaryList packageSummaryList = new PackageSummaryList();
            packageSummaryList.setColumnNames(PACKAGE_LIST_COLUMNS);
            Locale userLocale = RequestUtil.getUserLocale(request);
            // One summary row is produced and added for every package row, whether or not it has
            // releases.
            for (int i = 0; i < packageList.getRowCount(); i++) {
                PackageRow packageRow = (PackageRow)packageList.get(i);
                PackageSummaryRow packageSummaryRow = new PackageSummaryRow();
                // The same id object is used as the key into both the count map and the
                // latest-release map.
                packageSummaryRow.setId((PackageKey)packageRow.getId());
                packageSummaryRow.setFolderPathString(packageRow.getPathString());
                packageSummaryRow.setProjectPathString(packageRow.getProjectPathString());
                packageSummaryRow.setTitle(packageRow.getTitle());
                packageSummaryRow.setDescription(packageRow.getDescription());
                packageSummaryRow.setMonitoringUserId(packageRow.getMonitoringUserId());

                // A missing count means the package has no entry in the count map: the row gets
                // numReleases 0 and no latest-release fields. Example: a package with no viewable
                // releases shows 0 and blank latest-release columns.
                Integer numReleases = (Integer)packageReleaseNum.get(packageRow.getId());
                if (numReleases != null) {
                    packageSummaryRow.setNumReleases(numReleases);
                    // The latest release is looked up only when a count exists; a null key leaves
                    // the count set but the latest-release fields empty.
                    ReleaseKey releaseKey = (ReleaseKey)packageLatestRelease.get(packageRow.getId());
                    if (releaseKey != null) {
                        // Release key is turned into a path, then the path into release data; this
                        // means two service calls per package, plus one more for the creator.
                        FolderPath releasePath =
                            getCoreService().getFolderPath(releaseKey,
                                                           new UserSessionKey[] {sessionKey});
                        ReleaseDO release =
                            frs.getReleaseData(releasePath, new UserSessionKey[] {sessionKey});
                        packageSummaryRow.setLatestRelease(releaseKey);
                        packageSummaryRow.setLatestReleasePath(releasePath);
                        packageSummaryRow.setLatestReleaseTitle(release.getTitle());
                        packageSummaryRow.setLatestReleaseDateCreated(release.getCreatedDate());
                        // Maturity is stored as text localized for the user's locale, not as the
                        // raw field value.
                        packageSummaryRow.setLatestReleaseMaturity(
                            FieldUtil.getI18NFieldValue(release.getMaturity(),
                                                        FrsApplication.getName(),
                                                        userLocale));
                        UserDO user =
                            ServiceUtil.getUserService().getUserData(
                                release.getCreatedBy(), new UserSessionKey[] {sessionKey});
                        packageSummaryRow.setLatestReleaseCreatedByUsername(user.getUsername());
                        packageSummaryRow.setLatestReleaseCreatedByFullName(user.getFullName());
                    }
                } else {
                    packageSummaryRow.setNumReleases(new Integer(0));
                }
                packageSummaryList.add(packageSummaryRow);
            }
            // The summary list is cast to DataList and prepared under the same module and key used
            // to fetch the filter.
            DataListUtil.prepareDataList(request, "frs", PACKAGE_LIST, (DataList)packageSummaryList);
        } catch (RBACPermissionDeniedException ex) {
            // Access denied
            request.setAttribute("permissioniDenied", Boolean.TRUE);
        } catch (PermissionDeniedException ace) {
            // Access denied
            request.setAttribute("permissioniDenied", Boolean.TRUE);
        } catch (InvalidUsernameException ex) {
            // Username and missing-object errors are not shown to the user; they are rethrown as
            // system exceptions.
            throw new SfSystemException(ex);
        } catch (NoSuchObjectException ex) {
            throw new SfSystemException(ex);
        } catch (FilterException fe) {
            // On an invalid filter only a session message is added; the list attribute is never
            // prepared for this request.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The core service is fetched from ServiceUtil on every call rather than held in a field.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}

/*
 * Prepares the release list view in one of two modes, chosen by the "searchMode" attribute of the
 * Tiles component context. In search mode it reuses a ReleaseList the caller put in the
 * "resultsList" request attribute, turns filtering off and switches to a search layout with
 * several controls hidden. Otherwise it fills the maturity and status option lists, permission
 * maps and the stored filter, then counts found and resolved artifacts per release for the
 * package. It then lists the package's releases with localized maturity, and adds per-folder file
 * counts. Permission failures hide the related-artifact columns or set a permissionDenied flag,
 * while missing objects and query syntax errors are wrapped in SfSystemException.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.frs.RelatedReleaseArtifactList;
import com.jalvinex.sf.server.services.frs.RelatedReleaseArtifactRow;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ReleaseListController implements Controller {

    /**
     * Filter key for this list; it has the same value as the "releaseList" literal used when
     * preparing the data lists below.
     */
    public static final String RELEASE_LIST = "releaseList";

    public void perform(
        ComponentContext componentContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext) throws ServletException, IOException {

        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        // The project's FRS application folder; both the maturity field lookup and the
        // planning-folder permission check are made against it.
        FolderPath appFolderPath = FrsApplication.getApplicationFolder(projectPath);

        // set some display properties for list
        request.setAttribute("showMonitorButton", Boolean.TRUE);
        // Default display flags for the normal list; the search branch overrides several of them.
        request.setAttribute("showDownloadButton", Boolean.TRUE);
        request.setAttribute("showEditButton", Boolean.TRUE);
        request.setAttribute("showDeleteButton", Boolean.TRUE);
        request.setAttribute("showAddButton", Boolean.TRUE);
        request.setAttribute("selectAction", "selectReleases");
        request.setAttribute("selectModule", "frs");
        request.setAttribute("showFileCounts", Boolean.TRUE);
        request.setAttribute("showRelatedArtifacts", Boolean.TRUE);
        request.setAttribute("showTitle", Boolean.TRUE);
        // Column count for the default layout; it drops to "9" when the related-artifact columns
        // are hidden for lack of permission.
        request.setAttribute("numCols", "10");
        request.setAttribute("showConfigureButton", Boolean.TRUE);

        Locale userLocale = RequestUtil.getUserLocale(request);

        // The attribute is turned into a string and parsed, so a null attribute becomes "null" and
        // means normal mode. Only a case-insensitive "true", for example "TRUE", selects search
        // mode.
        if (componentContext != null && Boolean.TRUE.equals(Boolean.valueOf(
            String.valueOf(componentContext.getAttribute("searchMode"))))) {
            // Filtering is disabled because the rows come from a search result, not from a filter
            // query.
            FilterManager.disableFiltering(request);

            // The results list must already be set by the caller under "resultsList"; it is cast
            // to ReleaseList.
            ReleaseList releaseList = (ReleaseList)request.getAttribute("resultsList");
            DataListUtil.prepareListForSearchMode(request, releaseList, "searchScore");
            // The search list is prepared under the separate key "releaseSearchList", keeping its
            // settings apart from the normal release list.
            DataListUtil.prepareDataList(
                request, "frs", "releaseList", releaseList, "releaseSearchList", false);

            // Search-mode overrides: add, monitor, file count, related artifact, title and
            // configure controls are turned off.
            request.setAttribute("showAddButton", Boolean.FALSE);
            request.setAttribute("showMonitorButton", Boolean.FALSE);
            request.setAttribute("showFileCounts", Boolean.FALSE);
            request.setAttribute("showRelatedArtifacts", Boolean.FALSE);
            //Display the Project and Package columns in Search list
            request.setAttribute("showProjectColumn", Boolean.TRUE);
            request.setAttribute("showPackageColumn", Boolean.TRUE);
            request.setAttribute("showTitle", Boolean.FALSE);
            request.setAttribute("numCols", "10");
            request.setAttribute("showConfigureButton", Boolean.FALSE);
        } else {
            FieldDO maturityField;
            try {
                FieldService fieldService = ServiceUtil.getFieldService();
                // Loads the "maturity" field of the FRS application folder; a missing folder or
                // field is rethrown as a system exception.
                maturityField = fieldService.getFieldData(getCoreService()
                    .getFolderKey(appFolderPath, new UserSessionKey[] {sessionKey}), "maturity",
                    new UserSessionKey[] {sessionKey});
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

            // store maturity enumeration
            List maturityNames = new ArrayList();
            List maturityValues = new ArrayList();

            // Fills the parallel names and values lists from the field's values, passing whether
            // the field is required and the user's locale.
            FilterUtil
                .populateFieldValues(maturityField.getFieldValues(), maturityNames, maturityValues,
                    maturityField.getIsRequired(), RequestUtil.getUserLocale(request));
            request.setAttribute("maturityList", maturityValues);
            // This names list is replaced by the localized list a few lines below.
            request.setAttribute("maturityNames", maturityNames);

            //Replace the first maturity name with the localized "none" value and localize the rest
            List cMaturityValues = new ArrayList(maturityValues.size());
            // The first name is replaced with the localized "none" text, and the loop starts at 1
            // to localize the rest. Example: names [n0, n1, n2] give [none, i18n(n1), i18n(n2)].
            // An empty names list still yields the single "none" entry.
            cMaturityValues.add(MessageUtil.renderString(userLocale, SfMainApplication.getName(), "value.none"));
            for (int i = 1; i < maturityNames.size(); i++) {
                cMaturityValues
                    .add(FieldUtil.getI18NFieldValue((String)maturityNames.get(i), FrsApplication.getName(),
                        userLocale));
            }
            request.setAttribute("maturityNames", cMaturityValues);

            // Status options are fixed to active and pending; their display names are localized
            // with the "Release.status." prefix in the same order.
            List statusList = new ArrayList();
            statusList.add("active");
            statusList.add("pending");
            List<String> statusNames = FilterUtil.getLocalizedStringList(request,
                FrsApplication.getName(), "Release.status.", new String[] {"active", "pending",});
            request.setAttribute("statusList", statusList);
            request.setAttribute("statusNames", statusNames);

            // Should be able to delete any release
            AccessControl.populatePermissionMapGeneral(request, ReleaseType.CATEGORY_DELETE.DELETE);
            // Should be able to edit any release
            AccessControl.populatePermissionMapGeneral(request, ReleaseType.CATEGORY_EDIT.EDIT);
            // Should be able to create releases under any package
            AccessControl
                .populatePermissionMap(request, PackageType.CATEGORY_CREATE.CREATE_RELEASE);
            // Data for displaying monitors
            AccessControl.populatePermissionMapMonitoring(request);
            
            // The filter stays null if it cannot be built; a session message is added and listing
            // continues with a null filter.
            Filter filter = null;
            try {
                FilterableCollection filterables = new ReleaseListFilter();
                filter = FilterManager.getFilter(request, "frs", RELEASE_LIST, filterables);
            } catch (FilterException fe) {
                SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
            }
            
            FolderPath packagePath = RequestUtil.getFolderPath(request);
            // The package key is used only for file counts; the package path drives the artifact
            // and release queries.
            FolderKey packageId = RequestUtil.getFolderKey(request);
            try {
                RelatedReleaseArtifactList artifactList =
                    frs.listFoundOrResolvedArtifacts(packagePath, null,
                        new UserSessionKey[] {sessionKey});
                // Separate per-release counters for the two relationship types; releases with no
                // related artifacts never get an entry.
                HashMap<ReleaseKey, Integer> foundArtifactMap = new HashMap<ReleaseKey, Integer>();
                HashMap<ReleaseKey, Integer> resolvedArtifactMap =
                    new HashMap<ReleaseKey, Integer>();
                for (Iterator i = artifactList.iterator(); i.hasNext();) {
                    RelatedReleaseArtifactRow row = (RelatedReleaseArtifactRow)i.next();
                    ReleaseKey id = row.getReleaseId();
                    String relName = row.getRelationshipName();
                    // Each row is matched by relationship name, and rows with any other name are
                    // ignored. Example: a release with two found rows and one resolved row ends
                    // with found=2 and resolved=1.
                    if (ArtifactReleaseRelationship.getRelationship().getName().equals(relName)) {
                        Integer foundCount = foundArtifactMap.get(id);
                        if (foundCount == null) {
                            foundArtifactMap.put(id, Integer.valueOf(1));
                        } else {
                            foundArtifactMap.put(id, Integer.valueOf(foundCount.intValue() + 1));
                        }
                    } else if (ArtifactResolvedReleaseRelationship.getRelationship().getName()
                            .equals(relName)) {
                        Integer resolvedCount = resolvedArtifactMap.get(id);
                        if (resolvedCount == null) {
                            resolvedArtifactMap.put(id, Integer.valueOf(1));
                        } else {
                            resolvedArtifactMap.put(id,
                                Integer.valueOf(resolvedCount.intValue() + 1));
                        }
                    }
                }
                request.setAttribute("foundArtifactMap", foundArtifactMap);
                request.setAttribute("resolvedArtifactMap", resolvedArtifactMap);
            } catch (RBACPermissionDeniedException ex) {
                // don't show columns if user does not have permission
                request.setAttribute("showRelatedArtifacts", Boolean.FALSE);
                // Without artifact permission the related-artifact columns are hidden and the
                // column count drops from 10 to 9.
                request.setAttribute("numCols", "9");
            } catch (PermissionDeniedException ace) {
                // don't show columns if user does not have permission
                request.setAttribute("showRelatedArtifacts", Boolean.FALSE);
                request.setAttribute("numCols", "9");
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }

            try {
                // Whether the user may view tracker folders in the application folder decides both
                // what listReleases returns and whether the view shows mapped planning folders.
                boolean getMappedPlanningFolders =
                    AccessControl.hasPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                        appFolderPath, true);

                ReleaseList releaseList;
                releaseList =
                    frs.listReleases(packagePath, filter, getMappedPlanningFolders,
                            new UserSessionKey[] {sessionKey});
                // Each row's raw maturity value is replaced with its localized text before the
                // list is prepared.
                for (Iterator i = releaseList.iterator(); i.hasNext();) {
                    ReleaseRow relRow = (ReleaseRow)i.next();
                    relRow.setMaturity(FieldUtil.getI18NFieldValue(relRow.getMaturity(),
                        FrsApplication.getName(), userLocale));
                }
                DataListUtil.prepareDataList(request, "frs", "releaseList", releaseList);
                // File counts are taken under the package key for files the user may view, and are
                // stored for the view's file count column.
                Map fileCounts =
                    getCoreService().getItemCounts(
                        packageId, FrsFileType.CATEGORY_VIEW.VIEW, new UserSessionKey[] {sessionKey});
                request.setAttribute("fileCounts", fileCounts);
                // The boolean is autoboxed into a Boolean request attribute.
                request.setAttribute("showMappedPlanningFolders", getMappedPlanningFolders);
            } catch (RBACPermissionDeniedException ex) {
                // inform user that they don't have permission
                request.setAttribute("permissionDenied", Boolean.TRUE);
            } catch (PermissionDeniedException ace) {
                // inform user that they don't have permission
                request.setAttribute("permissionDenied", Boolean.TRUE);
            } catch (SearchQuerySyntaxException e) {
                // Query syntax and missing-object errors are not reported to the user; they are
                // rethrown as system exceptions.
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * The core service is fetched from ServiceUtil on every call rather than held in a field.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

}

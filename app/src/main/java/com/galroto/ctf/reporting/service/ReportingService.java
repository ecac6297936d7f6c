/*
 * Declares tracker report queries over the given folders of a project: row lists per key, artifact
 * counts and graph data. Each takes flags for reported-in and fixed-in releases and for new and
 * edited artifacts, and may throw RBACPermissionDeniedException or SearchQuerySyntaxException.
 * filterMap, columnFilter and the returned count List are raw types, so the compiler checks none
 * of their element types.
 */
package com.galroto.ctf.reporting.service;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.reporting.ArtifactGraphReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the ReportingServiceImpl session bean.
 */
public interface ReportingService {

    /**
     * allTrackerRows and sortColumns shape the rows of the returned map, keyed by String.
     */
    Map<String, ArtifactReportList> executeTrackerReport(ProjectKey projectKey, String[] folderIds, Map filterMap,
            boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts, boolean editedArtifacts,
            String[] sortColumns, Collection columnFilter, boolean allTrackerRows, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    List executeTrackerArtifactCount(ProjectKey projectKey, String[] folderIds, Map filterMap,
            boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts, boolean editedArtifacts,
            Collection columnFilter, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException;

    /**
     * Takes a Filter object instead of the raw filterMap used by the two methods above.
     */
    ArtifactGraphReportList executeTrackerGraphReport(ProjectKey projectKey, String[] folderIds, Filter filter,
            boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts, boolean editedArtifacts,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey);

    /**
     * Returns a status String and takes no arguments, not even a session key.
     */
    String status();
}

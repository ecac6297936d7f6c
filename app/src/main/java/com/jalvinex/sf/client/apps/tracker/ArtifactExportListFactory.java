/*
 * Produces the detailed artifact list for an export, scoped either to one tracker or to a whole
 * project. Each constructor stores the container key as an attribute, along with the filter and
 * the set of columns to fetch. generateList reads these back on every call and picks the
 * tracker-service overload that matches the key's type. hasRequiredColumns and updateListColumns
 * let a caller test whether requested columns are already covered and add them to the same column
 * set.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.ExportListFactory;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper around artifact listing api for exporting artifact lists
 */
public class ArtifactExportListFactory extends ExportListFactory
{
    private static final long serialVersionUID = -186291275714766673L;
    private static final String CONTAINER_KEY_ATTR = "containerKey";
    private Set<String> mExportColumns = new HashSet<String>();


    public ArtifactExportListFactory(TrackerKey trackerKey, Filter filter, Set exportColumns) {
        setListFilter(filter);
        setAttribute(CONTAINER_KEY_ATTR, trackerKey);
        // The caller's set itself is kept, not copied, so later updateListColumns calls add into
        // that same set object; the empty HashSet from the field initializer is discarded.
        mExportColumns = exportColumns;
    }

    public ArtifactExportListFactory(ProjectKey projectKey, Filter filter, Set exportColumns) {
        setListFilter(filter);
        setAttribute(CONTAINER_KEY_ATTR, projectKey);
        mExportColumns = exportColumns;
    }

    @Override
    public CustomDataList generateList(HttpServletRequest request)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
        ObjectKey containerKey = (ObjectKey) getAttribute(CONTAINER_KEY_ATTR);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        TrackerService tracker = ServiceUtil.getTrackerService();
        // The argument order differs between the two calls: the tracker overload takes the columns
        // before the false flag, while the project overload takes the flag first.
        if (containerKey instanceof TrackerKey) {
            return tracker.listArtifactsDetailed((TrackerKey) containerKey, getListFilter(),
                                                 mExportColumns, false, sessionKey);
        } else if (containerKey instanceof ProjectKey) {
            return tracker.listArtifactsDetailed((ProjectKey) containerKey, getListFilter(), false,
                                                 mExportColumns, sessionKey);
        } else {
            // Reached when the stored key is null or is neither a tracker nor a project key.
            throw new SfSystemException("Unexpected value");
        }
    }

    public Collection getExportColumns() {
        return mExportColumns;
    }

    public void setExportColumns(Set exportColumns) {
        mExportColumns = exportColumns;
    }
    

    /**
     * Null returns false and an empty array returns true; otherwise every field must be in the
     * column set. For example, {a} against columns {a, b} is true, while {a, c} is false.
     */
    public boolean includesAll(String[] selectedFields) {
        if (selectedFields == null) {
            return false;
        }
        for (int i =0; i < selectedFields.length; i++) 
        {
            if (!mExportColumns.contains(selectedFields[i])) {
                return false;
            }                
        }
        return true;
    }

    @Override
    public void updateListColumns(String[] askedColumns) {
        // Adds into the set the constructor received; a null askedColumns makes Arrays.asList
        // throw NullPointerException.
        getExportColumns().addAll(Arrays.asList(askedColumns));
    }


    @Override
    public boolean hasRequiredColumns(String[] askedColumns) {
        return includesAll(askedColumns);
    }

}

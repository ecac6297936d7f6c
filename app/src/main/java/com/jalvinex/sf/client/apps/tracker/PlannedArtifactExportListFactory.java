package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.util.ExportListFactory;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessage;

/**
 * Export list of the artifacts planned for one release of a project. The column set is held by
 * reference, not copied.
 */
public class PlannedArtifactExportListFactory  extends ExportListFactory {

	private static final long serialVersionUID = -6522344511325394490L;
    /** Release key. */
	private ReleaseKey mReleaseKey = null;
	private ProjectPath mProjectPath = null;
	/** Columns to export. */
	private Set<String> mExportColumns = new HashSet<String>();

	/**
	 * Keeps the caller's set itself, so later column additions also change the caller's set.
	 */
	public PlannedArtifactExportListFactory(ProjectPath projectPath, ReleaseKey key, Set exportColumns) {
		mReleaseKey = key;
		mExportColumns = exportColumns;
		 mProjectPath = projectPath;
	}

    public com.jalvinex.sf.server.services.core.CustomDataList generateList(HttpServletRequest request)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        FrsService frs = ServiceUtil.getFrsService();

        ArtifactList plannedArtifactList;

        // Users without the ALM license get an empty list rather than an error.
        if (!getAccessControlService().hasRequiredLicense(LicenseType.ALM,new UserSessionKey[]{sessionKey})) {
			plannedArtifactList = new ArtifactList();
		} else {
            try {
                plannedArtifactList = frs.listPlannedArtifacts(
                		mProjectPath,
                        mReleaseKey,
                        mExportColumns,
                        new UserSessionKey[] { sessionKey });
                ConfigurationDO configDO = SfConfiguration.getConfiguration();
                int artifactListLimit = configDO.getArtifactListLimit();
                // A result exactly at the configured limit is treated as cut off and triggers a
                // session warning. For example, with a limit of 500, returning 500 rows warns and
                // 499 does not.
                if (plannedArtifactList != null && plannedArtifactList.size() == artifactListLimit) {
                	SessionMessages.addSessionMessage(request, new ActionMessage(
                			"warning.view_release.artifactLimit.reached",
                			artifactListLimit));
                }                		
            } catch (RBACPermissionDeniedException e) {
				// Permission denials of either kind silently yield an empty export. Query syntax
				// errors are rethrown unchecked.
				plannedArtifactList = new ArtifactList();
			} catch (PermissionDeniedException e) {
                plannedArtifactList = new ArtifactList();
            } catch (SearchQuerySyntaxException e) {
				throw new SfSystemException(e);
			}
		}
        
        return plannedArtifactList;
    }

    /**
	 * Returns the columns to export.
	 */
	public Collection getExportColumns() {
		return mExportColumns;
	}

	/**
	 * Set the columns this list query is to display artifact values for.
	 */
	public void setExportColumns(Set exportColumns) {
		mExportColumns = exportColumns;
	}

	/**
	 * Returns true if the specified array of column names is non-null and every one of its column names is among
	 * the columns currently exported.
	 */
	public boolean includesAll(String[] selectedFields) {
		// A null array never counts as included.
		if (selectedFields == null) {
			return false;
		}
		// An empty array returns true.
		for (int i = 0; i < selectedFields.length; i++) {
			if (!mExportColumns.contains(selectedFields[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the specified column names to the internal set of columns to display.
	 * 
	 * @param askedColumns
	 *            The columns to add.
	 */
	public void updateListColumns(String[] askedColumns) {
		// Adds to the live set. A null array throws NullPointerException.
		getExportColumns().addAll(Arrays.asList(askedColumns));
	}

	/**
	 * Determines if this list query's set of columns includes the specified ones.
	 * 
	 * @return <code>true</code> if this list contains all of the columns specified, other-wise <code>false</code>.
	 */
	public boolean hasRequiredColumns(final String[] askedColumns) {
		return includesAll(askedColumns);
	}

}

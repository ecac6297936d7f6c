/*
 * Fits the Team application into the generic ApplicationManager lifecycle. Enabling only writes a
 * debug log, and deleting an item or a folder always throws SfSystemException. Copying folders
 * hands the work to the team service and records the returned id map. The required licenses are
 * ALM and TRACKERS.
 */
package com.jalvinex.sf.server.apps.team;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Application manager for Team projects.
 * 
 */
public class TeamApplicationManager extends ApplicationManager
{
    public final static String APPLICATION_NAME = "team";
    
    private static Logger smLogger = Logger.getLogger(TeamApplicationManager.class);
    
    public void initialize(ApplicationMetaData applicationData)
		throws SfApplicationException
    {
        // Only the base class setup runs; no Team-specific state is prepared.
        super.initialize(applicationData);
    }

    /**
     * Does nothing.
     */
    public void enableApplication(ProjectKey id, FolderKey rootFolderId, boolean trackerTemplate)
    {
        if (smLogger.isDebugEnabled())
        {
            smLogger.debug("Team: enableApplication() (does nothing)");
        }        
    }

    public void deleteApplicationItem(IItem item, boolean deleteProjectContext)
    {
        // not implemented
        throw new SfSystemException();
    }

    public void deleteApplicationFolder(IFolder folder, boolean deleteProjectContext)
    {
        // not implemented
        throw new SfSystemException();
    }

    public void copyApplicationFolders(ProjectKey sourceProjectId, ProjectKey targetProjectId) throws NoSuchObjectException, RBACPermissionDeniedException
    {
        Map teamIdMap = null;
        try
        {
            // The copy runs with the current session's key, and the map it returns is passed
            // unchanged to CoreUtil.addInObjectsMap for the source and target project pair.
            teamIdMap = ServiceUtil.getTeamService().copyTeams(sourceProjectId.getGuid(), targetProjectId.getGuid(), new String[]{ServiceUtil.getAuthenticationService().getCurrentSessionKey().getGuid()});
        }
        catch (PermissionDeniedException e)
        {
            // A permission failure from the team service is rethrown as an unchecked
            // SfSystemException.
            throw new SfSystemException();
        }
        
        // Reached only when copyTeams returned normally, so teamIdMap holds its result here.
        CoreUtil.addInObjectsMap(sourceProjectId, targetProjectId, teamIdMap);
    }
    
    public Set<LicenseType> getRequiredLicenseSet()
    {
        // A new set is built on each call, holding both license types a project needs for this
        // application.
        Set requiredLicenseSet = new HashSet();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.TRACKERS);
        return requiredLicenseSet;
    }    
}

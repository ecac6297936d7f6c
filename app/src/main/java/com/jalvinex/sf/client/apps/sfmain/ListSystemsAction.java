/*
 * Builds the systems admin page, which shows SCM integrations, replica servers, pending SCM
 * requests and site linked applications across tabs chosen by the selectedTab parameter. Super
 * users must pass a global view check and then get every tab. Other users need the site-wide SCM
 * view or linked application view permission, and each permission-gated tab re-checks it.
 * Integrated SCM systems are loaded once and resolved to their full data by getSystemsData; that
 * map feeds both the replica grouping and the CSVN console links. Request counts, a progress cache
 * key and the integration creation flag are then set before forwarding to listSystems.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.services.scm.ReplicaRequestList;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryRequestList;
import com.jalvinex.sf.server.services.scm.SystemRequestList;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategy;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategyFactory;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Display all systems including integrated systems and scm systems.
 * <p>
 * Tile attributes set:
 * <ul>
 *   <li>selectedTabName - name of the selected tab</li>
 * </ul>
 * </p>
 */
public class ListSystemsAction extends AbstractAction {

    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)     
     */
    @Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {

	    String selectedTab = request.getParameter("selectedTab");
	    boolean hasScmPermission = false;
        boolean hasSwlaPermission = false;

        // Permission check
        if(isSuperUser()) {
            // Super users must still hold the global view permission. They then see both tabs and
            // may delete integrations, and with no tab requested the SCM tab opens first.
            requireGlobalViewPerm();
            hasScmPermission = true;
            hasSwlaPermission = true;
            request.setAttribute("integration_scm", true);
            request.setAttribute("integration_swla", true);
            request.setAttribute("integration_delete", true);            
            if(selectedTab == null || StringUtil.isEmpty(selectedTab)) {
                request.setAttribute("selectedTabName", "scmInt");
            }               
        } else {
        	hasScmPermission = AccessControl.hasSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SCM);      
        	hasSwlaPermission = AccessControl.hasSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SWLA);
            
            // if user has no scm and swla permission, user is not authorized to view the page
            if(hasScmPermission == false && hasSwlaPermission == false) {
                // A user holding neither view permission is refused before any service data is
                // read.
                throw new RBACPermissionDeniedException();
            } else {
                
                // Non-super users never get the delete option, whatever their view permissions.
                request.setAttribute("integration_delete", false);
                
                // set attributes for scm
                boolean displayScm = false;
                if(hasScmPermission) {
                    request.setAttribute("integration_scm", true);
                    if(selectedTab == null || StringUtil.isEmpty(selectedTab)) {
                        request.setAttribute("selectedTabName", "scmInt");
                    }                    
                    displayScm = true;
                } 
                
                // set attributes for swla
                if(hasSwlaPermission) {
                    request.setAttribute("integration_swla", true);
                    // Only a user with linked application view but no SCM view reaches this
                    // branch. An explicit request for the SCM tab is refused. Otherwise the linked
                    // applications are loaded and made the default tab, e.g. no selectedTab gives
                    // sitelinkedapp.
                    if(displayScm == false) {
                        if(selectedTab != null && selectedTab.equals("scmInt")) {
                            throw new RBACPermissionDeniedException();
                        }
                        // display swla
                        setLinkedApplication(request);
                        
                        if(selectedTab == null || StringUtil.isEmpty(selectedTab)) {
                            request.setAttribute("selectedTabName", "sitelinkedapp");
                        } 
                    } 
                }                   
            }
        }

        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        
        // Fetch integration and replica data
        List<ExternalSystem> systemsList = ServiceUtil.getIntegrationService().listExternalSystems("SCM", new UserSessionKey[] {sessionKey});
        request.setAttribute("integratedSystemsList", systemsList);

        // Maps each SCM system's GUID to its full data once, so the replica grouping and the
        // console URL building below reuse it instead of querying again.
        Map<String, ScmSystemDO> systems = getSystemsData(systemsList);
        
        Collection<ReplicaServerDO> replicaList = scm.listReplicas(true, new UserSessionKey[] {sessionKey});
        // Replicas are listed with the true flag and grouped under their master system's GUID for
        // the view.
        request.setAttribute("replicaServersMap", mapReplicaServersByExternalSystemKey(replicaList, systems));
        
        if(StringUtil.isEmpty(selectedTab) || "scmInt".equals(selectedTab)) {
            // Console links are built only when the SCM integrations tab is shown, either because
            // it was requested or because no tab was given.
            prepareCsvnConsoleUrls(request, systems.values());
        }

        // Tab counters are computed only for users with SCM view; super users always qualify,
        // since their flag was set above.
        if(hasScmPermission) {
            // number of pending scm integrations and replicas to display on tabs
	        request.setAttribute("pendingIntegrationsCount", new Integer(scm.getRepositoryRequestsCount(new UserSessionKey[] {sessionKey})));
            request.setAttribute("pendingReplicasCount", new Integer(scm.getReplicaRequestsCount(new UserSessionKey[] {sessionKey})));

            int systemReqsCnt = scm.getSystemRequestsCount(new UserSessionKey[] {sessionKey});
            int repoAccessReqsCnt = scm.getRepositoryAccessRequestsCount(new UserSessionKey[] {sessionKey});
            request.setAttribute("systemReqsCount", new Integer(systemReqsCnt));
            request.setAttribute("repoAccessReqsCount", new Integer(repoAccessReqsCnt));
            // The access requests tab covers both system and repository access requests, so its
            // badge is their sum, e.g. 3 system plus 2 repository requests gives 5.
            request.setAttribute("totalAccessReqsCount", new Integer(systemReqsCnt+repoAccessReqsCnt));
        }
        
        // The tab name comes from the request, so each gated tab checks its permission again here.
        // A direct link to a tab the user may not see is refused, even though the defaults above
        // never pick it.
        if("integrationRequests".equals(selectedTab))  {
            // make sure that a user without required permission can not view this tab
            if(!isSuperUser() && !hasScmPermission) throw new RBACPermissionDeniedException();
            
	        RepositoryRequestList requestsList = scm.listRepositoryRequests(new UserSessionKey[] {sessionKey});
	        DataListUtil.prepareDataList(request, "scm", "scmRequestsList", (DataList) requestsList);
			request.setAttribute("scmRequestsList", requestsList);
	    } else if("replicaRequests".equals(selectedTab)) {
            // make sure that a user without required permission can not view this tab
            if(!isSuperUser() && !hasScmPermission) throw new RBACPermissionDeniedException();
            ReplicaRequestList requestsList = scm.listReplicaRequests(new UserSessionKey[] {sessionKey});
            DataListUtil.prepareDataList(request, "scm", "scmReplicaRequestsList", (DataList) requestsList);
            request.setAttribute("scmReplicaRequestsList", requestsList);
        } else if("scmAccessRequests".equals(selectedTab)) {
            // make sure that a user without required permission can not view this tab
            if(!isSuperUser() && !hasScmPermission) throw new RBACPermissionDeniedException();
            
            //-----------------------   Repository Access Request section  ----------------------------
            RepositoryAccessRequestList accessRequestList = scm.listRepositoryAccessRequests(new  UserSessionKey[] {sessionKey});
            request.setAttribute("scmAccessRequestsList", accessRequestList);
            
            //-----------------------   System Request section (tab) -----------------------
            SystemRequestList systemRequestList = scm.listSystemRequests(new  UserSessionKey[] {sessionKey});
            // sort the system requests by id
            DataListComparator comparator = new ColumnComparator("id", DataListSortOrder.ASCENDING);
            // System requests are sorted ascending by their id column before being set. The other
            // lists are handed to the view as returned.
            DataListSorter dataListSorter = new DataListSorter();
            dataListSorter.addComparator(comparator);
            dataListSorter.sort((DataList) systemRequestList);
            request.setAttribute("scmSystemRequestsList", systemRequestList);
        }  else if ("sitelinkedapp".equals(selectedTab)) {
            // make sure that a user without required permission can not view this tab
            if(!isSuperUser() && !hasSwlaPermission) throw new RBACPermissionDeniedException();
            setLinkedApplication(request);
        }

        // Add the Progress Bar Cache Key to the tiles context
        String progressCacheKey = CacheManager.storeObject(CacheGroup.SFMAIN, request, null);
        request.setAttribute("progressCacheKey", progressCacheKey);
        
        // check if the isIntegrationServersCreationDisabled parameter is enabled
        ConfigurationDO config = SfConfiguration.getConfiguration();
		boolean isIntegrationsDisabled = config.getIsIntegrationServersCreationDisabled();		
        request.setAttribute("isIntegrationServersCreationDisabled", isIntegrationsDisabled);

        return actionMapping.findForward("listSystems");
	}

    /**
     * Loads the site-level linked applications with the current session key and exposes them as
     * siteLinkedAppList. It can run both for the default linked application tab and for an
     * explicit request of that tab.
     */
    private void setLinkedApplication(HttpServletRequest request) throws RBACPermissionDeniedException {
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        LinkedApplicationList linkedApplicationList = linkedApplications.listSiteLinkedApplications(new UserSessionKey[] {getSessionKey()});
        request.setAttribute("siteLinkedAppList", linkedApplicationList);
    }

    /**
     * @param systemsList
     * @return System details from their IDs.
     */
    private Map<String, ScmSystemDO> getSystemsData(
            List<ExternalSystem> systemsList) {
        // Sized to the input list, but entries that are not SCM systems are dropped, so the map
        // can hold fewer entries than the list.
        Map<String, ScmSystemDO> systems = new HashMap<String, ScmSystemDO>(systemsList.size());
        for (Iterator i = systemsList.iterator(); i.hasNext();) {
            ExternalSystem row = (ExternalSystem) i.next();
            try {
                // Each row costs one integration service call. A system missing at lookup time is
                // raised as a system error rather than skipped.
                ExternalSystemDO system = ServiceUtil.getIntegrationService().getExternalSystemData(new ExternalSystemKey(row.getId()), new UserSessionKey[] {getSessionKey()});
                // Keyed by the GUID of the system id, which is the key the replica grouping uses
                // to find a replica's master.
                if(system instanceof ScmSystemDO) systems.put(system.getId().getGuid(), (ScmSystemDO) system);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
        return systems;
    }

    private void prepareCsvnConsoleUrls(HttpServletRequest request, Collection<ScmSystemDO> systemsList) {
        Map<String, String> csvnConsoleUrlMap = new HashMap<String, String>();
        for (ScmSystemDO system : systemsList) {
            NamedValues adapterParams = system.getAdapterParams(); 

            String isCsvn = adapterParams.get("isCSVN");            
            // Only systems whose isCSVN adapter parameter parses as true get a console URL; a
            // missing or non-true value parses as false.
            if (Boolean.parseBoolean(isCsvn)) {
                String host = adapterParams.get("HostName");
                String port = ":" + adapterParams.get("HostPort");
                String ssl = adapterParams.get("HostSSL");
                boolean isSsl = Boolean.parseBoolean(ssl);
                String protocol = isSsl ? "https://" : "http://";
    
                String consoleUrl = protocol + host;
                if ((isSsl && ":443".equals(port)) || (!isSsl && ":80".equals(port))) port = "";
                consoleUrl += port + "/csvn";
                // This map is keyed by the id's toString form, not by the GUID used in the other
                // maps.
                csvnConsoleUrlMap.put(system.getId().toString(), consoleUrl);
            }            
        }
        request.setAttribute("csvnConsoles", csvnConsoleUrlMap);        
    }

    /**
	 * @param replicaList
	 * @return Replica servers grouped by external system GUID.
	 */
	private Map<String, Collection<ReplicaDescriptor>> mapReplicaServersByExternalSystemKey(
			Collection<ReplicaServerDO> replicaList, Map<String, ScmSystemDO> systems) {
		Map<String, Collection<ReplicaDescriptor>> result = new HashMap<String, Collection<ReplicaDescriptor>>();
		
		try {
		// Locate/create the entry in the map for the replica server
		for (Iterator itrServers = replicaList.iterator(); itrServers.hasNext();) {
			ReplicaServerDO replica = (ReplicaServerDO) itrServers.next();
            ExternalSystemKey key = replica.getMasterSystemId();
            // Every replica creates or reuses the list for its master's GUID. A master therefore
            // appears in the map even when none of its replicas qualify for a descriptor.
            Collection<ReplicaDescriptor> r = result.get(key.getGuid());
			if (r == null) {
				r = new ArrayList<ReplicaDescriptor>();
				result.put(key.getGuid(), r);
            }
			
			// Only replicas with a master adapter name and a known master system get a descriptor
			ScmSystemDO system = null;
			// The assignment inside the condition runs only when the adapter name is non-empty.
			// The replica is skipped if its master is not among the SCM systems loaded earlier.
			if (!StringUtil.isEmpty(replica.getMasterSystemAdapterName())
					&& (system =  systems.get(key.getGuid())) != null) {
				// The replication strategy is chosen from the master system's data. Any
				// NoSuchObjectException raised in the loop is rethrown below as an unchecked
				// SfSystemException.
				ReplicaStrategy strategy = ReplicaStrategyFactory.getInstance().get(system);
				r.add(new ReplicaDescriptor(replica, strategy));
			}
		}
		return result;
	} catch (NoSuchObjectException e) {
		throw new SfSystemException(e);
		}
    }
	/**
	 * Immutable pairing of a replica server with the replication strategy of its master system,
	 * handed to the page inside the replicaServersMap lists. Only code in this package can
	 * construct one.
	 */
	public static class ReplicaDescriptor {
		private final ReplicaServerDO data;
		private final ReplicaStrategy strategy;
		ReplicaDescriptor(ReplicaServerDO newData, ReplicaStrategy newStrategy) {
			data = newData;
			strategy = newStrategy;
		}
		public ReplicaServerDO getData() {
			return data;
		}
		public ReplicaStrategy getStrategy() {
			return strategy;
		}
	}
	
}

/*
 * Builds a per-user license report for every user returned by the user service. Each user is
 * classified as deleted, limited or standard by checking, project by project, whether every role
 * the user holds grants only operations inside the limited-user definition. protectedExecute
 * creates one LicenseData that carries the running totals and a cache of role verdicts through
 * getUserDetailList and isLimitedOnProject. It then exposes the rows and totals to the page. When
 * the form is submitted with "generateReport", generateReport turns the same rows into a text file
 * via getReportContent and streams it as a download, and only after that are the page attributes
 * set.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.OperationClusterUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays user details from the License. 
 */ 
public class CheckLicenseAction extends AbstractAction {
    public CheckLicenseAction() {
        super();
    }

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {

        // Global view permission gates the whole page; global edit permission is checked later and
        // only on the report path.
        requireGlobalViewPerm();

        // Initialize License data
        LicenseData licenseData = new LicenseData();
        
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        // The list must be built before the report or any attribute, because building it is what
        // fills the counters and the role cache held in licenseData.
        DataList dataList = this.getUserDetailList(userSessionKey, licenseData);
        DataListUtil.prepareDataList(request, "sfmain", "userCustomList", dataList);

        if (isSubmitted()) {
            if ("generateReport".equals(getSubmittedValue())) {
                // Edit permission is required only on this path, and it is checked after the user
                // list and counts have already been built.
                this.requireGlobalEditPerm();
                // generate report
                this.generateReport(request, response, dataList, licenseData);
            }
        }

        // These counts are read back from licenseData, so they hold values only because
        // getUserDetailList ran above; the page receives them as strings.
        request.setAttribute("limitedUserCount", String.valueOf(licenseData.getLimitedUserCount()));
        request.setAttribute("standardUserCount", String.valueOf(licenseData.getStandardUserCount()));
        request.setAttribute("adminUserCount", String.valueOf(licenseData.getAdminUserCount()));
        request.setAttribute("deletedUserCount", String.valueOf(licenseData.getDeletedUserCount()));
        request.setAttribute("noProjectUserCount", String.valueOf(licenseData.getNoProjectUserCount()));
        request.setAttribute("limitedUserClusters", licenseData.getLimitedUserClusters());

        return findForward(mapping, "showUserList");
    }
    
    /**
     * Walks every user from listUsers(null, false, ...) and, for each user, every project from
     * RequestUtils.getUserProjectList(). It splits those projects into a standard map and a
     * limited map of project GUID to title. The returned rows follow the seven column names set
     * below, and the five totals are written into licenseData only after the loop ends.
     */
    private DataList getUserDetailList(final UserSessionKey userSessionKey, LicenseData licenseData) {
        UserList userList;
        try {
            userList = getUserService().listUsers(null, false, new UserSessionKey[] {userSessionKey});
        } catch (SearchQuerySyntaxException e) {
            // The search syntax exception is checked, so it is rethrown as an unchecked system
            // exception that aborts the request.
            throw new SfSystemException(e);
        }
        
        int limitedUserCount = 0;
        int standardUserCount = 0;
        int adminUserCount = 0;
        int deletedUserCount = 0;
        int noProjectUserCount = 0;
        
        RBACService rbacService = ServiceUtil.getRBACService();
        DataList dataList = new GenericDataList();
        
        // Column order is a contract: getReportContent reads rows by index (0 full name, 2 limited
        // flag, 5 standard map, 6 limited map).
        dataList.setColumnNames(new String[] {"fullname", "usernane", "limiteduser", "sfadmin", "status", "standardprojects", "limitedprojects"});
        
        for (int i = 0; i < userList.size(); i++) {
            // Fresh maps are created for each user; keying them by project GUID means a project
            // appears once per map even if two projects share a title.
            HashMap limitedProjectTitle = new HashMap();
            HashMap standardProjectTitle = new HashMap();
            
            UserRow userRow = (UserRow) userList.get(i);
            // The project list is fetched again for each user, and roles are looked up for each
            // user and project pair, so the work grows as users times projects, reduced only by
            // the role cache.
            ProjectList projectList = RequestUtils.getUserProjectList();

            for (int j = 0; j < projectList.size(); j++) {
                ProjectRow projectRow = (ProjectRow) projectList.get(j);
                
                // A project goes into the limited map when isLimitedOnProject returns true; a user
                // with no roles on a project gets an empty role list, which also returns true.
                if (this.isLimitedOnProject(userSessionKey,
                        rbacService.listRolesByUser(userRow.getUsername(), projectRow.getPath(), new UserSessionKey[] {userSessionKey}),
                        licenseData)) {
                    // put this project in the limited project list
                    limitedProjectTitle.put(projectRow.getId().getGuid(), projectRow.getTitle());
                } else {
                    standardProjectTitle.put(projectRow.getId().getGuid(), projectRow.getTitle());
                }
            }
            
            // This column holds the string "true", "false" or null rather than a Boolean, and
            // getReportContent parses it back with Boolean.valueOf.
            String isUserLimited = Boolean.FALSE.toString();
            
            // The three branches are exclusive, so each user adds to exactly one of the deleted,
            // limited or standard totals; admins are counted inside standard and no-project users
            // inside limited.
            if (userRow.getStatus().equals("Removed")) {
                // deleted users are counted separately and are neither limited nor standard.
                isUserLimited = null;
                deletedUserCount++;
            } else if (standardProjectTitle.size() == 0 && !userRow.getIsSuperUser()) {
                isUserLimited = Boolean.TRUE.toString();
                limitedUserCount++;
                
                // This is reached only when both maps are empty, which means the project list
                // itself was empty, since every project goes into one map or the other.
                if (limitedProjectTitle.size() == 0) {
                    noProjectUserCount++;
                }
            } else {
                standardUserCount++;
                
                if (userRow.getIsSuperUser()) {
                    adminUserCount++;
                }
            }
            
            GenericDataRow dataRow = new GenericDataRow();
            dataRow.add(userRow.getFullName());
            dataRow.add(userRow.getUsername());
            dataRow.add(isUserLimited);
            dataRow.add(Boolean.valueOf(userRow.getIsSuperUser()));
            // The stored status "Removed" is shown as "Deleted"; every other status passes through
            // unchanged.
            dataRow.add(userRow.getStatus().equals("Removed") ? "Deleted" : userRow.getStatus());
            dataRow.add(standardProjectTitle);
            dataRow.add(limitedProjectTitle);
            
            dataList.add(dataRow);
        }
        
        licenseData.setLimitedUserCount(limitedUserCount);
        licenseData.setStandardUserCount(standardUserCount);
        licenseData.setAdminUserCount(adminUserCount);
        licenseData.setDeletedUserCount(deletedUserCount);
        licenseData.setNoProjectUserCount(noProjectUserCount);
        
        return dataList;
    }
    
    /**
     * Returns true only if every role in roleList is limited, and stops at the first role that is
     * not. A role is limited when the union of operations from all its clusters is a subset of
     * licenseData.getLimitedUserOperations(). Verdicts are cached by role GUID as "true"/"false"
     * strings in licenseData, so a role is computed at most once across all users and projects in
     * the request. An empty role list returns true.
     */
    private boolean isLimitedOnProject(final UserSessionKey userSessionKey, RoleList roleList, LicenseData licenseData) {
        boolean returnValue = true;
        HashMap roleOperationCache = licenseData.getRoleOperationCache();
        
        for (int i = 0; i < roleList.size(); i++) {
            RoleRow roleRow = (RoleRow) roleList.get(i);
            
            // A null value means this role has not yet been evaluated in this request.
            String isRoleLimited = (String) roleOperationCache.get(roleRow.getId().getGuid());
            
            if (isRoleLimited == null) {
                // calculate the value
                RBACService rbacService = ServiceUtil.getRBACService();
                // Only the cluster names, which are the map keys, are used. Each name is expanded
                // to its operations, and the union is collected in a set so that shared operations
                // count once.
                Set currentPermissionCluster = rbacService.listClusters(roleRow.getId(), new UserSessionKey[] {userSessionKey}).keySet();
                Set currentPermission = new HashSet();
                
                for (Iterator iter = currentPermissionCluster.iterator(); iter.hasNext();) {
                    String clusterName = (String) iter.next();
                    
                    try {
                        Operation[] clusterOperations = OperationClusterUtil.getClusterOperations(clusterName);
                        
                        for (int j = 0; j < clusterOperations.length; j++) {
                            currentPermission.add(clusterOperations[j]);
                        }
                    } catch (NoSuchOperationClusterException e) {
                        // An unknown cluster name aborts the whole page rather than being skipped.
                        throw new SfSystemException(e);
                    }
                }
                
                int currentPermissionSize = currentPermission.size();

                Set limitedOperationSet = licenseData.getLimitedUserOperations();
                // This is a subset test by shrinkage. For a role with operations {A, B, C} and a
                // limited set {A, B}, the size drops from 3 to 2, so the role is not limited. For
                // a role with {A, B} it stays at 2, so the role is limited. A role with no
                // clusters stays at 0 and also counts as limited.
                currentPermission.retainAll(limitedOperationSet);
                
                int retainedPermissionSize = currentPermission.size();
                
                if (currentPermissionSize > retainedPermissionSize) {
                    // current role is not a subset of limited role.
                    // hence not all operations in existing role are available in
                    // limited role definition.
                    roleOperationCache.put(roleRow.getId().getGuid(), Boolean.FALSE.toString());
                    returnValue = false;
                    // Roles after this one in the list stay unevaluated and uncached until they
                    // are met in a later call.
                    break;
                } else {
                    roleOperationCache.put(roleRow.getId().getGuid(), Boolean.TRUE.toString());
                }
            } else if (isRoleLimited.equals(Boolean.FALSE.toString())) {
                returnValue = false;
                break;
            }
        }
        
        // Writes back the same map instance that was updated in place above.
        licenseData.setRoleOperationCache(roleOperationCache);
        
        return returnValue;
    }
    
    /**
     * Stores the report text in client-side file storage as UTF-8 and streams it to the response
     * under the fixed name export_filename.txt. The finally block then removes the stored copy
     * whether or not the download succeeded.
     */
    private void generateReport(final HttpServletRequest request, final HttpServletResponse response,
            final DataList dataList, LicenseData licenseData) {

        String filename = "export_filename.txt";
        GuidKey guidKey = null;
        RawFileStorage rawFileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
        
        try {
            guidKey = rawFileStorage.storeTextFile(this.getReportContent(dataList, licenseData, getLocale(request)), "utf-8");
            SfResponseUtil.doFileDownload(request, response, null, filename, guidKey, true);
        } catch (IOException e) {
            throw new SfSystemException(e);
        } finally {
            // guidKey stays null if storing failed, and then nothing is deleted; a file already
            // missing at delete time is ignored, so cleanup cannot replace the outcome of the
            // download.
            try {
                if (guidKey != null) {
                    rawFileStorage.deleteStoredFile(guidKey);
                }
            } catch (FileNotFoundException e) {
                // Ignore
            }
        }
    }

    /**
     * Writes the three totals, then the limited-user definition as localized cluster names looked
     * up in the "RBAC" messages under "Cluster." plus the cluster name. It then writes one block
     * per row with the full name, user type and both project title lists.
     */
    private String getReportContent(final DataList dataList, LicenseData licenseData, final Locale locale) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Standard Users: " + licenseData.getStandardUserCount() + " (including " + licenseData.getAdminUserCount() + " SF Admins)\n");
        stringBuffer.append("Limited Users:  " + licenseData.getLimitedUserCount() + " (including " + licenseData.getNoProjectUserCount() + " users with no project)\n");
        stringBuffer.append("Deleted Users:  " + licenseData.getDeletedUserCount() + "\n");
        stringBuffer.append("\n");
        stringBuffer.append("Limited User Definition:\n");
        
        String[] limitedUserClusters = licenseData.getLimitedUserClusters();

        for (int i = 0; i < limitedUserClusters.length; i++) {
            String limitedUserCluster = limitedUserClusters[i];
            stringBuffer.append("  " + MessageUtil.renderString(locale, "RBAC", "Cluster." + limitedUserCluster) + "\n");
        }
        
        stringBuffer.append("\n");
        
        for (Iterator iter = dataList.iterator(); iter.hasNext();) {
            GenericDataRow dataRow = (GenericDataRow) iter.next();
            
            // The map values are project titles; a HashMap has no stable order, so the titles can
            // be listed in any order.
            HashMap standardProjects = (HashMap) dataRow.get(5);
            HashMap limitedProjects = (HashMap) dataRow.get(6);
            
            String userType = "standard";
            // Deleted users hold null in this column, and Boolean.valueOf(null) is false, so they
            // print as "standard".
            if (Boolean.valueOf((String) dataRow.get(2)).booleanValue()) {
                userType = "limited";
            }
            
            stringBuffer.append("USER: " + dataRow.get(0) + " TYPE: " + userType + "\n");
            stringBuffer.append("---------------------------------------------------------\n");
            stringBuffer.append("Standard Projects: " + StringUtil.join((String[]) standardProjects.values().toArray(new String[0]), ", ") +"\n");
            stringBuffer.append("Limited Projects: " + StringUtil.join((String[]) limitedProjects.values().toArray(new String[0]), ", ") +"\n");
            stringBuffer.append("\n");
        }
        
        return stringBuffer.toString();
    }
}

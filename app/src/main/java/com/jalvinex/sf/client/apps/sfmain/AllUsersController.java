/*
 * Builds the request attributes for the site-wide user list page. perform reads the caller's
 * session, license types and permissions. It then fetches one database page of users from the user
 * service, using the fixed column list, the request's filter parameters and the list's sort and
 * paging preferences. Each returned UserData becomes a UserRow through getUserRow, and the rows go
 * into a UserList that is handed to DataListUtil.prepareDataList. After that, matching name and
 * value lists for the status and license-type filters, plus the create, delete, edit and admin
 * permission data, are placed on the request, and filtering is enabled last.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.user.UserData;
import com.jalvinex.sf.client.apps.user.query.listpage.UserListPageQueryUtil;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterDeletedException;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AllUsersController implements Controller {
    /**
     * Static, so every request shares it; each reserved username maps to itself, and the whole map
     * is exposed to the page as specialUsernames.
     */
    private static final Map<String, String> smSpecialUsernameMap = new HashMap<String, String>();

    /**
     * Raw status values in the same order as the localized names built in perform (Active,
     * Pending, Disabled, Removed), so statusValues and statusNames line up by index.
     */
    private static final List<String> smStatusValues = new ArrayList<String>();

    /**
     * Unlike the two static lists, this is an instance field, and perform replaces it on each call
     * with the license types the user service returns for the current session.
     */
    private List<String> smLicenseTypeValues = new ArrayList<String>();

    static {
        smSpecialUsernameMap.put("system", "system");
        smSpecialUsernameMap.put("nobody", "nobody");
        smSpecialUsernameMap.put("guest", "guest");
        smSpecialUsernameMap.put("admin", "admin");
        smSpecialUsernameMap.put("scmviewer", "scmviewer");
        smSpecialUsernameMap.put("scmadmin", "scmadmin");
        smStatusValues.add(UserStatus.ACTIVE.getValue());
        smStatusValues.add(UserStatus.PENDING.getValue());
        smStatusValues.add(UserStatus.DISABLED.getValue());
        smStatusValues.add(UserStatus.REMOVED.getValue());
    }

    public void perform(ComponentContext tileContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        Set<String> validLicenseTypes = ServiceUtil.getUserService().getLicenseTypes( new UserSessionKey[]{ sessionKey });
        // The list's order follows the set's iteration order; the same list later feeds both the
        // localized license names and the raw values, so the two stay aligned.
        this.smLicenseTypeValues = validLicenseTypes.stream().map( v -> v.toString() ).collect( Collectors.toList() );

        // get the object to use to filter
        Filter filter = null;

        try {
            FilterableCollection filterables = new UserListFilter();
            // A FilterException is not rethrown: the session gets an invalid-filter message and
            // the page still renders.
            filter = FilterManager.getFilter(request, "sfmain", "userDataList", filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        UserDO userData = SessionManager.getUserData(request);
        // If the session holds no user data, the caller is treated as not a super user.
        boolean isSuperUser = (userData != null) ? userData.getIsSuperUser() : false;
        // For a non-super user, site-wide list permission decides whether any rows are fetched at
        // all.
        boolean hasUserListPermission =
                AccessControl
                        .hasSiteWideGeneralPermission(request, UserType.CATEGORY_VIEW.LIST);

        UserList userDataList = null;
        PaginatedData<UserData> userList = null;
        try {
            // These are the columns requested from the service; getUserRow reads the matching
            // fields back from each returned UserData.
            List<String> selectedColumns = new ArrayList<String>();
            selectedColumns.add( "id" );
            selectedColumns.add( "username" );
            selectedColumns.add( "fullName" );
            selectedColumns.add( "companyName" );
            selectedColumns.add( "email" );
            selectedColumns.add( "restrictedUser" );
            selectedColumns.add( "superUser" );
            selectedColumns.add( "status" );
            selectedColumns.add( "licenseType" );
            
            Map<String, String[]> filterParams = Collections.EMPTY_MAP;
            try {
                // When the stored filter was deleted, FilterDeletedException leaves the empty map
                // in place, so the query runs with no filter parameters.
                filterParams = FilterUtil.getFilterParams(request, "sfmain", "userDataList");
            }
            catch (FilterDeletedException e) {
                // Do nothing- filterParams already set to empty Map.
            }
        
            // Cloning hands the query helpers below a copy rather than the preferences object
            // DataListUtil returned.
            MultiSortListPreferences listPrefs = (MultiSortListPreferences) DataListUtil
                    .getListPreferences(request, "sfmain", null, "userDataList").clone();
            
            // Super users and permitted non-super users run the same query except for the third
            // argument to getFilters, false here and true below; a non-super user without list
            // permission runs no query, so userList stays null.
            if (isSuperUser) {
                userList = ServiceUtil.getUserService().listUsers( selectedColumns,
                        UserListPageQueryUtil.getFilters( filterParams, selectedColumns, false ) ,
                        UserListPageQueryUtil.getSortBy( request, listPrefs ) ,
                        UserListPageQueryUtil.getResultsPreference( request, listPrefs ),
                        new UserSessionKey[]{ sessionKey } );
            }
            else {
                // Set before the permission check, so every non-super user sees isSiteAdmin as
                // false whether or not rows are returned.
                request.setAttribute("isSiteAdmin", Boolean.FALSE);
                if ( hasUserListPermission ){                
                    userList = ServiceUtil.getUserService().listUsers( selectedColumns,
                        UserListPageQueryUtil.getFilters( filterParams, selectedColumns, true ),
                        UserListPageQueryUtil.getSortBy( request, listPrefs ),
                        UserListPageQueryUtil.getResultsPreference( request, listPrefs ),
                        new UserSessionKey[]{ sessionKey } );
                }
            }
            userDataList = new UserList();
            // Set isSiteAdmin to true in order to be able to modify and delete
            // user rows
            if (isSuperUser) {
                request.setAttribute("isSiteAdmin", Boolean.TRUE);
            }
            userDataList.setDatabasePaginated( true );
            // Without list permission no users were fetched; keep the list empty
            if ( userList != null ) {
                // The service's long total is narrowed to int; it can exceed the number of rows
                // added, since getPaginatedList holds only the current page.
                userDataList.setTotalCount( (int) userList.getTotalCount() );
                for (UserData userdata: userList.getPaginatedList()) {
                    userDataList.add( getUserRow( userdata ) );
                }
            }
        }
        catch ( SearchQuerySyntaxException e ) {
            // A filter query syntax error becomes a session message; if it is thrown before the
            // UserList is created, userDataList is still null when passed to prepareDataList
            // below.
            SessionMessages.addSessionMessage( request, new BundledActionMessage(
                    "ListUsersStatusAction.error.invalid_user_list_filter" ) );
        }

        // Reached on every path, including after a query syntax error.
        DataListUtil.prepareDataList(request, "sfmain", "userDataList", userDataList);

        // The keys are given in the same order as smStatusValues, so the localized names line up
        // with statusValues by index.
        List<String> statusNames = FilterUtil.getLocalizedStringList(request, "sfmain",
                "sfmain.userstatus.", new String[] { "Active", "Pending", "Disabled", "Removed" });
        // Built from smLicenseTypeValues, the same list exposed as licenseTypeValues, so license
        // names and values correspond by index.
        String[] validLicense = smLicenseTypeValues.stream().toArray( String[]::new );
        List<String> licenseTypeNames = FilterUtil.getLocalizedStringList(request, "sfmain",
                "licenseType.", validLicense );

        request.setAttribute("specialUsernames", smSpecialUsernameMap);
        request.setAttribute("statusNames", statusNames);
        request.setAttribute("statusValues", smStatusValues);
        request.setAttribute("licenseTypeNames", licenseTypeNames);
        request.setAttribute("licenseTypeValues", smLicenseTypeValues);

        // True only when users are not authenticated externally and the caller holds site-wide
        // create permission; for example, with external authentication on, the button is hidden
        // regardless of permission.
        Boolean externalAuthentication =
                !sfConfig.getIsUsingExternalUserAuthentication()
                        && AccessControl.hasSiteWideGeneralPermission(request,
                                UserType.CATEGORY_CREATE.CREATE);
        request.setAttribute("displayCreateButton", externalAuthentication);
        // Delete and edit permissions are filled in ignoring the license, while admin goes through
        // the license-aware variant.
        AccessControl.populateSiteWidePermissionMapGeneralIgnoringLicense(request,
                UserType.CATEGORY_DELETE.DELETE);
        AccessControl.populateSiteWidePermissionMapGeneralIgnoringLicense(request,
                UserType.CATEGORY_EDIT.EDIT);
        AccessControl.populateSiteWidePermissionMapGeneral(request,
                UserType.CATEGORY_ADMIN.ADMIN);

        FilterManager.enableFiltering(request);
    }

    public final static String USER_LIST = "userList";

    /**
     * Copies each displayed field from the service's UserData into the UserRow the listing uses,
     * wrapping the raw id in a UserKey.
     */
    private UserRow getUserRow(UserData userData ) {
        UserRow userRow = new UserRow();
        userRow.setId( new UserKey( userData.getId() ) );
        userRow.setUsername( userData.getUsername() );
        userRow.setFullName( userData.getFullName() );
        userRow.setEmail( userData.getEmail() );
        userRow.setCompanyName( userData.getCompanyName() );
        userRow.setStatus( userData.getStatus() );
        userRow.setLicenseType( userData.getLicenseType() );
        userRow.setIsRestrictedUser( userData.isRestrictedUser() );
        userRow.setIsSuperUser( userData.isSuperUser() );
        userRow.setIsSpecialUser( userData.isSpecialUser() );
        return userRow;
    }

}

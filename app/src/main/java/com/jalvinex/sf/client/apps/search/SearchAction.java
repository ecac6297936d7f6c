/*
 * Runs a search request. It first checks that the form was submitted and at least one application
 * chosen. It then maps the chosen applications to object types through the user's licenses,
 * resolves the project scope, and asks the search service for results keyed by object type.
 * Integrated applications are searched one by one through the pluggable service and added under
 * the pluggable component type, and code search results replace or remove the SCM file entry. The
 * combined map is cached as SearchResults, and the request is forwarded to a path made of the
 * cache key and the first result's application, which ResultsAction reads back.
 */
package com.jalvinex.sf.client.apps.search;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.preferences.QuickSearchPreferences;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataList;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataRow;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppSearchDataList;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.search.UnsearchableObjectTypeException;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PluggableComponentType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ScmFileType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Realize the search action.
 */
public class SearchAction extends AbstractAction {

    private static Logger smLogger = Logger.getLogger(SearchAction.class);
    /**
     * Application name under which integrated apps are grouped; ResultsAction compares the URL's
     * application and looks up integrated results with it.
     */
    public static final String PLUGGABLE= "Pluggable";
    /**
     * Compared with the string form of an application's first object type to detect an integrated
     * app.
     */
    public static final String PLUGGABLE_COMPONENT_TYPE= "Pluggable.PluggableComponent";
    /**
     * Prefix marking an application whose first object type is an SCM type, which turns on code
     * search.
     */
    public static final String SCM_COMPONENT_TYPE= "Scm";
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
            throws SearchException, SearchQuerySyntaxException,
            OverlyVagueSearchQueryException {
                
    	UserSessionKey sessionKey = getSessionKey();
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        boolean isCodeSearchEnabled = configDO.isElasticCodeSearchEnabled();
        // With neither a normal nor an Angular submit, the form is only being shown, so nothing is
        // searched.
        if (!isSubmitted() && !angularSubmitted(httpServletRequest)) {
            return findForward(actionMapping, "searchForm");
        }
        boolean isIntegratedAppAvailable = false;
        boolean isScmAppAvailable = false;
        SearchForm form = (SearchForm) actionForm;
        SearchService search = ServiceUtil.getSearchService();

        String[] applications = form.getApplications();
        if (applications == null || applications.length == 0) {
            // An application MUST be selected. Else, send the error.
            ActionErrors errors = new ActionErrors();
            errors.add("errors.application", new
                            ActionMessage("error.must-select-application")
            );
            saveErrors(httpServletRequest, errors);

            return findInputForward(actionMapping);
        } else {
            // Builds application name -> object types from each license's entry; in a TreeMap a
            // later license's entry for the same application replaces an earlier one, and
            // UiUtil.includeIntegratedAppComponents gets the map before lookup.
            SortedMap integratedAppMap= new TreeMap();
            Map searchMap= new TreeMap();
            User user= getAuthenticationService().getCurrentUserPOJO(new UserSessionKey[] {sessionKey});
    		for (String license : LicenseUtil.getLicenseList(user.getUserLicenses())){
                searchMap.putAll((Map)SearchConstants.licenseMap.get(license));
            }
            UiUtil.includeIntegratedAppComponents(httpServletRequest, searchMap);
            // Save the current search selections as the user's quick search preferences.
            QuickSearchPreferences prefs = new QuickSearchPreferences(getUserName());
            prefs.saveUserPreferences(httpServletRequest);
            
            List objectTypes = new ArrayList();
            // Selected applications missing from the map are skipped. Only the first object type
            // of each application decides its kind: an exact match with PLUGGABLE_COMPONENT_TYPE
            // records it as integrated, and a string starting with "Scm" enables code search.
            for (int i = 0; i < applications.length; i++) {
                String application = applications[i];
                Collection types = (Collection) searchMap.get(application);
                if(types!= null){
                  objectTypes.addAll(types);	
                } else {
                  continue;
                }
                Iterator typeIterator=types.iterator();
                if(typeIterator.hasNext()){
                   String appComponentType= typeIterator.next().toString();
                   if(appComponentType.equals(PLUGGABLE_COMPONENT_TYPE)){
                       isIntegratedAppAvailable= true;
                       integratedAppMap.put(application,application);                       
                   }
                   if(appComponentType.startsWith(SCM_COMPONENT_TYPE)){
                       isScmAppAvailable= true;                                            
                   }
                }
            }
            String[] projectPathsAsString = form.getProjects();
            // An empty-string entry means all projects, so the selection becomes null; otherwise
            // "myProjects" replaces the whole selection, other chosen paths included, with the
            // paths of the user's projects.
            if(null != projectPathsAsString){
            	List projectPathAsStringList = Arrays.asList(projectPathsAsString);
            	if(projectPathAsStringList.contains("")){
            		projectPathsAsString = null;
            	} else if(projectPathAsStringList.contains("myProjects")) {
            		List myProjectsList = new ArrayList();
            		ProjectList myProjects = RequestUtils.getUserProjectList();
            		for (Iterator iterator = myProjects.iterator(); iterator.hasNext();) {
						ProjectRow projectRow = (ProjectRow) iterator.next();
						myProjectsList.add(projectRow.getProjectPathString());
					}
            		projectPathsAsString = (String[]) myProjectsList.toArray(new String[0]);  
            	}
            }
            ProjectPath[] projectPaths = null;
            // An empty array, such as "myProjects" for a user with no projects, also leaves
            // projectPaths null, just as an empty-string selection does.
            if (projectPathsAsString != null && projectPathsAsString.length>0) {
                List projectPathList = new ArrayList();
                for (int i = 0; i < projectPathsAsString.length; i++) {
                    String projectPathAsString = projectPathsAsString[i];
                        projectPathList.add(new ProjectPath(projectPathAsString));
                }
                projectPaths = (ProjectPath[]) projectPathList.toArray(new ProjectPath[0]);
            }
            Map resultsMap = null;
            try {
                // An UnsearchableObjectTypeException is wrapped in SfSystemException rather than
                // declared.
                resultsMap = search.findSomething(form.getTerm(),
                        (ObjectType[]) objectTypes.toArray(new ObjectType[0]), projectPaths, true,
                        form.isSearchAttachments(), form.isSearchComments(), form.isCurrentVersionsOnly(),
                        new UserSessionKey[]{sessionKey});
            } catch (UnsearchableObjectTypeException e1) {
               throw new SfSystemException(e1);
            }
            // Add the core-service search results and the result of the integrated apps (if any)
            if(isIntegratedAppAvailable){
            	// Integrated-app lists go into the same map, so they are cached and later grouped
            	// with the core results.
            	searchAllIntegratedApps(httpServletRequest, form.getState(), integratedAppMap, resultsMap); 
            }
            if(isScmAppAvailable){
            	searchCode(httpServletRequest, form.getTerm(), form.getCodeLanguage(), projectPaths, resultsMap, isCodeSearchEnabled);
            }
            SearchResults searchResults = new SearchResults(resultsMap, form.getState(), false);
            String resultsKey = CacheManager.storeObject(CacheGroup.SEARCH, httpServletRequest, searchResults);
            // The first key of the returned map picks the application shown first, named by the
            // same project/user rule as ResultsAction.getApplicationName; ResultsAction may still
            // redirect to the application with the most results.
            ObjectType selectedObjectType = (ObjectType) resultsMap.keySet().iterator().next();
            String selectedApplicationName;
            if (selectedObjectType.equals(UserType.getType()) || selectedObjectType.equals(ProjectType.getType())) {
                selectedApplicationName = selectedObjectType.getObjectTypeName();
            } else {                
            	selectedApplicationName = ((ObjectType) resultsMap.keySet().iterator().next()).getApplicationName();
            }
            
            // Key "abc" and application "Tracker" give "abc/Tracker", or "abc/Tracker/search" for
            // an Angular submit.
            String context = resultsKey + "/" + selectedApplicationName;
            
            // For Angular submissions, append a suffix to the forward path.
            if(angularSubmitted(httpServletRequest)){
              context = context + "/search";
            }
           
            return findForward(actionMapping, context, "results");
        }
    }

    /**
     * The comparison ignores case, so "TRUE" counts; a missing parameter or any other value does
     * not.
     */
    private boolean angularSubmitted(HttpServletRequest request){
        String parameter = request.getParameter("angularSubmit");
        return parameter != null && parameter.equalsIgnoreCase("true");
    }

    /**
     * The request should have a history.
     *
     * @return true
     */
    protected boolean isHistoryEnabledAction() {
        return true;
    }
    
    /**
     * Stores app name -> IntegratedAppSearchDataList under the pluggable type, the shape
     * ResultsAction.processSearchResults casts it to.
     */
    private void searchAllIntegratedApps(HttpServletRequest request, Map form,Map integratedAppMap, Map resultsMap){
            SearchInfo info= getSearchInformation(form,request);
            Map cachedIntegratedAppResults= getIntegratedAppResultsCached(integratedAppMap, info,request);
            resultsMap.put(PluggableComponentType.getType(), cachedIntegratedAppResults);        
    }
    
    private void searchCode(HttpServletRequest request, String searchTerm, 
    		String codeLanguage, ProjectPath[] projList, Map resultsMap, boolean isCodeSearchEnabled)throws SearchQuerySyntaxException{
    	
    	// When disabled, any SCM file entry the core search produced is removed; when enabled, it
    	// is replaced by the code search list.
    	if (isCodeSearchEnabled) {
    		CustomDataList codeFinalSearchMap  = populateCodeSearch(request, searchTerm, codeLanguage, projList);
    		resultsMap.put(ScmFileType.getType(), codeFinalSearchMap);
    	} else {
    		resultsMap.remove(ScmFileType.getType());
    	}
    }
    
    private SearchInfo getSearchInformation(Map formSearchInfo, HttpServletRequest request){
        SearchInfo searchInfo= new SearchInfo();
        // The casts require Boolean values under the three option keys and a String under "term";
        // currentVersionsOnly is passed to setDocument.
        searchInfo.setAttachment((Boolean) formSearchInfo.get("searchAttachments"));
        searchInfo.setComment((Boolean) formSearchInfo.get("searchComments"));
        searchInfo.setDocument((Boolean) formSearchInfo.get("currentVersionsOnly"));
        searchInfo.setKeyWord((String) formSearchInfo.get("term"));
        String[] selectedProjects= (String[]) formSearchInfo.get("projects");
        // Unlike protectedExecute, an empty-string entry does not clear the selection:
        // "myProjects" is expanded only when no "" is present, and the loop below skips both
        // markers while turning each other path into its project GUID through the core service.
        if(selectedProjects!= null && !Arrays.asList(selectedProjects).contains("")
                && Arrays.asList(selectedProjects).contains("myProjects")){
            // "myProjects" is replaced by the paths of the user's own projects.
            List myProjectsList= new ArrayList();
            for (Iterator iterator = RequestUtils.getUserProjectList().iterator(); iterator.hasNext();) {
                myProjectsList.add(((ProjectRow) iterator.next()).getProjectPathString());
            }
            selectedProjects= (String[]) myProjectsList.toArray(new String[0]);
        }
        // With no projects in the form state, setSelectProject is never called.
        if(selectedProjects!= null){
            List projectList= new ArrayList();
            for(int i=0; i< selectedProjects.length; i++){
              String projectPath= selectedProjects[i];
              if(!projectPath.equals("") && !projectPath.equals("myProjects")){
                  ProjectKey key=getCoreService().getProjectKey(new ProjectPath(projectPath),
                         new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
               projectList.add(key.getGuid());
              }
            }
           searchInfo.setSelectProject(projectList);
        }
        return searchInfo;
    }
    
    /**
     * Names are visited in the order of the map passed in (a TreeMap from protectedExecute), and
     * the single SearchInfo is changed through setPlugAppName before each app's call, so the calls
     * must stay sequential. An app whose call fails with SfSystemException (logged at info) or any
     * other exception (logged at error), or returns null, is left out; the HashMap keeps no order.
     */
    private Map getIntegratedAppResultsCached(Map integratedApps, SearchInfo searchInfo,
                                                   HttpServletRequest request) {
        Map cachedIntegratedAppResults = new HashMap();
        Iterator appNamesIterator= integratedApps.entrySet().iterator();
        while(appNamesIterator.hasNext()){
        	try {
        		Map.Entry entry= (Map.Entry) appNamesIterator.next();
        		String appName = (String) entry.getKey();
				searchInfo.setPlugAppName(appName);
				PluggableService pluggableComponent = ServiceUtil.getPluggableService();
				IntegratedAppSearchDataList searchDataList = null;
				try {
					searchDataList = pluggableComponent.getIntegratedAppSearchResults(
									searchInfo,request.getLocale().toString(),
									new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
				} catch (SfSystemException e) {
					smLogger.info("Error when fetching search results",e);
				}
				
				if (searchDataList != null) {
					cachedIntegratedAppResults.put(appName, searchDataList);
				}
	        }catch(Exception e){
	           smLogger.error("Exception Occured at getIntegratedAppResponseXml", e);
	        }
        }
        return cachedIntegratedAppResults;
    }
    
        /**
         * Searches all repositories only for a super user with no project filter, with or without
         * a language; otherwise it searches the ids from getProjectRepoList, and an empty id list
         * leaves the result empty. A denied permission or any other exception yields an empty
         * list, the latter logged, so exceptions from code search do not reach the caller.
         */
        private CustomDataList populateCodeSearch(HttpServletRequest request,
            String searchTerm, String codeLanguage, ProjectPath[] projects)
            throws SearchQuerySyntaxException {
        
    	CodeSearchService codeSearch = ServiceUtil.getCodeSearchService();
        UserSessionKey sessionKey = getSessionKey();
        try {
        	// A non-super user with no project filter takes the project branch, passing null
        	// projects to the repository lookup.
        	boolean allProjectsSearch= (projects== null && isSuperUser())? true : false;
            CodeSearchDataList<CodeSearchDataRow> codeSearchDataList = new CodeSearchDataList();
            if (allProjectsSearch && StringUtil.isEmpty(codeLanguage)){
                codeSearchDataList = codeSearch.search(searchTerm,
                        500, new UserSessionKey[]{sessionKey});
            } else if (allProjectsSearch){
            	codeSearchDataList = codeSearch.search(null, searchTerm, codeLanguage, 
                        500, new UserSessionKey[]{sessionKey});
            } else {
                List projIdRepoIdList = getProjectRepoList(projects);
                if(projIdRepoIdList != null && !projIdRepoIdList.isEmpty()) {
                    codeSearchDataList = codeSearch.search(projIdRepoIdList, searchTerm, codeLanguage, 
                    		500, new UserSessionKey[]{sessionKey});
                }
            }
            return codeSearchDataList;
        } catch (RBACPermissionDeniedException ignored) {
            return new CodeSearchDataList();
        } catch (Exception e) {
           smLogger.error("Exception Occured at code search", e);
           return new CodeSearchDataList();
        }
		
	}
        /**
         * Builds one id per searchable repository as project id, "_", repository GUID: project
         * "p1" with GUID "r7" gives "p1_r7".
         */
        private List getProjectRepoList(ProjectPath[] projects) 
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        
		RepositoryList repoList = ServiceUtil.getScmService().listSearchableRepositories(projects, new UserSessionKey[] {getSessionKey()});
		List projRepoList = new ArrayList();
		Iterator iterator = repoList.iterator();
		
		while(iterator.hasNext()) {
			RepositoryRow row = ((RepositoryRow)iterator.next());
			String projectRepoId = row.getProjectId() + "_" + row.getId().getGuid();
			projRepoList.add(projectRepoId);
		}    				
		return projRepoList;
	}
}

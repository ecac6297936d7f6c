/*
 * Renders a cached search. It reads the results key and application name from the global context
 * and loads the SearchResults that SearchAction cached. On first view it groups the raw results by
 * application and object type, records the largest and the truncated lists, and may redirect to
 * the application holding the most results. It then picks the selected application and tab, with
 * extra handling for integrated applications whose results sit under the pluggable component type.
 * It publishes the grouped results and flags as request attributes. The grouped map is stored back
 * on the SearchResults, so later requests with the same key skip both the grouping and the
 * redirect.
 */
package com.jalvinex.sf.client.apps.search;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppSearchDataList;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PluggableComponentType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResultsAction extends AbstractAction {

    /**
     * Expects context[0] to be the cache key and context[1] the application name. With fewer than
     * two context entries, or when the cache no longer holds the results, it falls back to the
     * search form.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse) {
        String[] context = getGlobalContext();
        if (context != null && context.length >= 2) {
            String resultsKey = context[0];
            SearchResults searchResults = (SearchResults) CacheManager.getObject(CacheGroup.SEARCH,
                    httpServletRequest, resultsKey);
            if (searchResults == null) {
                return findForward(actionMapping, "searchForm");
            }

            //Put the search form state in request attributes so that later new search can be made with the same options.
            Map searchFormMap = searchResults.getFormState();
            boolean isQuickJump = searchResults.isQuickJumpResults();
            httpServletRequest.setAttribute("searchFormState", searchFormMap);

            // Store the application name included in the URL as the selectedApplicationName.
            context[1] = context[1].replaceAll("%20", " ");
            // Only %20 is decoded, so "My%20App" becomes "My App" while other escapes stay as they
            // are; the integrated-app branch below may still override this attribute.
            httpServletRequest.setAttribute("selectedApplicationName", context[1]);
            // Determine whether or not ingrated design applications are present.
            boolean hasIntegratedApplications= false;
            // The raw map is keyed by object type, and all integrated-application results appear
            // as one entry under the pluggable component type.
            if(searchResults.getResultsMap().keySet().contains(PluggableComponentType.getType())){
                hasIntegratedApplications= true;
            }
            // A null converted map marks results not yet grouped; grouping fills it, so this block
            // and its redirect run only once per cached result.
            if (searchResults.getConvertedResultsMap() == null) {
                // The search results have not been processed yet, so process them now.
                processSearchResults(searchResults);
                // Now process results so as to check whether or not a list of results is truncated.
                ObjectType maxResultsObjectType = searchResults.getMaxResultsObjectType();
                // The flag is set only when the largest list is itself truncated; each tab's own
                // truncation is checked again further down.
                if (maxResultsObjectType != null) {
                    boolean isTruncated = searchResults.getTruncatedObjectTypes().contains
                            (maxResultsObjectType.getObjectTypeName());
                    if (isTruncated) {
                        List maxResultList = (ArrayList) searchResults.getResultsMap().get(maxResultsObjectType);
                        setResultTruncated(true);
                    }
                }

                // If the application in the URL is not the one with the most results, forward to that
                // application with its object type as the selected tab.
                if (maxResultsObjectType != null) {
                    // If the URL names one application but the largest list belongs to another,
                    // the request is forwarded to key/OtherApp with selectedTab set to that type's
                    // name; the cached grouping stops the forwarded request from redirecting
                    // again.
                    if (!getApplicationName(maxResultsObjectType).equals(context[1])) {
                        Map paramMap = new HashMap();
                        paramMap.put("selectedTab", maxResultsObjectType.getObjectTypeName());
                        return findForward(actionMapping, context[0] + "/" + getApplicationName
                                (maxResultsObjectType), "self", paramMap);
                    }
                }
            }
            boolean integratedAppSelectedDirectly = false;
            // If there are any results for an integrated design application and then selected application is not 
            // integrated design application, then select the application with the greatest number of results. 
 			
            if(hasIntegratedApplications){               
               // The integrated applications are the keys of the map under the pluggable type; if
               // the URL names one of them, it counts as chosen directly and is never replaced
               // below.
               Collection integratedAppsInSearch= getIntegratedApplicationsInSearch(searchResults);
               if((integratedAppsInSearch!= null) &&(integratedAppsInSearch.contains(context[1]))){
                   integratedAppSelectedDirectly = true; 
               }
               ObjectType maxResultsObjectType = searchResults.getMaxResultsObjectType();

               // Unless one was chosen directly, the integrated app with the most results becomes
               // selected when the URL names the pluggable application and the pluggable type
               // holds the largest list or no largest list exists, or when only one application
               // has results; only the request attribute changes, context[1] keeps the URL value.
               if((!integratedAppSelectedDirectly) && (((context[1].equals(SearchAction.PLUGGABLE)) && (PluggableComponentType.getType().equals(maxResultsObjectType)))
                       || (searchResults.getConvertedResultsMap().size() == 1) || (context[1].equals(SearchAction.PLUGGABLE)&& (maxResultsObjectType== null)))){
                   String integratedApp= getIntegratedAppWithMaximumResults(searchResults);
                   if(integratedApp!= null ){
                       httpServletRequest.setAttribute("selectedApplicationName", integratedApp);
                   }
               }
            }
            httpServletRequest.setAttribute("resultsKey", resultsKey);
            httpServletRequest.setAttribute("results", searchResults.getConvertedResultsMap());
            httpServletRequest.setAttribute("quickJump", isQuickJump);
            httpServletRequest.setAttribute("integratedAppsPresent", hasIntegratedApplications);
            // Without a selectedTab parameter, a directly chosen integrated app selects the
            // pluggable application's tab; otherwise the first object type grouped under the URL's
            // application is used, which is the first met in the raw map because grouping keeps
            // insertion order.
            String objectTypeName = httpServletRequest.getParameter("selectedTab");
            if (objectTypeName == null) {
              if(integratedAppSelectedDirectly){
                  objectTypeName =PluggableComponentType.getType().getApplicationName();
              }else{
                Map resultListMap = (Map)searchResults.getConvertedResultsMap().get(context[1]);
                ObjectType[] objectTypes = (ObjectType[]) resultListMap.keySet().toArray(new ObjectType[0]);
                objectTypeName = objectTypes[0].getObjectTypeName();
              }
            }
            if (searchResults.getTruncatedObjectTypes().contains(objectTypeName)) {
                httpServletRequest.setAttribute("isSearchResultTruncated", true);
            }
            String fromQuickJump = httpServletRequest.getParameter("quickJump");
            if ("true".equals(fromQuickJump)) {
                httpServletRequest.setAttribute("fromQuickJump", Boolean.TRUE);
            }
            return findForward(actionMapping, "results");
        } else {
            return findForward(actionMapping, "searchForm");
        }
    }

    /**
     * Groups the raw map into application name -> (object type -> results) with insertion-ordered
     * maps, so applications and tabs follow the raw map's order; a non-pluggable type's DataList
     * may be null and is still stored. The largest list is found with a strict > against a maximum
     * starting at 0: sizes 3, 5, 5 pick the first size-5 type, and if all lists are empty the max
     * type stays null. Only non-pluggable lists are recorded as truncated.
     */
    private void processSearchResults(SearchResults searchResults) {
        Map resultsMap = searchResults.getResultsMap();
        Map convertedResults = new LinkedHashMap();
        Set resultTypes = resultsMap.keySet();
        Set truncatedObjectTypes = new HashSet();
        int max = 0;
        ObjectType maxObjectType = null;
        for (Iterator iterator = resultTypes.iterator(); iterator.hasNext();) {
            ObjectType objectType = (ObjectType) iterator.next();
            DataList resultList = null;
            Map integratedAppResultList= new HashMap();
            if (PluggableComponentType.getType().equals(objectType)) {
                Map results = (Map) resultsMap.get(objectType);
                for (Iterator keyIter = results.keySet().iterator(); keyIter.hasNext();) {
                    String key = (String) keyIter.next();
                    IntegratedAppSearchDataList searchList = (IntegratedAppSearchDataList) results.get(key);
                    integratedAppResultList.put(key, searchList);

                    // Each integrated app's list competes alone, not their sum, so the pluggable
                    // type wins only if one app's list beats every other type's list.
                    if (searchList.size() > max) {
                        max = searchList.size();
                        maxObjectType = objectType;
                    }
                }
            } else {
                resultList = (DataList) resultsMap.get(objectType);
                if (resultList != null) {
                    if (resultList.size() > max) {
                        max = resultList.size();
                        maxObjectType = objectType;
                    }
                    if (resultList.isTruncated()) {
                        truncatedObjectTypes.add(objectType.getObjectTypeName());
                    }
                }
            }

            // Determine which application this result will be under.
			String applicationName= null;
			if(PluggableComponentType.getType().equals(objectType)){
				applicationName= PluggableComponentType.getType().getApplicationName();
			}else{               
               applicationName= getApplicationName(objectType);
			}

            Map applicationResults = (Map) convertedResults.get(applicationName);
            if (applicationResults == null) {
                applicationResults = new LinkedHashMap();
                convertedResults.put(applicationName, applicationResults);
            }
            if (PluggableComponentType.getType().equals(objectType)) {
                applicationResults.put(objectType, integratedAppResultList);
            } else {
                applicationResults.put(objectType, resultList);
            }
        }
        searchResults.setConvertedResultsMap(convertedResults);
        searchResults.setMaxResultsObjectType(maxObjectType);
        searchResults.setTruncatedObjectTypes(truncatedObjectTypes);
    }

    /**
     * Project and user types act as applications named after the type itself; all other types use
     * their declared application name, the same rule SearchAction uses for the first results URL.
     */
    private String getApplicationName(ObjectType objectType) {
        if (objectType.equals(ProjectType.getType()) || objectType.equals(UserType.getType())) {
            return objectType.getObjectTypeName();
        } else {
            return objectType.getApplicationName();
        }

    }
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    /**
     * Returns the integrated app with the largest list under the SearchAction.PLUGGABLE entry of
     * the grouped map, or null when the map, entry or lists are absent. Because of >=, a later app
     * wins ties, and a sole app with zero results is still returned.
     */
    private String getIntegratedAppWithMaximumResults(SearchResults searchResults) {
        String appName= null;
        Map convertedResultsMap= searchResults.getConvertedResultsMap();
        if(null == convertedResultsMap ){
            return appName;
        }
        Map pluggableConfigTypeMap= (Map)convertedResultsMap.get(SearchAction.PLUGGABLE);
        if(pluggableConfigTypeMap != null ){
            Map iaResults= (Map)pluggableConfigTypeMap.get(PluggableComponentType.getType());
            int max = 0;
            if(iaResults!= null ){
                Iterator iaAppNameIterator= iaResults.keySet().iterator();
                while(iaAppNameIterator.hasNext()){
                   String appKey= (String) iaAppNameIterator.next();
                   IntegratedAppSearchDataList searchList = (IntegratedAppSearchDataList) iaResults.get(appKey);
                   if(null != searchList){
                      if (searchList.size() >= max) {
                        max = searchList.size();
                        appName = appKey;
                     }
                   }
                }
            }
        }
        return appName;
    }

    /**
     * Returns the key set of the integrated-app map, the names of the integrated apps that
     * produced a result list, or null when the grouped map or pluggable entry is absent.
     */
    private Collection getIntegratedApplicationsInSearch(SearchResults searchResults) {
        String appName= null;
        Map convertedResultsMap= searchResults.getConvertedResultsMap();
        if(null == convertedResultsMap ){
            return null;
        }
        Map pluggableConfigTypeMap= (Map)convertedResultsMap.get(SearchAction.PLUGGABLE);
        if(pluggableConfigTypeMap != null ){
            Map iaResults= (Map)pluggableConfigTypeMap.get(PluggableComponentType.getType());
            int max = 0;
            if(iaResults!= null ){
                return iaResults.keySet();
            }
        }
        return null;
    }
}

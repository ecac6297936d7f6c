/*
 * Runs a saved search or filter named by the "objid" request parameter and puts a capped preview
 * of the matching artifacts in the request. It loads the search, makes its folder the current
 * folder path and fetches the search filters. Those filters are run project-wide when the folder
 * is a tracker application folder, or against the single tracker with preferred columns otherwise.
 * Lookup, search-syntax and permission failures all fall back to an empty artifact list, so the
 * view still renders. The preview size comes from a request parameter, defaults to 5 and is capped
 * at 35.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CompSavedSearchResultAction
        extends AbstractAction {

    // History Enable/Disabled
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    // ---------------------------- Public Actions -----------------------------

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response) {
        ArtifactList resultList = null;

        TrackerService trackerApp = ServiceUtil.getTrackerService();
        SearchService search = ServiceUtil.getSearchService();
        String searchIdStr =request.getParameter("objid");
        try {
            UserSessionKey sessionKey = getSessionKey();
            SearchOrFilterKey searchKey =  new SearchOrFilterKey(searchIdStr);  
            SearchOrFilterDO searchDO =	search.getSearchOrFilterData(searchKey, sessionKey);
            FolderDO folderDO = getCoreService().getFolderData(searchDO.getFolderId(), getSessionKey());
            // The action's folder path is switched to the folder the saved search belongs to, not
            // the one the request arrived on.
            setFolderPath(folderDO.getPath());
            Filter filters = trackerApp.getArtifactSearchFilters(searchKey, sessionKey);
            // A tracker application folder covers the whole project, so the listing is keyed by
            // the project id instead of a tracker.
            if (folderDO.getId() instanceof TrackerAppFolderKey) {                 
                resultList = trackerApp.listArtifactsDetailed(folderDO.getProjectId() , filters, true, null, sessionKey);
            }
            else {
                // The columns used below come from the "preferredColumns" request attribute, read
                // right after this call.
                TrackerFieldsUtil.setSavedFolderPreferences(request, trackerApp, sessionKey, folderDO.getId(), folderDO.getPath(), getUserName(), getSubmittedValue());
                Set preferredColumns = null;
                if(request.getAttribute("preferredColumns") !=null) {
                    // The attribute's contents are copied into an insertion-ordered set, which
                    // keeps the column order and drops repeated entries.
                    preferredColumns = new LinkedHashSet();
                    Iterator preferredColumnsItr = ((Collection)request.getAttribute("preferredColumns")).iterator();
                    while(preferredColumnsItr.hasNext()) {
                        preferredColumns.add(preferredColumnsItr.next());
                    }
                }
                // With no preference, or an empty one, the default tracker columns are used
                // instead.
                if (preferredColumns == null || preferredColumns.isEmpty()) {
                    preferredColumns = new LinkedHashSet(Arrays.asList(TrackerFieldsUtil.getDefaultColumns(request)));
                }
                // Any folder that is not a tracker application folder is cast to TrackerKey, so it
                // must be a tracker.
                resultList = trackerApp.listArtifactsDetailed((TrackerKey)folderDO.getId(), filters, preferredColumns, false, sessionKey);
            }
            request.setAttribute("searchId", searchIdStr);
            request.setAttribute("folderPath", folderDO.getPath());           
        }
        catch (NoSuchObjectException ignore) {
            // On any caught failure, the searchId and folderPath attributes are not set, and only
            // the empty list and zero counts reach the view.
            resultList = new ArtifactList();
        } catch (SearchException ignore) {
            resultList = new ArtifactList();
        } catch (SearchQuerySyntaxException ignore) {
            resultList = new ArtifactList();
		} catch (RBACPermissionDeniedException ignore) {
            resultList = new ArtifactList();
		} catch (PermissionDeniedException ignore) {
            resultList = new ArtifactList();
		}

        request.setAttribute("artifactList", resultList);
        int displayCount = 5;
        String displayCountStr = request.getParameter("trackerSearchDisplayCount");
        if(!StringUtil.isEmpty(displayCountStr)) {
            // Only the upper bound is enforced: "50" becomes 35, "10" stays 10, and a missing or
            // empty value keeps 5. A non-numeric value makes parseInt throw NumberFormatException,
            // which is not caught here.
            displayCount = Integer.parseInt(displayCountStr); 
            if(displayCount > 35) {
                    displayCount = 35;
            }
        }
        request.setAttribute("trackerSearchDisplayCount", displayCount);
        // The shown count is the smaller of the row count and the display count. For example, 12
        // rows with a count of 5 gives 5, and 3 rows gives 3.
        int artifactDisplayCount = resultList.getRowCount();
        if(artifactDisplayCount > displayCount) {
            artifactDisplayCount = displayCount;
        }
        request.setAttribute("artifactListDisplayCount", artifactDisplayCount);
        // The total is the full row count, so the view can show how many more matches exist than
        // are displayed.
        request.setAttribute("artifactListTotalCount", resultList.getRowCount());
        return findForward(actionMapping, "view");
    }
    
	protected boolean generateNewSmartReturnKey() {
        return false;
    }
}

/*
 * Lists a user's saved filters for the current tracker folder and deletes the selected ones. On a
 * plain request it fetches the folder's filters from the search service, stores them in the
 * session under savedFilterListValues and forwards to the delete page. On submission it deletes
 * each chosen filter id and drops the session's applied filter if it was among them. It then sets
 * parentURL to the artifact listing, records a success message with the count, and clears the
 * session list before forwarding to success. The session attribute carries the filter list from
 * the display request to the page.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.listing.AppliedFilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Class to manage filter listing and deleting of them.
 */
public class DeleteFilterAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response ) {
        FolderKey folderKey = getFolderKey();

        DeleteSearchOrFilterForm form = (DeleteSearchOrFilterForm)actionForm;
        ActionErrors errors = new ActionErrors();

        SearchService search = ServiceUtil.getSearchService();

        if( isSubmitted() ) {

            String[] filterIds = form.getDeleteSearchOrFilterList();

            // Only a null array is caught here; an empty array passes, deletes nothing and reports
            // a count of zero.
            if( filterIds == null ) {
                errors.add( "deleteSearchOrFilterList", new ActionMessage( "error.delete.filter.empty_filter_name" ) );
                saveErrors( request, errors );
                form.setDeleteSearchOrFilterList( null );
                return findForward( actionMapping, "delete" );
            }
            // The first unknown id ends the loop. NoSuchObjectException is wrapped in
            // SfSystemException and rethrown, so ids earlier in the array stay deleted while later
            // ids, the applied-filter check and the success message are skipped.
            for( int i = 0; i < filterIds.length; i++ ) {
                try {
                    search.deleteSearchOrFilter( new SearchOrFilterKey( filterIds[i] ),
                            new UserSessionKey[] { getSessionKey() } );
                } catch( NoSuchObjectException ne ) {
                    throw new SfSystemException( ne );
                }
            }

            // Runs only after every delete succeeded, so a session filter that is still applied
            // does not outlive its deletion.
            deleteFilterApplied( filterIds, request );
            // set the parent window's URL
            String parentURL = UiUtil.generateUrl( request.getContextPath(), "/tracker",
                    "/do/listArtifacts", RequestUtil.getRequestPath( request ), null );
            request.setAttribute( "parentURL", parentURL );

            SessionMessages.addSessionMessage( request, "tracker", "delete.filter.success", new Integer(
                    filterIds.length ) );

            // The list stored on the display request no longer matches the server once filters are
            // gone, so it is cleared.
            request.getSession().setAttribute( "savedFilterListValues", null );

            return findForward( actionMapping, "success" );

        } else {

            ArrayList allFilters = new ArrayList();
            try {
                Map savedFiltersMap = search.getSearchOrFilterListMap( folderKey, "filter", false,
                        new UserSessionKey[] { getSessionKey() } );
                // The map is keyed by folder guid; when this folder has no entry, an empty list is
                // stored in the session.
                if( savedFiltersMap.get( folderKey.getGuid() ) != null ) {
                    allFilters.addAll( (SearchOrFilterList)savedFiltersMap.get( folderKey.getGuid() ) );
                }
            } catch( NoSuchObjectException e ) {
                throw new SfSystemException( e );
            }

            request.getSession().setAttribute( "savedFilterListValues", allFilters );
            return findForward( actionMapping, "delete" );
        }
    }

    /**
     * if appliedFilterManager is not null and deleted filter is in appliedFilter then remove AppliedFilterManager from
     * session
     * 
     * @param filterIds
     *            id's of the filter to be delete
     * @param request
     */
    private void deleteFilterApplied( String[] filterIds, HttpServletRequest request ) {
        AppliedFilterManager appliedFilterManager = (AppliedFilterManager)request.getSession().getAttribute(
                "appliedFilterManager" );
        // Each null check guards the next call. The applied filter's guid is compared as a string
        // with the submitted ids; for example, ids {"a","b"} and an applied guid "b" remove the
        // attribute.
        if( appliedFilterManager != null
                && appliedFilterManager.getFilterId() != null
                && Arrays.asList( filterIds ).contains( appliedFilterManager.getFilterId().getGuid() ) ) {

            request.getSession().removeAttribute( "appliedFilterManager" );
        }
    }

}

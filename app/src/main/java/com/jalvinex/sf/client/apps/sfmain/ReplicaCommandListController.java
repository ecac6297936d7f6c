/*
 * Tiles controller that prepares the replica command history list for one replica server and the
 * status choices for its filter. It reads the user's filter for this list; when no filter can be
 * built, it forces a default window from one day ago to now and reads the filter again. It then
 * pulls the date bounds and the result status from that filter, optionally narrows the list to the
 * repository named by the tile, fetches at most 2500 commands from the SCM service and hands them
 * to the list renderer. Failures in filtering or lookup become session messages rather than
 * exceptions.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionList;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionListFilter;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ReplicaCommandListController implements Controller {

    /**
     * Public const representing a list of replica commands.
     */
    public static final String REPLICA_COMMAND_LIST = "replicaCommands";

    /** Maximum commands to return from query. */
    private static final int MAX_RESULTS = 2500;
    
    /**
     * 
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
        throws ServletException, IOException
    {
        // A permission failure while preparing the list is rethrown below as a ServletException,
        // so the tile fails instead of rendering an empty list.
        try
        {
            SessionManager.getUserSessionKey(request);

            prepareCommandExecutionList(request, tileContext);
            
            // The labels are rendered in the request's locale and pair by index with the values in
            // the next list; for example, index 0 pairs the pending label with
            // "replicaCommandPending", so both lists must keep the same order.
            List statusOptionsList = 
                Arrays.asList(new String[] {  
                        renderMessage(request, "replica.command.state.pending"),
                        renderMessage(request, "replica.command.state.success"),
                        renderMessage(request, "replica.command.state.failure")
                } );
            
            List statusOptionsListValues = 
                Arrays.asList(new String[] {  
                        "replicaCommandPending",
                        "replicaCommandSucceeded",
                        "replicaCommandFailed",
                } );
            
            request.setAttribute( "statusOptionsList", statusOptionsList );
            request.setAttribute( "statusOptionsListValues", statusOptionsListValues );
        }
        catch (RBACPermissionDeniedException e)
        {
            throw new ServletException("Unable to render replica command history", e);
        }
    }

    
    /**
     * Every label comes from the "sfmain" bundle.
     */
    private String renderMessage( HttpServletRequest request, String messageKey )
    {
        return MessageUtil.renderString( request, "sfmain", messageKey  );
    }
    
    /**
     * Obtain the proper filtering settings, and by extension the search criteria, for the replica command execution 
     * history.  Prepare the proper {@link ReplicaCommandExecutionList} collection and make it available to the rendering logic.
     * 
     * @param request the servlet request
     * @param tileContext the tile context
     * @throws RBACPermissionDeniedException if the user does not have permission to access the replica command list.
     */
    private void prepareCommandExecutionList(HttpServletRequest request, ComponentContext tileContext)
              throws RBACPermissionDeniedException
    {
        String replicaIdParam = request.getParameter("replicaId");
        
        // The replica id is taken from the "replicaId" request parameter exactly as sent.
        ReplicaServerKey replicaId = new ReplicaServerKey( replicaIdParam );
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        
        
        FilterCombiner filterCombiner = null;
        // The filterable collection is passed to both filter reads so the manager knows which
        // fields of this list can be filtered.
        FilterableCollection filterables = new ReplicaCommandExecutionListFilter();
        ReplicaCommandExecutionList commands = null;
        
        try
        {
            // Reads the filter stored or submitted for the "scm" module under this list's name. A
            // FilterException leaves the combiner null and falls through to the default window.
            filterCombiner = (FilterCombiner) FilterManager.getFilter(request, "scm", REPLICA_COMMAND_LIST, filterables);
        }
        catch(FilterException e)
        {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        
        // Forced filters are added to the request and then read back through FilterManager, so the
        // default goes through the same parsing as a filter the user chose.
        if (filterCombiner == null)
        {
            // default to commands created within the last day
            filterCombiner =  new FilterAndCombiner();
            Date now = new Date();
            Calendar cal = Calendar.getInstance(RequestUtil.getUserLocale(request));
            cal.setTime(now);
            // Subtracting one day through Calendar crosses month and year ends; for example, March
            // 1 becomes the last day of February.
            cal.add(Calendar.DATE, -1);
            Date yesterday = cal.getTime();
            
            // Both bounds are formatted with the display date format because the forced filter
            // values are parsed the same way as user input.
            FilterUtil.addForcedFilter(request, "createdAt", "dateFrom", 
                                       DateUtil.formatDisplayDate(yesterday, request));
            FilterUtil.addForcedFilter(request, "createdAt", "dateTo", 
                                       DateUtil.formatDisplayDate(now, request));

            try
            {
                filterCombiner = (FilterCombiner) FilterManager.getFilter(request, "scm", REPLICA_COMMAND_LIST, filterables);
            }
            catch(FilterException e)
            {
                SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
            }
        }

        Set filters = filterCombiner.getFilterSet();
        
        String status = null;
        Date dateStart = null;
        Date dateEnd = null;
        // When several date filters are present, a later non-null bound replaces an earlier one
        // and a null bound leaves it unchanged. Bounds that no filter sets stay null.
        for ( Iterator iterator = filters.iterator(); iterator.hasNext(); )
        {
            Object next = iterator.next();
            if ( next instanceof DateFilter )
            {
                Date lowerBound =   
                    ((DateFilter)next).getLowerBound();
                dateStart = (lowerBound != null) ? lowerBound : dateStart;
                
                Date upperBound = 
                    ((DateFilter)next).getUpperBound();
                dateEnd = (upperBound != null) ? upperBound : dateEnd;
            }
            if ( next instanceof StringFilter )
            {
                StringFilter stringFilter = (StringFilter) next;
                String fieldName = stringFilter.getTarget().getFieldName();
                // Only a string filter on the "result" field sets the status, and only its first
                // match value is used.
                if ( fieldName.equals("result") )
                {
                    String[] replicaCommandStatus = (String[]) stringFilter.getMatch();
                    status = replicaCommandStatus[0];
                }
            }
        }
        
        
        try
        {
            RepositoryKey repoKey = null;
            String commandType = "repliaCommandTypeAll";
            String commandStatus = "replicaCommandsAll";
            // A null or empty status keeps the all-commands default; otherwise the status value
            // from the filter is passed through.
            if ( !StringUtil.isEmpty(status) )
            {
                commandStatus = status;
            }
            // A tile that supplies "repositoryId" limits the list to that repository and switches
            // the command type to the repository type.
            if (tileContext.getAttribute("repositoryId") != null)
            {
                String repositoryId = tileContext.getAttribute("repositoryId").toString();
                repoKey = new RepositoryKey(repositoryId);
                commandType = "repliaCommandTypeRepository";
            }
            // Fetches from offset 0 up to MAX_RESULTS commands, so at most 2500 rows are shown and
            // there is no paging past that.
            commands = 
                ServiceUtil.getScmService().getCommands(
                        replicaId, 
                        repoKey, 
                        commandStatus, 
                        commandType, 
                        dateStart, 
                        dateEnd, 
                        0, 
                        MAX_RESULTS, 
                        new UserSessionKey[] { sessionKey });
        }
        catch (NoSuchObjectException ex)
        {
            // A NoSuchObjectException from the SCM service is shown as the invalid filter message.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        
        // The list is registered under the same "scm" module and list name as the filter, so the
        // renderer and the filter refer to the same list.
        DataListUtil.prepareDataList(request, "scm", REPLICA_COMMAND_LIST, (DataList) commands);
        
        // These flags make the list page show its filter controls and its title.
        request.setAttribute("filterable", Boolean.TRUE );
        request.setAttribute("showTitle", Boolean.TRUE);
    }    
}

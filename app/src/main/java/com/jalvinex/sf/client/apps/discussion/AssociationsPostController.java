package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.apps.sfmain.AssociationsController;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;

/**
 * Tile controller to obtain Associations for a post
 */
public class AssociationsPostController extends AssociationsController
{
    /**
     * Logger object to log information to the logger
     */
    private static Logger smLogger = Logger.getLogger(AssociationsPostController.class);

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException
    {
        // The tile must supply an ObjectKey under "itemId". It is stored as "sourceKey" before
        // listing, so the association page knows which post the list belongs to.
        try
        {
            // Get the item id
            ObjectKey itemId = (ObjectKey) tileContext.getAttribute("itemId");

            // Store the source object id
            request.setAttribute("sourceKey", itemId);

            // List the associations for a post
            GenericRelationshipList associationList = ServiceUtil
                    .getRelationshipService().listGenericRelationships(
                            itemId, new UserSessionKey[] { SessionManager.getUserSessionKey(request)  });

            // Set the integrated application title
            setIntegratedAppTitle(request, associationList);

            // Prepare the list for rendering
            DataListUtil.prepareDataList(request, "sfmain",
                    "associationList", associationList);
        }
        catch (NoSuchObjectException e)
        {
            // A post that no longer exists is rethrown as an unchecked system error, since perform
            // may only declare ServletException and IOException.
            throw new SfSystemException(e);
        }
    }
}

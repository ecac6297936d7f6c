package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for the Associations page.
 */
public class AssociationsController implements Controller {

    public static final String COMMENT_TAB = "comments";

    private static Logger smLogger = Logger.getLogger( AssociationsController.class );


    /**
     * Get information for display on the associations page.
     */
    public void perform( ComponentContext tileContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext )
            throws ServletException, IOException {

        UserSessionKey sessionKey = SessionManager.getUserSessionKey( request.getSession() );

        Path path = RequestUtil.getRequestPath( request );
        try {
            // The edit check uses the "edit.edit" operation of the type of the object behind the
            // request path.
            ObjectKey objectKey = getCoreService().getObjectKey( path, new UserSessionKey[] { sessionKey } );
            ObjectType objectType = objectKey.getObjectType();
            Operation operation = objectType.findOperationByName( "edit.edit" );
            prepareRelationshipData( request, objectKey, operation, sessionKey );

            request.setAttribute( "hasEditPermission", AccessControl.hasPermission(
                    request, operation ) );
        } catch ( NoSuchObjectException e ) {
            // This shouldn't really happen
            throw new SfSystemException( e );
        }

        FilterManager.disableFiltering( request );
    }

    /**
     * Prepare data needed to display relationships.
     * 
     * @param request the HTTP request
     * @param sourceKey the object for which these relationships are defined
     * @param addAssociation operation for adding this type of association
     * @throws NoSuchObjectException if the operation does not exist
     */
    private void prepareRelationshipData( HttpServletRequest request, ObjectKey sourceKey,
            Operation addAssociation, UserSessionKey sessionKey ) throws NoSuchObjectException {
        // If reading the user or either preference fails at any point, the catch sets all three
        // values again. A time zone set before the failure is therefore overwritten by the
        // default.
        request.setAttribute( "sourceKey", sourceKey );
        try {
            UserDO user = RequestUtil.getUserData( request );
            // Stored as the zone ID string, for example "GMT".
            request.setAttribute( "pref.timeZone", user.getTimeZone().getID() );
            request.setAttribute( "pref.datePattern", datePatternPreference( sessionKey, user ) );
            request.setAttribute( "pref.timePattern", timePatternPreference( sessionKey, user ) );
        } catch ( Exception e ) {
            request.setAttribute( "pref.timeZone", "GMT" );
            request.setAttribute( "pref.datePattern", "yyyy-MM-dd" );
            request.setAttribute( "pref.timePattern", "HH:mm:ss" );
        }
    }

    /**
     * Convert Java date patterns to MomentJS equivalents. This implementation
     * is simplistic, it does not handle patterns where we embed month and year.
     * 
     * @param fmt a java format
     * @return string representing a MomentJS-equivalent date pattern
     */
    private String javaToMoment( String fmt ) {
        // Y does not equal y in java, but actually stands for ISO year
        return fmt.replace( 'd', 'D' ).replace( 'y', 'Y' );
    }

    /**
     * Get a datePattrn preference.
     * 
     * @param sessionKey individual currently logged in
     * @param user the user whose preference we're interested in
     * @return the preference
     * @throws InvalidUsernameException user does not exist
     */
    private String datePatternPreference( UserSessionKey sessionKey, UserDO user )
            throws InvalidUsernameException {
        // A non-empty stored preference wins; null or empty falls back to the locale's
        // "date.datePattern". Both results go through javaToMoment.
        String datePreference = (String) getCoreService().getPreferenceValue(
                UserType.getType(), user.getUsername(), null, "DatePattern",
                new UserSessionKey[] { sessionKey } );
        if ( !StringUtil.isEmpty( datePreference ) ) {
            return javaToMoment( datePreference );
        }
        return javaToMoment( Localizer.getLocalizedCommonString( "date.datePattern",
                user.getLocale() ) );
    }

    /**
     * Get timePattern preference
     * 
     * @param sessionKey individual currently logged in
     * @param user the user whose preference we're interested in
     * @return the timePattern
     * @throws InvalidUsernameException user does not exist
     */
    private String timePatternPreference( UserSessionKey sessionKey, UserDO user )
            throws InvalidUsernameException {
        // Unlike the date pattern, the time pattern is returned without any conversion.
        String timePreference = ( String ) getCoreService().getPreferenceValue(
                UserType.getType(), user.getUsername(), null, "TimePattern",
                new UserSessionKey[] { sessionKey } );
        if ( !StringUtil.isEmpty( timePreference ) ) {
            return timePreference;
        }
        return Localizer.getLocalizedCommonString( "date.timePattern", user.getLocale() );
    }

    /**
     * Get a map from the IA object key to the integrated app name. Alter the
     * associationList removing object we could not find.
     * 
     * @param request the HTTP request
     * @param associationList the association list to populate
     */
    protected void setIntegratedAppTitle( HttpServletRequest request,
            GenericRelationshipList associationList ) {
        // Gets an entry only for targets whose integrated app name resolves.
        Map<IntegratedAppObjectKey, String> integratedAppName = new HashMap<IntegratedAppObjectKey, String>();
        PluggableService plugComp = ServiceUtil.getPluggableService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey( request );
        Iterator<GenericRelationshipRow> it = associationList.iterator();
        while ( it.hasNext() ) {
            GenericRelationshipRow row = it.next();
            ObjectKey key = row.getTargetId();
            if ( key instanceof GlobalPlugComponentKey ) {
                // This cast requires every GlobalPlugComponentKey to also be an
                // IntegratedAppObjectKey; otherwise it throws ClassCastException.
                IntegratedAppObjectKey iaKey = ( IntegratedAppObjectKey ) key;
                try {
                    String intAppName = plugComp.getProjectIntegratedAppName(
                            new LinkPluggableComponentFolderKey( iaKey.getIntegratedAppId() ),
                            new UserSessionKey[] { sessionKey } );
                    integratedAppName.put( iaKey, intAppName );
                    if ( StringUtil.isEmpty( row.getTargetTitle() ) ) {
                        String objTitle = plugComp.getIntegratedAppObjectTitle(
                                iaKey.getGuid(), new UserSessionKey[] { sessionKey } );
                        // An empty title is filled with the object's title, or with the app name
                        // when the object title is null.
                        row.setTargetTitle( objTitle == null ? intAppName : objTitle );
                    }
                    row.setBackDescription( iaKey.getGuid() );
                } catch ( NoSuchObjectException e ) {
                    smLogger.info( "Object not found: " + iaKey.getIntegratedAppId() + " " + e );
                    // Removing through the iterator avoids ConcurrentModificationException. Rows
                    // whose app or object cannot be found drop out of the caller's list.
                    it.remove();
                }
            }
        }
        request.setAttribute( "integratedAppName", integratedAppName );
    }

    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

}

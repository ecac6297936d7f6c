package com.jalvinex.sf.client.common.preferences;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * This abstract class should be extended by any classes that save user
 * specific preferences (i.e. filtering, listing, paging).
 * </p>
 */
public abstract class Preferences implements Serializable
{
    /**
     * UID used in serialization.
     */
    private static final long serialVersionUID = 164912324026281840L;

    /**
     * The preference type.
     */
    private PreferenceType mType;

    /**
     * The preference name.
     */
    private String mName;

    /**
     * The application name applying the preference.
     */
    private String mAppName;

    /**
     * The applicable scope for the preference. Must be one of "folder",
     * "project" or "application".
     */
    private String mScope;

    /**
     * The list of allowable page sizes, in ascending order.
     */
    private static final int[] pageSizes = { 15, 25, 50, 75, 100, 250, 500,
            1000, 2500 };

    /**
     * The constructor.
     *
     * @param type  The PreferenceType.
     * @param name  The preference name.
     * @param appName  The applicable application name.
     * @param scope  The applicable scope.
     */
    public Preferences( PreferenceType type, String name, String appName,
            String scope )
    {
        mType = type;
        mName = name;
        mAppName = appName;

        // Any scope other than folder or project, including null, becomes application, so mScope
        // always holds one of the three constants.
        if ( PreferenceScope.FOLDER.equals( scope ) )
        {
            mScope = PreferenceScope.FOLDER;
        }
        else if ( PreferenceScope.PROJECT.equals( scope ) )
        {
            mScope = PreferenceScope.PROJECT;
        }
        else
        {
            mScope = PreferenceScope.APPLICATION;
        }
    }

    /**
     * Get the preference type.
     *
     * @return  The preference type.
     */
    public PreferenceType getType()
    {
        return mType;
    }

    /**
     * Get the preference name.
     *
     * @return  The preference name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Get the applicable application name.
     *
     * @return  The applicable application name.
     */
    public String getAppName()
    {
        return mAppName;
    }

    /**
     * Get the applicable scope.
     *
     * @return  The applicable scope.
     */
    public String getScope()
    {
        return mScope;
    }

    /**
     * Get the context attribute name.
     *
     * @param type  The preference type.
     * @param appName  The applicable application name.
     * @param name The preference name.
     * @return  The context attribute name.
     */
    private static String getContextAttributeName( String type, String appName,
            String name )
    {
        // The key format is type:app:name, so "Taskboard", "tracker" and "main" give
        // "Taskboard:tracker:main". Context defaults use this key with no scope part.
        return type + ":" + appName + ":" + name;
    }

    /**
     * Get the session attribute name.
     *
     * @param type  The preference type.
     * @param name  The name of the preference.
     * @param appName  The applicable application name.
     * @param scope  The applicable scope.
     * @param folderPath  The folder path.
     * @param projectPath  The project path.
     * @return  The session attribute name.
     */
    private static String getSessionAttributeName( String type, String name,
            String appName, String scope, FolderPath folderPath,
            ProjectPath projectPath )
    {
        // Session keys extend the context key by scope. Folder scope appends ":" plus the folder
        // path and project scope appends the project path. Application scope adds nothing.
        String attributeName = getContextAttributeName( type, appName, name );

        // folder preferences
        if ( PreferenceScope.FOLDER.equals( scope ) )
        {
            // null check
            if ( folderPath == null )
            {
                // Folder scope has no fallback, so a request without a folder path fails with
                // IllegalArgumentException.
                String msg =
                    "Preferences folder path not available: (type=" + type +
                            ")" + "(application=" +
                            appName + ")" + "(name=" +
                            name + ")";
                throw new IllegalArgumentException( msg );
            }
            attributeName +=
                ":" + folderPath.toStringFolderPath();
        }// project preferences
        else if ( PreferenceScope.PROJECT.equals( scope ) &&
                projectPath != null )
        {
            // Project scope with no project path silently uses the bare application key.
            attributeName +=
                ":" + projectPath.getProjectPathString();
        }

        return attributeName;
    }

    /**
     * Save the preferences to the servlet context.
     *
     * @param context  The ServletContext.
     */
    public void saveAsDefaultPreferences( ServletContext context )
    {
        // set the preference in context
        String contextAttributeName =
            getContextAttributeName( mType.getValue(), mAppName, mName );
        // There is one default per type, application and name, shared across all users, folders
        // and projects.
        context.setAttribute( contextAttributeName, this );
    }

    /**
     * Get the default preferences from the servlet context.
     *
     * @param context  The ServletContext.
     * @param type  The preference type.
     * @param name  The preference name.
     * @param appName  The applicable application name.
     * @return  The default preferences.
     */
    public static Preferences getDefaultPreferences( ServletContext context,
            PreferenceType type, String name, String appName )
    {
        String contextAttributeName =
            getContextAttributeName( type.getValue(), appName, name );
        return (Preferences)context.getAttribute( contextAttributeName );
    }

    /**
     * Save the preferences in the HttpSession.
     *
     * @param request  The HttpServletRequest.
     */
    public void saveUserPreferences( HttpServletRequest request )
    {
        // get the preference name for this request
        String sessionAttributeName =
            getSessionAttributeName( mType.getValue(), mName, mAppName, mScope,
                    RequestUtil.getFolderPath( request ),
                    RequestUtil.getProjectPath( request ) );
        // The key uses this request's folder and project, so the same object saved from another
        // folder lands under a different key.
        HttpSession session = SessionManager.getSession( request );
        session.setAttribute( sessionAttributeName, this );
    }

    /**
     * Remove preference from session.
     *
     * @param request  The HttpServletRequest.
     */
    public void removeFromSession( HttpServletRequest request )
    {
        String sessionAttributeName =
            getSessionAttributeName( mType.getValue(), mName, mAppName, mScope,
                    RequestUtil.getFolderPath( request ),
                    RequestUtil.getProjectPath( request ) );
        HttpSession session = SessionManager.getSession( request );
        // Setting null removes the attribute. The key must be built from the same folder and
        // project as when it was saved.
        session.setAttribute( sessionAttributeName, null );
    }

    /**
     * Get the session preferences saved in the HttpSession.
     *
     * @param request  The HttpServletRequest.
     * @param type  The preference type.
     * @param name  The preference name.
     * @param appName  The applicable application name.
     * @return  The preference, or null.
     */
    protected static Preferences getSessionPreferences(
            HttpServletRequest request, PreferenceType type, String name,
            String appName )
    {
        // get the preferences
        HttpSession session = SessionManager.getSession( request );
        // The registered default decides the scope used for the key. With no default, application
        // scope is assumed.
        ServletContext context = session.getServletContext();
        Preferences defaultPrefs =
            getDefaultPreferences( context, type, name, appName );

        String scope = PreferenceScope.APPLICATION;
        if ( defaultPrefs != null )
        {
            scope = defaultPrefs.getScope();
        }
        String sessionAttributeName =
            getSessionAttributeName( type.getValue(), name, appName, scope,
                    RequestUtil.getFolderPath( request ),
                    RequestUtil.getProjectPath( request ) );

        // Returns null when nothing is stored. Unlike getPreferences, there is no fallback to the
        // default.
        return (Preferences)session.getAttribute( sessionAttributeName );
    }

    /**
     * Get the preferences. Gets the session preferences in the HttpSession,
     * and if not found, get the default preferences in the ServletContext.
     *
     * @param request  The HttpServletRequest.
     * @param type  The preference type.
     * @param name  The preference name.
     * @param appName  The applicable application name.
     * @return  The preferences.
     */
    public static Preferences getPreferences( HttpServletRequest request,
            PreferenceType type, String name, String appName )
    {
        // get the preferences
        HttpSession session = SessionManager.getSession( request );
        ServletContext context = session.getServletContext();
        Preferences defaultPrefs =
            getDefaultPreferences( context, type, name, appName );

        String scope = PreferenceScope.APPLICATION;
        if ( defaultPrefs != null )
        {
            scope = defaultPrefs.getScope();
        }
        String sessionAttributeName =
            getSessionAttributeName( type.getValue(), name, appName, scope,
                    RequestUtil.getFolderPath( request ),
                    RequestUtil.getProjectPath( request ) );

        Preferences prefs =
            (Preferences)session.getAttribute( sessionAttributeName );

        // Falls back to the context default, which may itself be null when none was registered.
        if ( prefs == null )
        {
            prefs = defaultPrefs;
        }

        return prefs;
    }

    /**
     * Override Object.clone() method.
     *
     * @return  The clone of this object.
     */
    public Object clone()
    {
        // Object.clone needs the subclass to implement Cloneable. Otherwise the
        // CloneNotSupportedException is rethrown as SfSystemException. The copy is shallow.
        try
        {
            return super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            throw new SfSystemException( e );
        }
    }

    /**
     * Get the core service reference. This method is provided so this
     * abstract class can use CoreService.
     *
     * @return  The core service reference.
     */
    protected static CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }

    /**
     * Whether the given page size is valid.
     *
     * @param pageSize  The page size to check.
     * @return  True if the page size is valid, false otherwise.
     */
    public boolean isValidPageSize( int pageSize )
    {
        // Relies on pageSizes being ascending to stop early. For example, 30 returns false on
        // reaching 50. Zero or negative sizes fail at 15, and sizes above 2500 fall through to
        // false.
        for ( int i = 0; i < pageSizes.length; i++ )
        {
            if ( pageSize == pageSizes[i] )
            {
                return true;
            }
            else if ( pageSize < pageSizes[i] )
            {
                return false;
            }
        }
        return false;
    }
}

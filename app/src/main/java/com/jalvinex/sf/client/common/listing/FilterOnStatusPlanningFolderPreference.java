package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.common.xml.FilterOnStatusPlanningFolderXmlObject;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Stores user preference regarding filtering of planning folders based on the Active / Inactive status
 */
public class FilterOnStatusPlanningFolderPreference extends Preferences implements Cloneable {

    private static final long serialVersionUID = 2091921757402822035L;

    /**
     * This is the name of the preference.
     */
    public static final String NAME = "STATUS_FILTER";

    /**
     * This is the preference value if it should be filtered.
     */
    public static final String FILTER_ACTIVE = "FILTER_ACTIVE";

    /**
     * This is preference value if all items should be shown.
     */
    public static final String SHOW_ALL = "SHOW_ALL";

    /**
     * This is the name of the attribute in all browser session.
     */
    public static final String ATTRIBUTE_NAME = "filterActivePlanningFolder";

    /**
     * This is the name of the parameter in the request.
     */
    public static final String PARAMETER_NAME = "statusFilter";

    /**
     * boolean value to indicate if active planning folders will be displayed based on the stored preferences.
     */
    private boolean mFilterActivePlanningFolders;

    /**
     * Default constructor.
     */
    public FilterOnStatusPlanningFolderPreference() {
        // The default filters on status until a stored or session preference says otherwise. The
        // choice is stored per project, so the session copy is kept per project too.
        super(PreferenceType.FILTERING, NAME, NAME, "project");
        mFilterActivePlanningFolders = true;
    }

    /**
     * Sets the filtered preference for hiding and displaying of planning folders
     * 
     * @param preference boolean value to decide if active planning folders should be displayed
     */
    public void setFilterActive(boolean preference) {
        mFilterActivePlanningFolders = preference;
    }

    /**
     * gets the preference for hiding and displaying of planning folders
     * 
     * @return boolean preference value
     */
    public boolean isFilterActive() {
        return mFilterActivePlanningFolders;
    }

    @Override
    public void saveUserPreferences(HttpServletRequest request) {
        String userName = SessionManager.getUserName(request);
        // The base-class save is skipped for missing or "nobody" users. The database write below
        // still runs for every caller.
        if (userName != null && !userName.equals("nobody")) {
            super.saveUserPreferences(request);
        }

        // Stores preferences for planning folder to persistent storage layer
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        // The preference is written against the planning application folder of the request's
        // project.
        FolderKey folderKey = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, projectPath);

        // convert preference object to Xml Object to be persisted in database
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        FilterOnStatusPlanningFolderXmlObject xmlObject = new FilterOnStatusPlanningFolderXmlObject();

        // set values of preference in the Xml object
        xmlObject.setFilterActive(isFilterActive());

        try {
            JAXBContext xmlContext = JAXBContext.newInstance(FilterOnStatusPlanningFolderXmlObject.class);
            Marshaller marshaller = xmlContext.createMarshaller();

            // Formatted output is used, so the stored bytes are indented XML. The reader does not
            // depend on the layout.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(xmlObject, byteStream);

            // persist xml object into database
            getCoreService().setPreference(FolderType.getType(), userName, folderKey,
                    getAppName() + "-" + getName(), byteStream.toByteArray(), new UserSessionKey[] {sessionKey});
        }
        catch (Exception e) {
            // Any failure, whether in marshalling or in the service call, surfaces as an unchecked
            // SfSystemException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a copy of this object.
     * 
     * @return copy of this object
     */
    @Override
    public Object clone() {
        // The only field this class adds is a boolean, so nothing here needs a separate copy.
        return (FilterOnStatusPlanningFolderPreference) super.clone();
    }

    /**
     * Construct a filter preference object. If the filter preferences are specified in the session then those
     * preferences will be used. If not, then the preferences will be obtained from the core service. If none can be
     * loaded from there, the default preferences will be used.
     * 
     * @param request HTTP Servlet Request
     * @return filter preference
     * 
     */
    public static FilterOnStatusPlanningFolderPreference getPreferences(HttpServletRequest request) {
        FilterOnStatusPlanningFolderPreference statusFilterPrefs = null;

        // get information needed to load preferences for planning folders
        String appName = NAME;
        String name = NAME;
        PreferenceType type = PreferenceType.FILTERING;

        // The session lookup takes its scope from the default in the context, which gives it the
        // project scope that the session copy is saved with.
        ServletContext context = request.getSession().getServletContext();
        if (getDefaultPreferences(context, type, name, appName) == null) {
            new FilterOnStatusPlanningFolderPreference().saveAsDefaultPreferences(context);
        }

        // Check to see if the session contains the preferences
        statusFilterPrefs = (FilterOnStatusPlanningFolderPreference) getSessionPreferences(request, type, name,
                appName);

        // A session-cached preference takes precedence, so later calls in the same session skip
        // the database read.
        if (statusFilterPrefs != null) {
            // If found in the session, just return them.
            return statusFilterPrefs;
        }

        // get user session key from session
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        // retrieve persisted value from database, under the planning application folder of the
        // request's project that saveUserPreferences writes it against
        FolderKey folderKey = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, RequestUtil.getProjectPath(request));
        byte[] serialized = null;
        try {
            serialized =
                    (byte[]) getCoreService().getPreferenceValue(FolderType.getType(),
                            SessionManager.getUserName(request), folderKey, appName + "-" + name,
                            new UserSessionKey[] {sessionKey});
        }
        catch (InvalidUsernameException e) {
            // Only an invalid user name aborts the load. A null result simply means nothing was
            // stored.
            throw new SfSystemException(e);
        }

        // create Xml Object for the preferences.
        FilterOnStatusPlanningFolderXmlObject xmlPreferenceObject = new FilterOnStatusPlanningFolderXmlObject();

        // stream used in initializing objects from xml
        if (serialized != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(serialized);

            try {
                JAXBContext xmlContext = JAXBContext.newInstance(FilterOnStatusPlanningFolderXmlObject.class);
                Unmarshaller unmarshaller = xmlContext.createUnmarshaller();

                // The class is a root element (@XmlRootElement), so the unmarshaller returns it
                // unwrapped.
                xmlPreferenceObject = (FilterOnStatusPlanningFolderXmlObject) unmarshaller.unmarshal(inputStream);

                // create object and set values into it.
                statusFilterPrefs = new FilterOnStatusPlanningFolderPreference();
                // Only the active-filter flag is carried over from the stored XML.
                statusFilterPrefs.setFilterActive(xmlPreferenceObject.isFilterActive());
            }
            catch (JAXBException e) {
                // if an exception happens, just ignore it and don't load the saved settings,
                // which should be harmless.
            }
        }

        // The default (filter on) is used when nothing was stored or when the stored XML could not
        // be parsed.
        if (statusFilterPrefs == null) {
            statusFilterPrefs = new FilterOnStatusPlanningFolderPreference();
        }

        // Cache the preferences in the session
        if (statusFilterPrefs != null) {
            // The result is cached in the session, so the next call returns it from the session
            // and does not read the database again.
            statusFilterPrefs.cachePreferences(request);
        }

        return statusFilterPrefs;
    }

    /**
     * Caches the preferences in the session.
     */
    private void cachePreferences(HttpServletRequest request) {
        // Call the super class' method which only saves it in the session.
        super.saveUserPreferences(request);
    }
}

/*
 * Sends create, update and delete notifications for environment objects under the category
 * object.environment, using the inherited notifyEvent. Each public notify method builds an event
 * from the original and updated objects and sends it at once. While it is being built, the event
 * also loads the project data of the updated object.
 */
package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.application.EnvironmentDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 *  Event indicative of object operations on EnvironmentDO objects.
 */
public class EnvironmentEvent extends ObjectEvent
{
    private static final long serialVersionUID = 1L;

    public static final String ENVIRONMENT_CATEGORY = "object.environment";
    public static final String ENVIRONMENT_TYPE_AUDIT_PROPERTY= "environmentType";

    EnvironmentDO mOriginalDO;
    EnvironmentDO mUpdatedDO;
    private ProjectDO mProjectData;

    private EnvironmentEvent(String userOperation, EnvironmentDO originalDO, EnvironmentDO updateDO)
    {
        super(ENVIRONMENT_CATEGORY, userOperation, originalDO, updateDO);

        mOriginalDO = originalDO;
        mUpdatedDO = updateDO;

        // The project is looked up by the updated object's project id. With a null updateDO,
        // mProjectData stays null. A NoSuchObjectException is rethrown unchecked as
        // SfSystemException, so the event is never built or sent.
        if (updateDO != null)
        {
            try
            {
                mProjectData = ServiceUtilRestrictedIF.getCoreService().getProjectData(new ProjectKey(
                        updateDO.getProjectId()));
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Null when the event was built without an updated object.
     */
    public ProjectDO getProjectData()
    {
        return mProjectData;
    }

    private static void notifyEnvironmentEvent(String userOperation, EnvironmentDO originalDO, EnvironmentDO updateDO)
    {
        EnvironmentEvent environmentEvent = new EnvironmentEvent(userOperation, originalDO, updateDO);
        environmentEvent.notifyEvent();
    }

    public static void notifyCreate(EnvironmentDO environmentDO)
    {
        // Create and delete pass the same object as both original and updated, so the project
        // lookup runs whenever that object is non-null.
        notifyEnvironmentEvent("create", environmentDO, environmentDO);
    }

    public static void notifyDelete(EnvironmentDO environmentDO)
    {
        notifyEnvironmentEvent("delete", environmentDO, environmentDO);
    }

    public static void notifyUpdate(EnvironmentDO originalDO, EnvironmentDO updateDO)
    {
        notifyEnvironmentEvent("update", originalDO, updateDO);
    }
}

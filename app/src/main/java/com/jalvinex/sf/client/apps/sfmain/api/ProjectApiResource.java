/*
 * Serves a project through the object API by specializing three steps of the generic object
 * resource. The project is loaded through the core service. Its path comes from the loaded
 * project. The view JSON adds title, description and status after the generic fields. A project
 * that cannot be found marks the resource invalid, and the loader returns null.
 */
package com.jalvinex.sf.client.apps.sfmain.api;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class ProjectApiResource extends ObjectApiResource {


    @Override
    public Path getPath() {
        // The cast holds when the data object came from this class's retrieveDataObject, which
        // returns only a ProjectDO or null.
        ProjectDO objectDO = (ProjectDO) getObjectDO();
        return objectDO.getPath();
    }

    /**
     * Retrieves the Project Data
     *
     * @param sessionKey user session key
     * @param objectKey  project key
     * @return returns the ProjectDO
     */
    @Override
    protected ObjectDO retrieveDataObject(UserSessionKey sessionKey, ObjectKey objectKey) {
        try {
            // The key is cast without a check, so it must be a ProjectKey. Only
            // NoSuchObjectException is caught here.
            return getCoreService().getProjectData((ProjectKey) objectKey, true, true, sessionKey);
        } catch (NoSuchObjectException nse) {
            markAsInvalid();
        }
        return null;
    }


    @Override
    protected void convertToViewJSON(StringBuffer buf) {
        // The base fields go first. Each project field starts with a ",\n" separator, which relies
        // on the base having already written at least the id entry.
        super.convertToViewJSON(buf);
        ProjectDO objectDO = (ProjectDO) getObjectDO();
        buf.append(",\n").append("title:'").append(js(objectDO.getTitle())).append("'");
        buf.append(",\n").append("description:'").append(js(objectDO.getDescription())).append("'");
        buf.append(",\n").append("status:'").append(js(objectDO.getStatus())).append("'");
    }
}

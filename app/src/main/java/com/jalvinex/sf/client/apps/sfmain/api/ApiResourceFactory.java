/*
 * Builds the API resource for a request path. It reads the path's first segment as an object
 * reference, resolves it to the object's actual key, and picks a handler class by the object's
 * type name. Types with no entry get the generic object resource. The chosen class is created by
 * reflection, given the remaining segments through handleRequest, and returned. An empty path or a
 * failed instantiation ends in NoSuchObjectException.
 */
package com.jalvinex.sf.client.apps.sfmain.api;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

public class ApiResourceFactory {

    //
    // Class Member Variables
    //

    private static final Logger smLogger = Logger.getLogger(ApiResourceFactory.class);

    // This maps the object type name to the API class that handles objects of that type
    private static final Map<String, Class> smKeyTypeToClassMap = new HashMap<String, Class>();

    //
    // Static Initializer
    //

    static {
        // Keys are object type names, which is the form used at lookup, so only these three types
        // get dedicated handlers.
        smKeyTypeToClassMap.put(ArtifactType.getType().getObjectTypeName(), ArtifactApiResource.class);
        smKeyTypeToClassMap.put(TrackerType.getType().getObjectTypeName(), TrackerApiResource.class);
        smKeyTypeToClassMap.put(ProjectType.getType().getObjectTypeName(), ProjectApiResource.class);
    }

    public static ApiResource getApiResource(HttpServletRequest req, UserSessionKey sessionKey, Queue<String> cmdQueue) throws NoSuchObjectException {
        try {
            // With no segments there is no object to resolve, so control falls through to the
            // exception at the end.
            if (!cmdQueue.isEmpty()) {

                // Get the proper object key for this
                ObjectKey objectKey = ReservedParams.getSpecifiedObjectKey(sessionKey, cmdQueue.poll());

                // Resolve the versioned object to obtain its actual object key
                VersionedObject versionedObject = getCoreService().getVersionedObject(objectKey, new UserSessionKey[]{sessionKey});
                // Replacing the parsed key with the one from getVersionedObject means the type
                // lookup and the handler both use the resolved key.
                objectKey = versionedObject.getObjectKey();

                // Obtain proper class
                Class apiResourceClass = smKeyTypeToClassMap.get(objectKey.getObjectType().getObjectTypeName());

                // If no custom APIResource set up for this type, used a generic representation
                if (apiResourceClass == null) {
                    apiResourceClass = ObjectApiResource.class;
                }

                ApiResource apiResource = (ObjectApiResource) apiResourceClass.newInstance();
                // poll already removed the object reference, so the handler sees only the later
                // segments. If the queue held a reference followed by "comments", only "comments"
                // remains.
                apiResource.handleRequest(req, sessionKey, objectKey, cmdQueue);
                return apiResource;
            }
        } catch (IllegalAccessException e) {
            smLogger.warn(ApiConstants.LOG_PREFIX + "Failed to instanciate ObjectApiResource class", e);
        } catch (InstantiationException e) {
            smLogger.warn(ApiConstants.LOG_PREFIX + "Failed to instanciate ObjectApiResource class", e);
        }
        // Reached on an empty queue, or after either reflection failure has been logged.
        throw new NoSuchObjectException(ApiConstants.LOG_PREFIX + "Cannot determine proper ObjectApiResource class");
    }

    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}

// Small working replacement for a service class of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.cemain;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * The main service that ApiTool makes with its no-argument constructor; its one operation, getSessionId, callers reach
 * through ClientSoapStubFactory. The program's own SOAP calls reach hasPermission2 in the same JVM through
 * LocalServicesSender. The program's classes are found by name, as this module is built before them.
 */
public class GalroToSoap {

    /**
     * Whether the user of a SOAP session key has an operation on an object, by the program's own checks: the session
     * key's token parser gives the user, the access control service answers for the operation of the program's types.
     *
     * @param sessionId a SOAP session key that the program handed out
     * @param projectId the project of the object
     * @param operation the type, the category and the name of the operation, e.g. "Project.admin.admin"
     * @param objectId the id of the object
     * @return whether the user has the operation on the object
     * @throws Exception the program's exception for an invalid session key, an unknown operation or object
     */
    public Boolean hasPermission2(String sessionId, String projectId, String operation, String objectId)
            throws Exception {
        try {
            Class<?> services = Class.forName("com.jalvinex.sf.server.services.ServiceUtil");
            Class<?> types = Class.forName("com.jalvinex.sf.server.types.ObjectType");
            Object noKeys = Array.newInstance(Class.forName("com.jalvinex.sf.server.types.UserSessionKey"), 0);
            int category = operation.indexOf('.');
            Object type = types.getMethod("findObjectType", String.class)
                .invoke(null, operation.substring(0, category));
            Object permission = types.getMethod("findOperationByName", String.class)
                .invoke(type, operation.substring(category + 1));
            Method coreService = services.getMethod("getCoreService");
            Object key = coreService.getReturnType().getMethod("getObjectKey", String.class, noKeys.getClass())
                .invoke(coreService.invoke(null), objectId, noKeys);
            Method accessService = services.getMethod("getAccessControlService");
            Method hasPermission = accessService.getReturnType().getMethod("hasPermission", String.class,
                Class.forName("com.jalvinex.sf.common.access.rbac.Operation"),
                Class.forName("com.jalvinex.sf.server.types.ObjectKey"), noKeys.getClass());
            return (Boolean) hasPermission.invoke(accessService.invoke(null), getUsername(sessionId), permission, key,
                noKeys);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The user of a session key: the subject of the token that the program's SOAP token parser validates. */
    @SuppressWarnings("unchecked")
    private static String getUsername(String sessionId) throws Exception {
        Instance<Object> instance = CDI.current()
            .select((Class<Object>) Class.forName("com.galroto.ctf.oauth.OAuthSoapTokenParser"));
        Object parser = instance.get();
        try {
            Object claims = parser.getClass().getMethod("validateOAuthToken", String.class).invoke(parser, sessionId);
            return (String) claims.getClass().getMethod("getSubject").invoke(claims);
        } finally {
            instance.destroy(parser);
        }
    }
}

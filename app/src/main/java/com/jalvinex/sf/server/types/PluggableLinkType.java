package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type of the links of integrated applications into projects, the objects the permissions of the
 * integrated applications are granted on. Each integrated application defines its own operations
 * at run time, one per permission it declares: the operation of permission p of application a is
 * found under the name "a.p.p". Every instance of this class shares these operations.
 */
public class PluggableLinkType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = ".";

    private static final String OPERATION_DISPLAY_NAME = "Pluggable Applications Permission";

    private static final String OPERATION_DESCRIPTION = "Pluggable Applications Permission.";

    /** Operations of the integrated applications by plug id, then by operation name. */
    private static final Map<String, Map<String, Operation>> smPlugOperations =
            new ConcurrentHashMap<String, Map<String, Operation>>();

    private static final PluggableLinkType smType = new PluggableLinkType();

    public PluggableLinkType() {
        super(PluggableApplication.getName(), "PluggableLink", "prpl", null);
    }

    /**
     * @return the type of the links of integrated applications
     */
    public static ObjectType getObjectType() {
        return smType;
    }

    /**
     * Defines the operation of a permission of an integrated application, in the category named
     * after the permission.
     *
     * @param plugId the id of the integrated application
     * @param permission the name of the permission
     */
    public static void addOperation(String plugId, String permission) {
        Operation operation = new Operation(smType, permission, permission, OPERATION_DISPLAY_NAME,
                OPERATION_DESCRIPTION, plugId);
        synchronized (smPlugOperations) {
            Map<String, Operation> operations = smPlugOperations.get(plugId);
            if (operations == null) {
                smPlugOperations.putIfAbsent(plugId, new ConcurrentHashMap<String, Operation>());
                operations = smPlugOperations.get(plugId);
            }
            operations.put(plugId + SEPARATOR + permission + SEPARATOR + permission, operation);
        }
    }

    /**
     * Removes every operation of an integrated application.
     *
     * @param plugId the id of the integrated application
     */
    public static void removeAllOperations(String plugId) {
        synchronized (smPlugOperations) {
            smPlugOperations.remove(plugId);
        }
    }

    /**
     * @param operationName "plugId.permission.permission" for an operation of an integrated
     *            application, otherwise "category.name"
     * @return the operation
     */
    public Operation findOperationByName(String operationName) {
        int index = operationName.indexOf(SEPARATOR);
        if (index > 0) {
            Map<String, Operation> operations = smPlugOperations.get(operationName.substring(0, index));
            if (operations != null && operations.get(operationName) != null) {
                return operations.get(operationName);
            }
        }
        return super.findOperationByName(operationName);
    }
}

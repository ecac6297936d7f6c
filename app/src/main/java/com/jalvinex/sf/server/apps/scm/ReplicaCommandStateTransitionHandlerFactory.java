package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;

import java.lang.reflect.Method;

/**
 * Dispatches command state changes to a handler class in this package, found by naming convention
 * and reflection.
 */
public class ReplicaCommandStateTransitionHandlerFactory {
    /**
     * The class instance this factory is loaded by.
     */
    private static final Class CLAZZ = ReplicaCommandStateTransitionHandlerFactory.class;

    /**
     * The logger of the class.
     */
    private static final Logger LOG = Logger.getLogger(CLAZZ);

    /**
     * Handle the state transistion of the command
     * 
     * @param command the command
     * @param state the current state of the command
     * @param result the result of the transistion, used when the state is acknowledged
     */
    public static void handle(ReplicaCommandExecution command, 
            ReplicaCommandExecution.CommandExecutionState state,
            ReplicaCommandExecution.CommandExecutionResult result) {
        // prep
        if (null == command || null == state) {
            // Without a command or a state there is nothing to dispatch.
            return;
        }

        // some package properties
        String packageName = CLAZZ.getPackage().getName();

        // produce the class name
        // camel case for the command
        String handlerClassName = command.getCommand().toString();
        // The first letter is upper-cased. For example, a command whose text is repoAdd resolves
        // to RepoAddReplicaCommandStateTransitionHandler in this package.
        handlerClassName = handlerClassName.substring(0, 1).toUpperCase() + handlerClassName.substring(1);
        handlerClassName = packageName + "." + handlerClassName + "ReplicaCommandStateTransitionHandler";
        Class handlerClass = null;
        try {
            // Many commands have no handler class, so a failed lookup is only logged at debug
            // level.
            handlerClass = Class.forName(handlerClassName);
        } catch (Exception e) {
            // this is ok, may not be specified for the command type
            LOG.debug("No class for command execution state handler = " + handlerClassName);
        }

        // if no class, return
        if (null == handlerClass) {
            return;
        }

        // enumerate the handling function
        // may be overloaded with a result discriminator
        String methodName = (ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED.equals(state)) ? 
                result.toString() : state.toString(); 
        // sometimes these may be upper case
        methodName = methodName.toLowerCase();
        
        // invoke some state transition handling
        try {
            // potential exceptions
            Method handlerMethod = handlerClass.getMethod(methodName, command.getClass());
            // The method name is the lowercased state, or the lowercased result when the state is
            // ACKNOWLEDGED. getMethod matches the command's runtime class exactly. A new handler
            // instance is created for each call, and any reflection or handler error is logged and
            // swallowed.
            handlerMethod.invoke(handlerClass.newInstance(), command);
        } catch (Exception e) {
            // application should handle silently
            LOG.warn("Unhandled command state change due to exception", e);
        }
    }
}

package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;

/**
 * A (super) command class primarily used to create the right commands for the AddDependencyAction.
 */
public abstract class DependencyExecuteCommand {

    /**
     * submit items.
     */
    public static final String SUBMIT_ITEMS = "submitItems";

    /**
     * submit description.
     */
    public static final String SUBMIT_DESCRIPTION = "submitDescription";

    /**
     * submit description and start again.
     */
    public static final String SUBMIT_DESCRIPTION_START_AGAIN = "submitDescriptionStartAgain";

    /**
     * error id postfix.
     */
    public static final String ERROR_ID_POSTFIX = "ErrorId";
    
    /**
     * Execute the command.
     * 
     * @param request HttpServletRequest
     * @param addDependencyForm AddDependencyForm
     * @param errors ActionError
     * @param action AbstractAction
     */
    public abstract void execute( HttpServletRequest request, AddDependencyForm addDependencyForm, 
            ActionErrors errors, AbstractAction action );

    /**
     * Returns the success forward as a string.
     * 
     * @return String forward
     */
    public abstract String getSuccessForward();
    
    /**
     * Returns the error forward as a string.
     * 
     * @return String error forward
     */
    public abstract String getErrorForward();
    
    /**
     * Creates a Command based on the submitted value (a form button name or '_parameter')
     * from a submit request. The command takes care of the submit request. 
     * 
     * @param action an AbstractAction from which to check the submitted value.
     * @return DependencyExecuteCommand a specific command, or null for an unknown submitted value.
     */
    public static DependencyExecuteCommand getCommand( AbstractAction action ) {
        // getSubmittedValue() must not be null here. Each of the three submit values maps to its
        // own command; any other value yields null.
        DependencyExecuteCommand executeCommand = null;
        if( action.getSubmittedValue().equals( DependencyExecuteCommand.SUBMIT_ITEMS ) ) {
            executeCommand = new DependencySubmitItemsCommand();
        } else if( action.getSubmittedValue().equals( DependencyExecuteCommand.SUBMIT_DESCRIPTION ) ) {
            executeCommand = new DependencySubmitDescriptionCommand();
        } else if( action.getSubmittedValue().equals( DependencyExecuteCommand.SUBMIT_DESCRIPTION_START_AGAIN ) ) {
            executeCommand = new DependencySubmitDescriptionStartAgainCommand();
        } // else error invalid state
        return executeCommand;
    }
    
    /**
     * Gets the session key from SessionManager.
     * 
     * @return the user's session key
     */
    protected UserSessionKey getSessionKey() {
        // Takes the session from SfActionServlet.getRequest() rather than from a parameter, so it
        // needs a request in progress.
        return SessionManager.getUserSessionKey( SfActionServlet.getRequest().getSession() );
    }
    
    protected static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
    
}

package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;

/**
 * Submits the dependency descriptions and keeps the dependency type on the request
 * for adding another dependency.
 */
public class DependencySubmitDescriptionStartAgainCommand extends DependencySubmitDescriptionCommand {

    /**
     * Indicate that on a success, the branch labeled 'finishStartAgain' should be executed.
     *
     * @return name of the 'success' forward
     */
    public String getSuccessForward() {
        return "finishStartAgain";
    }

    /**
     * Runs the full submit and then keeps the type on the request. The next add form then opens
     * with the same dependency type.
     */
    public void execute(HttpServletRequest request, AddDependencyForm form, ActionErrors errors, AbstractAction action) {
        super.execute(request, form, errors, action);
        request.setAttribute("type", form.getType());
    }
}

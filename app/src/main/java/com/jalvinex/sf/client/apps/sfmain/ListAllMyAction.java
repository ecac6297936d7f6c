/*
 * Abstract base for the "list all my" actions. Subclasses must implement protectedExecute and can
 * call populatePriorities to fill the priority choices shown in their filters.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ListAllMyAction extends AbstractAction {
    @Override
    public abstract ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                                HttpServletRequest request, HttpServletResponse response)
                                           throws Exception;
    
    /**
     * Appends six entries to two parallel lists: index 0 pairs the localized "none" label with 0,
     * and indices 1 to 5 pair the labels "1" to "5" with the values 1 to 5. It appends without
     * clearing, so both lists should start empty, or at least at equal length, for the labels and
     * values to stay aligned.
     */
    protected void populatePriorities(List priorityList,  List priorityNames, 
                                      HttpServletRequest request) {
        priorityNames.add(MessageUtil.renderCommonString(request, "common.none"));
        priorityList.add(new Integer(0));
        priorityNames.add("1");
        priorityList.add(new Integer(1));
        priorityNames.add("2");
        priorityList.add(new Integer(2));
        priorityNames.add("3");
        priorityList.add(new Integer(3));
        priorityNames.add("4");
        priorityList.add(new Integer(4));
        priorityNames.add("5");
        priorityList.add(new Integer(5));
    }
}

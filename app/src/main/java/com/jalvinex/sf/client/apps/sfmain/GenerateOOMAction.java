/*
 * Fills the heap on purpose to force an OutOfMemoryError, after requireGlobalEditPerm is called.
 * Arrays of 100000 longs, about 800 KB each, go into a static list so none can be collected, and
 * the loop is expected to end with the error before it reaches the null return.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deliberately exhausts the heap to provoke an OutOfMemoryError.
 */
public class GenerateOOMAction extends AbstractAction {


    /**
     * Static, so the arrays stay reachable across requests and their memory stays held after a run
     * fails.
     */
    private static List list = new ArrayList();

    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
        throws Exception {

        requireGlobalEditPerm();

        for (int i = 0 ; i < Integer.MAX_VALUE ; i++) {
            long[] oom = new long[100000];
            list.add(oom);
             
        }
        return null;

    }

}

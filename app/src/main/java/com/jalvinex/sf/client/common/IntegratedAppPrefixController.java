package com.jalvinex.sf.client.common;

import com.jalvinex.sf.common.util.PluggablePrefixUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The IntegratedAppPrefixController Class is used to dynamically load the pluggable 
 * component prefix information.
 * 
 */
public class IntegratedAppPrefixController implements Controller {


    /**
     * Controller method.  Add the SfPluggablePrefixes to the Request for all jsps
     * to use in javascript for url translations.  If this list is empty, an empty string is added.
     */    
    public void perform(ComponentContext tileContext, HttpServletRequest request, 
                        HttpServletResponse response, ServletContext servletContext) 
                        throws ServletException, IOException {
        
        // Get the pluggable prefix list out of the pluggable prefix util
        ArrayList<String> prefixes = PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();

        // Convert the list of prefixes to | delimited set
        StringBuffer prefixBuffer = new StringBuffer();
        // prefixes must not be null, because it is iterated directly.
        Iterator<String> prefixIter = prefixes.iterator();
        while (prefixIter.hasNext()) {
            String pref = prefixIter.next();
            prefixBuffer.append(pref);
            // Every prefix is followed by "|", e.g. ["a", "b"] builds "a|b|".
            prefixBuffer.append("|");
        }
        // Trim the last |
        String prefixIA = prefixBuffer.toString();
        // This drops the trailing "|", giving "a|b". An empty list leaves "", so the attribute is
        // still set.
        if (prefixIA.length() > 0) {
            prefixIA = prefixIA.substring(0, prefixIA.length() -1);
        }
        
        // Add the prefix set as an attribute
        request.setAttribute("integratedAppPrefixes", prefixIA);
    }
    
    
}

/*
 * Copies the dependency dropdown tile's attributes (menuId, trackerList, action, module,
 * queryString) from the Tiles component context into request attributes of the same names, so the
 * tile's page can read them from request scope. A value missing from the tile context is passed as
 * null, which the servlet API treats as removing that request attribute.
 */
package com.jalvinex.sf.client.common;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The DependencyDropdownController Class is used to dynamically load the DependencyDropdown tile.
 * 
 */
public class DependencyDropdownController implements Controller {


   /**
    * Tiles controller method.
    */    
   public void perform(ComponentContext tileContext, HttpServletRequest request, 
                       HttpServletResponse response, ServletContext servletContext) 
                       throws ServletException, IOException {
           
      // Add the dependency dropdown attributes to the request
      request.setAttribute("menuId", tileContext.getAttribute("menuId"));
      // Values are copied uncast, so trackerList reaches the page as whatever type the tile
      // definition supplies.
      request.setAttribute("trackerList", tileContext.getAttribute("trackerList"));
      request.setAttribute("action", tileContext.getAttribute("action"));
      request.setAttribute("module", tileContext.getAttribute("module"));
      request.setAttribute("queryString", tileContext.getAttribute("queryString"));
   }
}

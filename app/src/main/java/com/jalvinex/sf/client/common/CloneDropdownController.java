package com.jalvinex.sf.client.common;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The CloneDropdownController Class is used to dynamically load the CloneDropdown tile.
 * 
 */
public class CloneDropdownController implements Controller {


   /**
    * Tiles controller method.
    */    
   public void perform(ComponentContext tileContext, HttpServletRequest request, 
                       HttpServletResponse response, ServletContext servletContext) 
                       throws ServletException, IOException {
           
      // Add the cloneFormName to the request
      request.setAttribute("cloneFormName", tileContext.getAttribute("mainFormName"));
   }
}

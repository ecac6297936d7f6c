package com.jalvinex.sf.client.common;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.access.rbac.Operation;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The ClipboardButtonsController Class is used to dynamically load the ClipboardButtons tile.
 * 
 */
public class ClipboardButtonsController implements Controller {


    /**
     * Tiles controller method.
     */    
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) 
            throws ServletException, IOException {
        
        // Add the formName, confirmMessageBundle and confirmMessageKey to the request
        request.setAttribute("formName", tileContext.getAttribute("formName"));
        // Values are copied as they are. For a missing tile attribute, setting null removes the
        // request attribute, as the servlet API defines.
        request.setAttribute("confirmMessageBundle", tileContext.getAttribute("confirmMessageBundle"));
        request.setAttribute("confirmMessageKey", tileContext.getAttribute("confirmMessageKey"));
        
        // Get the operations to use
        Operation cutOperation = (Operation) tileContext.getAttribute("cutOperation");
        Operation copyOperation = (Operation) tileContext.getAttribute("copyOperation");
        Operation pasteOperation = (Operation) tileContext.getAttribute("pasteOperation");
        // Determine if clipboard button should be rendered, only if the operation is defined and permission is valid
        if ((cutOperation != null) && (AccessControl.hasGeneralPermission(request, cutOperation))) {
            // If the cutOperation is not defined, then the cut button cannot be rendered
            request.setAttribute("showCutButton", Boolean.TRUE);
        } 
        
        // The show flags are only ever set to TRUE; a flag left unset means the button is hidden.
        if ((copyOperation != null) && (AccessControl.hasGeneralPermission(request, copyOperation))) {
            // If the copyOperation is not defined, then the copy button cannot be rendered
            request.setAttribute("showCopyButton", Boolean.TRUE);
        } 
        
        // If enabled, determine if the paste button should be dynamically enabled/disabled based on the objects in clipboard
        Boolean showCustomPasteButton = (Boolean) tileContext.getAttribute("showCustomPasteButton");

        if (ClipboardUtil.isClipboardValid(request, false)) {
            // If the custom paste button is requested, determine if this page has required attributes  
            if (showCustomPasteButton != null && showCustomPasteButton) {        
                // Determine if the requiresCustomPasteActionUrl method is true.  If so, the page has required attributes defined
                if (ClipboardUtil.requiresCustomPasteActionUrl(request)) {
                    // With a valid clipboard, the custom button is kept only when the page
                    // requires a custom paste URL.
                    showCustomPasteButton = Boolean.TRUE;
                } else {
                    // If there are no attributes defined, disable the paste button regardless   
                    // of the value of the showCustomPasteButton attribute
                    showCustomPasteButton = Boolean.FALSE;
                }
            }
        }
        
        // If the clipboardItemType for this clipboard is not valid, then disable the paste button regardless 
        // of the value of the showCustomPasteButton attribute
        else {
            // An invalid clipboard always goes to the standard branch below. That branch checks
            // validity again, so it shows no paste button either.
            showCustomPasteButton = Boolean.FALSE;
        }
                    
        // Determine if this button is rendered using Custom Paste button standards
        if ((showCustomPasteButton != null) && (showCustomPasteButton.equals(Boolean.TRUE))) {
            // The custom button needs a non-empty URL, a paste operation and hasPermission, not
            // just general permission.
            String customPasteActionUrl = (String) tileContext.getAttribute("customPasteActionUrl");  
            // If the paste permission is defined and user has permission to this operation, 
            // then the button can be rendered, otherwise it must be disabled
            if (!StringUtil.isEmpty(customPasteActionUrl) && pasteOperation != null && AccessControl.hasPermission(request, pasteOperation)) {
                // Add the customPasteActionUrl to the request as the customPasteActionUrl attribute
                request.setAttribute("showCustomPasteButton", Boolean.TRUE);
                request.setAttribute("customPasteActionUrl", customPasteActionUrl);
            } else {
                request.setAttribute("showCustomPasteButton", Boolean.FALSE);
            }
                
        } else {
            // Determine if the contents currently stored in the clipboard match this type of object 
            // The pasteOperation can either be attached to the paste overall operation, 
            // or to specific artifact types within the paste overall operation.
            // Instead of adding artifact specific checks in this controller, we'll at least require 
            // that the user has a valid pasteOperation for the page's artifact type.  
            // Then, if they do, let the action handle if anything needs to be done, 
            // i.e., special permissions for artifacts in folder types.
            request.setAttribute("showCustomPasteButton", Boolean.FALSE);           
            
            // Validity is checked again because this branch is also reached with a valid clipboard
            // when the custom button was not requested. Artifact-type clipboard objects show the
            // button even without paste permission, and the action makes any further checks.
            if (pasteOperation != null && ClipboardUtil.isClipboardValid(request, false) && 
                (AccessControl.hasPermission(request, pasteOperation) || ClipboardUtil.isClipboardObjectArtifactType(request))) {                             
                request.setAttribute("showPasteButton", Boolean.TRUE);           
                // The item count is only set when the paste button is shown.
                request.setAttribute("clipboardItemCount", new Integer(ClipboardUtil.getItemCount(request))); 
            }
        }
    }

}

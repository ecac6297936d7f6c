/*
 * Renders the per-artifact drop-down action menu as an HTML list item and writes it straight to
 * the page in doStartTag. It takes the project path, tracker path and parent-artifact map from the
 * current request, and takes the artifact id from the id attribute. Items that change
 * dependencies, associations or attachments appear only when the edit-permission attribute is
 * true. The clone item always appears. The tag body is never evaluated, and release clears both
 * attributes so a pooled instance starts clean.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

public class ContextualMenuTag extends TagSupport {

  private static final long serialVersionUID = 4664546351931022154L;

  /**
   * Request attribute names read in doStartTag; the two permission attributes must hold Boolean
   * values set by the action before the page renders.
   */
  private static final String ARTIFACT_EDIT_PERM = "hasArtifactEditPerm";

  private static final String ARTIFACT_CREATE_PERM = "hasArtifactCreatePerm";

  /**
   * Request attribute holding a map from artifact id to parent artifact id; a missing entry means
   * the artifact has no parent.
   */
  private static final String PARENT_ARTIFACT = "parentArtifact";

  /**
   * Artifact id; it is used as a suffix on every element id, so several menus can coexist on one
   * list page, and it is the last segment of each action URL.
   */
  private String mId;

  /**
   * Key passed through unchanged to the remove-parent and clone JavaScript calls.
   */
  private String mReturnUrlKey;

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    this.mId = id;
  }

  public String getReturnUrlKey() {
    return this.mReturnUrlKey;
  }

  public void setReturnUrlKey(String fromUrlKey) {
    this.mReturnUrlKey = fromUrlKey;
  }


  public int doStartTag() throws JspException {
    // Retrieve reference to request
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    String contextPath = request.getContextPath();
    String projectPath = RequestUtil.getProjectPath(request).getProjectPathString(); 
    String trackerPath = RequestUtil.getFolderPath(request).getFolderPathString();
    String artifactId = getId();
    // For project path P, tracker path T and id A this yields "P/T/A", which is appended to the
    // dependency and association action URLs.
    String artifactPath = projectPath + "/" + trackerPath + "/" + artifactId;
    // Listing page for the tracker; it is used only by the remove-parent call.
    String submitUrl =  "/sf/tracker/do/listArtifacts/" + projectPath + "/" + trackerPath;  
    // Auto-unboxing means a missing attribute throws NullPointerException here, so both permission
    // flags are preconditions of rendering.
    boolean hasEditPermission = ((Boolean) request.getAttribute(ARTIFACT_EDIT_PERM));
    boolean hasCreatePermission = ((Boolean) request.getAttribute(ARTIFACT_CREATE_PERM));
    //Map for parent artifact
    Map<String, String> permissionMap = (Map <String, String> ) request.getAttribute(PARENT_ARTIFACT);
    // Null here drives which parent item is active below; the map itself must be present, or this
    // call fails.
    String parentArtifactId = permissionMap.get(artifactId);
    // Get the alt message
    String altMessage = MessageUtil.renderString(
        request, "sfmain", "icon.artifacts.dependent");
    // Create html list item for drop down
    StringBuilder sb = new StringBuilder();
    
    sb.append("&nbsp;&nbsp;");
    sb.append("<li class=\"contextual-menu\" id=\"contextual-menu-container-" + artifactId + "\" >" +
            "<a id=\"context-menu-" + artifactId + "\" href=\"#\" class=\"dropdown-toggle\"" +
            " onclick=\"openMenuAboveOrBelow('" + artifactId + "')\"" +
            " data-toggle=\"dropdown\">" +
            "<img src=\"/sf-images/icons/contextmenu_chevron.png\" id=\"icon-for-" + artifactId + "\"" + 
            " alt=\"" + artifactId + " " + altMessage + "\" /></a>");    
    sb.append("<ul class=\"dropdown-menu\" id=\"menu-for-" + artifactId + "\">");
    // Without edit permission the menu holds only the clone item.
    if (hasEditPermission) {
      // Put child and parent dependency and add attachment weblinks
      String applyDisable = " class=\"disabled\"";
      sb.append("<li>" +
              "<a href=");
      sb.append("\"javascript:NewWindow('" + "/sf/tracker/do/addDependency/"
              + artifactPath + "/?type=children', "
              + "'dependency', 600, 590, 'no');\">");
      sb.append(MessageUtil.renderString(request, "tracker", 
              "artifact_dependency_table.button.child.choose"));
      sb.append("</a>"
              + "</li>");
      sb.append("<li");
      // An artifact can take only one parent, so when a parent exists the choose-parent item is
      // rendered disabled with a dead "#" link.
      if (parentArtifactId != null) {
        sb.append(applyDisable);
        sb.append("><a href=\"#\">");
      } else {
        sb.append("><a href=\"javascript:NewWindow('" + "/sf/tracker/do/addDependency/"
              +  artifactPath + "/?type=parent', 'dependency', 600, 590, 'no');\">");
      }
      sb.append(MessageUtil.renderString(request, "tracker", 
              "artifact_dependency_table.button.parent.choose"));
      sb.append("</a>"
              + "</li>");
      sb.append("<li");
      // This is the mirror of the check above: remove-parent is active only when a parent id
      // exists, and the confirm dialog must be accepted before removeParentArtifact runs.
      if (parentArtifactId == null) {
        sb.append(" class=\"disabled\"><a href=\"#\">");
      } else {
        sb.append("><a id=\"" + artifactId + "_removeParent\" "
                + " href=\"javascript:if (confirm('" + MessageUtil.renderString(request, "tracker",
                "artifact_dependency_table.dependency.removeParent.confirm") + "'))"
                + "{ removeParentArtifact('/do/removeArtifactDependencies/" + artifactPath + "','"
                + parentArtifactId + "','" + getReturnUrlKey() + "','" + submitUrl + "'); }\">");  
      }
      sb.append(MessageUtil.renderString(request, "common", "button.removeparent"));
      sb.append("</a>"
              + "</li>");
      
      sb.append("<li class=\"divider\"></li>");
      sb.append("<li><a href=");
      sb.append("\"javascript:NewWindow('" + "/sf/sfmain/do/addAssociation/" + artifactPath
              + "', 'association', 600, 590, 'no');\">");
      sb.append(MessageUtil.renderString(request, "sfmain", 
      "add.association.title"));
      sb.append("</a></li>");
      sb.append("<li><a href=");
      sb.append("\"javascript:NewWindow('" + "/sf/tracker/do/addAttachment/?objid="
              + artifactId + "', 'addAttachment', 700, 500, 'no');\">");
      sb.append(MessageUtil.renderString(request, "common", "addAttachment.title"));
      sb.append("</a>"
              + "</li>");
      // Horizontal rule
      sb.append("<li class=\"divider\"></li>");
    }
    // Rendered regardless of permissions; hasCreatePermission is concatenated as the text 'true'
    // or 'false', so the popup script receives a string, not a boolean.
    sb.append("<li><a href=\"#\""
              + " onclick=\"openClonePopup('" + projectPath +
              "', '" + artifactId + "', '" + RequestUtil.getFolderKey(request).getGuid() 
              + "', '" + RequestUtil.getFolderPath(request).getPathString()+ "', '" + hasCreatePermission
              + "', '" + getReturnUrlKey() + "');\">"); 
    sb.append(MessageUtil.renderString(request,"common", "button.clone"));
    sb.append("</a>");
    sb.append("</li>");
    sb.append("</ul>");
    sb.append("</li>");
    // Output outside of body of custom tag
    ResponseUtils.write(pageContext, sb.toString());
    // All markup is emitted here, so any body content in the JSP is ignored.
    return SKIP_BODY;
  }
    
  @Override
  public int doEndTag() throws JspException {
    super.doEndTag();
    return EVAL_PAGE;
  }

  public void release() {
    setId(null);
    setReturnUrlKey(null);
    super.release();
  }
}

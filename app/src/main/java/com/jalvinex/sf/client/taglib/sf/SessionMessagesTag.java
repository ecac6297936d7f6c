package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.ResponseUtils;

/**
 * This is the SessionMessages tag. This tag displays the action specific
 * messages that have been stored in session. This allows raw ActionMessages
 * objects to be busted open and displayed properly.
 */
public class SessionMessagesTag extends BaseHandlerTag {

  private static final long serialVersionUID = 7877776191979361547L;

  private static final String ERROR = "error";

  private static final String INSTRUCTION = "instruction";

  private static final String CANCEL = "cancel";

  private static final String WARNING = "warning";

  public static final String MESSAGES_FORM_NAME = "ActionMessages";

  public static final String OBJECTS_FORM_NAME = "ActionObjects";

  /**
   * Holds value of property cleanSessionMessages. Defaults to true so that
   * session messages will be removed when this tag is processed.
   */
  private boolean mCleanSessionMessages = true;

  /**
   * Start the tag.
   *
   * @return Tag.EVAL_PAGE always
   * @throws JspException if a JSP exception has occurred
   */
  @Override
  public int doStartTag()
    throws JspException {

    // get the messages bundles (aka message groups in the session)
    String[] messageKeys = SessionMessages.getMessageKeys(pageContext.getRequest());

    // If the size is zero there are no messages to display
    if (messageKeys == null || messageKeys.length == 0) {
      return (Tag.EVAL_PAGE);
    }

    StringBuffer result = new StringBuffer();
    StringBuffer formResult = new StringBuffer();
    StringBuffer formMessages = new StringBuffer();
    result.append("<!-- Start messages -->\n");
    boolean showMessages = false;
    boolean showForm = false;


    // shortcut
    int messageKeysLen = messageKeys.length;
    // iterate through them all
    for (int i = 0; i < messageKeysLen; i++) {
      String messageKey = messageKeys[i];
      // get the messages for the given messageKey
      ActionMessages messages = SessionMessages.getSessionMessages(
        pageContext.getSession(),
        messageKey);
      // get the objects for the given messageKey
      Map targetMap = SessionMessages.getSessionTargets(pageContext.getSession(),
        messageKey);
      // Process the action targets, if there are any
      if (targetMap != null && targetMap.size() > 0) {
        showForm = true;
        // put all the targets in a form so they can be accessed later by javascript
        formResult.append("  <!-- Action Objects -->\n  <form name=\"")
          .append(OBJECTS_FORM_NAME)
          .append("\" action=\"\">\n");

        // Get the different targets in this group
        Set targets = targetMap.keySet();
        // iterate through the targets
        Iterator targetIter = targets.iterator();
        while (targetIter.hasNext()) {
          String name = (String) targetIter.next();


          // add field tags for hidden form
          formResult.append("    <input type=\"hidden\" name=\"")
            .append(name)
            .append("\" value=\"")
            .append(targetMap.get(name))
            .append("\">\n");
        }
        formResult.append("  </form>\n  <!-- End Action Objects -->\n");
      }
      if (messages != null) {
        showMessages = true;
        formMessages.append("  <!-- Start Action Messages -->\n  <form name=\"")
          .append(MESSAGES_FORM_NAME)
          .append("\" action=\"\">\n");

        Iterator messageIter = messages.get();
        // process and display each message group
        while (messageIter.hasNext()) {
          ActionMessage actionMessage = (ActionMessage) messageIter.next();

          // get bundle from SF ActionMessage
          String bundle = null;
          if (actionMessage instanceof BundledActionMessage) {
            BundledActionMessage sfActionMessage = (BundledActionMessage) actionMessage;
            bundle = sfActionMessage.getBundle();
          }


          // get the key from the ActionMessage
          String key = actionMessage.getKey();

          // use the default message bundle for the ActionMessage
          if (bundle == null) {
            bundle = RequestUtil.getBundle(
              (HttpServletRequest) pageContext.getRequest());
          }

          String message = MessageUtil.renderString(
            pageContext,
            bundle,
            key,
            actionMessage.getValues(),
            true);
          // put the messages in a form so that they may also be accessed in
          // JavaScript.
          formMessages.append("    <input type=\"hidden\" name=\"")
            .append(key)
            .append("\" value=\"")
            .append(message)
            .append("\">\n");

          // check to see if this is a CSS spancolor
          String style = "greenText";
          if (key.startsWith(ERROR + ".")
            || key.endsWith("." + ERROR)) {
            style = "errorMessage";
          } else if (key.startsWith(CANCEL + ".")
            || key.endsWith("." + CANCEL)) {
            style = "errorText";
          } else if (key.startsWith(INSTRUCTION + ".") ||
            key.endsWith("." + INSTRUCTION)) {
            style = "instructionText";
          } else if (key.startsWith(WARNING + ".") ||
            key.endsWith("." + WARNING)) {
            style = "warningText";
          }

          // apply CSS spancolor style if necessary
          if (style != null) {
            result.append("      <div ng-bindable=\"\" class=\"ctf-content\">")
              .append("<div id=\"Sf_MessageId\" class=\"")
              .append(style)
              .append(" widget-session-message\">");

            if (style.equals("instructionText") || style.equals("warningText")) {
              result.append("<button href=\"#\" class=\"close\" data-dismiss=\"alert\">&nbsp;</button>");
            }
          }
          result.append(message);
          if (style != null) {
            result.append("</div></div>");
          }
          // If flag is true (default), erase session messages after retrieving them
          if (mCleanSessionMessages) {
            SessionMessages.clearSessionMessages(pageContext.getSession(),
              messageKey);
          }
        }
        formMessages.append("  </form>\n  <!-- End Action Messages -->\n");
      }
    }

    result.append("<!-- End messages -->\n");
    // No need to show the tags if there are none
    if (showMessages) {
      ResponseUtils.write(pageContext, result.toString());
      ResponseUtils.write(pageContext, formMessages.toString());
    }
    if (showForm) {
      ResponseUtils.write(pageContext, formResult.toString());
    }
    return Tag.EVAL_PAGE;
  }

  /**
   * Are we cleaning the session messages?
   *
   * @return flag indicating that the session messages will be removed
   */
  public boolean isCleanSessionMessages() {
    return (this.mCleanSessionMessages);
  }

  /**
   * Should the session messages be cleaned after processing?
   *
   * @param cleanSessionMessages the new flag for removing the session messages
   */
  public void setCleanSessionMessages(boolean cleanSessionMessages) {
    this.mCleanSessionMessages = cleanSessionMessages;
  }
}

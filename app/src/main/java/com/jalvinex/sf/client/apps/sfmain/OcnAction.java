/*
 * Fetches the page whose URL is the common message "ocn.url" and extracts the lines between its
 * body tags. The result goes into the request as ocn_content for the "ocn" forward. If the fetch
 * fails or the status is not 200, the "ocn.error_content" message is used instead.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the body content of the page configured as "ocn.url".
 */
public class OcnAction
    extends AbstractAction {

  /**
   * HTTP OK; any other status code yields the error content.
   */
  private static final int SUCCESS = 200;

  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response) {
    String ocn_url = MessageUtil.renderCommonString(request, "ocn.url");
    String content = getHttpPageContent(request, ocn_url);
    request.setAttribute("ocn_content", content);
    return findForward(actionMapping, "ocn");
  }

  public String getHttpPageContent(HttpServletRequest request, String srcUrl) {

    BufferedReader in = null;
    String str;
    try {
      URL url = new URL(srcUrl);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();

      if (SUCCESS == c.getResponseCode()) {
        StringBuffer buf = new StringBuffer();
        in = new BufferedReader(new InputStreamReader(c.getInputStream()));

        // keep parsing text until we see </body> tag
        boolean startAppending = false;
        // Tags are matched only at the start of a line, and lines are joined without newlines. For
        // example, "<body>", "a", "b", "</body>" yields "ab"; the line holding the body tag itself
        // is never appended.
        while ((str = in.readLine()) != null) {

          if (str.startsWith("</body>")) {
            startAppending = false;
          } else if (startAppending) {
            buf.append(str);
          } else if (str.startsWith("<body>") || str.startsWith("<body ")) {
            startAppending = true;
          }
        }
        return buf.toString();
      }
    } catch (Exception e) {

    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {

        }
      }
    }

    // Reached on a non-200 response or on any exception, including a malformed URL.
    return MessageUtil.renderCommonString(request, "ocn.error_content");
  }

}

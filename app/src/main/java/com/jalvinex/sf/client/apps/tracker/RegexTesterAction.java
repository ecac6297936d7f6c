package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Tests a regular expression against a string. Returns JSON holding
 * the first matching string, if one was found. If the pattern 
 * encountered an error during compilation, returns an error message.
 */
public class RegexTesterAction extends AbstractAction {
  @Override
  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                        HttpServletRequest request, HttpServletResponse response) {
    String regexPattern = request.getParameter("pattern");
    String testString = request.getParameter("testString");
    if (testString == null) {
      testString = "";
    }
    request.setAttribute("json", getRegexMatchInformation(regexPattern, testString).toString());
    return actionMapping.findForward("json");
  }

  private JSONObject getRegexMatchInformation(String regexPattern, String testString) {
    JSONObject json = new JSONObject();
    String match = null;
    if (!StringUtil.isEmpty(regexPattern)) {
      try {
        Pattern p = Pattern.compile(regexPattern);
        Matcher m = p.matcher(testString);
        if (m.find()) {
          match = m.group();
        }
      } catch (PatternSyntaxException e) {
        json.put("error", e.getMessage());
      } catch (IllegalStateException e) {
      }
    }
    json.put("match", match);
    return json;
  }
}

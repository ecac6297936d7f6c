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
 * encountered an error during compilation, or the match ran past its
 * time limit, returns an error message.
 */
public class RegexTesterAction extends AbstractAction {
  /** How long one match may read the test string before it is given up. */
  private static final long MATCH_TIME_LIMIT_MILLIS = 1000L;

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
        Matcher m = p.matcher(new TimeLimitedCharSequence(testString,
                                                          System.currentTimeMillis() + MATCH_TIME_LIMIT_MILLIS));
        if (m.find()) {
          match = m.group();
        }
      } catch (PatternSyntaxException e) {
        json.put("error", e.getMessage());
      } catch (IllegalStateException e) {
        json.put("error", e.getMessage());
      }
    }
    json.put("match", match);
    return json;
  }

  /**
   * The test string, whose characters can be read only until the deadline: a later read throws
   * IllegalStateException, which ends the match.
   */
  private static class TimeLimitedCharSequence implements CharSequence {
    private final CharSequence mText;
    private final long mDeadline;

    TimeLimitedCharSequence(CharSequence text, long deadline) {
      mText = text;
      mDeadline = deadline;
    }

    @Override
    public char charAt(int index) {
      if (System.currentTimeMillis() > mDeadline) {
        throw new IllegalStateException("The pattern took too long to match the test string.");
      }
      return mText.charAt(index);
    }

    @Override
    public int length() {
      return mText.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      return mText.subSequence(start, end);
    }

    @Override
    public String toString() {
      return mText.toString();
    }
  }
}

package com.galroto.ctf.saturn.client.apps.audit;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.auditing.AuditChangeData;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.ResponseUtils;

/**
 * Static helpers that turn one audit change into an HTML fragment for the audit trail page. Values
 * are escaped with ResponseUtils.filter before any markup is added around them.
 */
public class AuditChangeUtil {
  /**
   * Separates the entries of a multi-valued audit value, such as a string array or a user key
   * array.
   */
  public static final char AUDIT_TRAIL_VALUE_DELIMITER = '\n';
  private static final String JAVASCRIPT_END_LINE = "\\\\n";
  /**
   * Property names whose values are word-wrapped at 120 columns.
   */
  private static final Set smTaskProgresses = new HashSet();
  /**
   * Property names whose change is rendered as a move message instead of a field change.
   */
  private static final Set smFolderTypes = new HashSet();
  /**
   * Only this date property, and only on a non-flex field, is formatted with a time zone.
   */
  private static final String smAuditPropertyCloseDate = "closeDate";


  static {
    smTaskProgresses.add("accomplishments");
    smTaskProgresses.add("planned");
    smTaskProgresses.add("issues");

    smFolderTypes.add("projectId");
    smFolderTypes.add("folderId");
    smFolderTypes.add("parentFolderId");
  }

  /**
   * Returns a String describing a particular change to either a list of
   * attachments, or a single field.
   * 
   * @param request
   *          servlet request object (for localization information.)
   * @param objectKey
   *          key of the object the change belongs to.
   * @param auditChange
   *          the audit entry describing the change to render.
   * @param transId
   *          the transaction id, used to build the element ids of the diff markup.
   * @return A string describing the change.
   */
  public static String prepareDisplayString(HttpServletRequest request, ObjectKey objectKey, AuditChangeData auditChange,
      String transId) {

    String propertyName = auditChange.getPropertyName();
    AuditingPropertyType propertyType = AuditingPropertyType.lookup(auditChange.getPropertyType());
    String formattedOldValue = auditChange.getFormattedOldValue();
    String formattedNewValue = auditChange.getFormattedNewValue();
    String oldValue = auditChange.getOldValue();
    String newValue = auditChange.getNewValue();

    // The formatted values may be null, but from here on we always want strings.
    formattedOldValue = formattedOldValue == null ? "" : formattedOldValue;
    formattedNewValue = formattedNewValue == null ? "" : formattedNewValue;

    ObjectType objectType = objectKey.getObjectType();
    String translatedPropertyName = propertyName;

    // look for the key for the field
    String propertyNameKey = objectType.getObjectTypeName() + "." + propertyName;

    // flex fields and attachment changes are not translated
    if (auditChange.isFlexField() || translatedPropertyName.equals("$add_attachment")
        || translatedPropertyName.equals("$delete_attachment")) {
      // do nothing
    } else {
      // The key is "<objectTypeName>.<propertyName>". Without a translation the raw property name
      // is kept.
      translatedPropertyName = getTranslatedString(request, propertyNameKey, propertyName);
    }

    // If the value is either a simple string or a boolean, let's look up the value key
    // for localization. See if we can't find localization for this
    if (AuditingPropertyType.STRING.equals(propertyType) || AuditingPropertyType.BOOLEAN.equals(propertyType)) {
      if ((oldValue != null) && (oldValue.length() != 0)) {
        // Flex field values are not translated, neither the old value nor the new value below.
        if (auditChange.isFlexField() == false) { // skip flex fields
          // For property "status" and old value "Open" the key is
          // "<objectTypeName>.status.value.Open".
          String propertyValueKey = propertyNameKey + ".value." + oldValue;
          String translatedOldValue = getTranslatedString(request, propertyValueKey, oldValue);
          // getTranslatedString returns the raw value when there is no translation. In that case
          // the formatted value, which may differ from the raw one, is kept.
          if (!translatedOldValue.equals(oldValue)) {
            formattedOldValue = translatedOldValue;
          }
        }
      }

      // similarly, if present, translate newValue
      if ((newValue != null) && (newValue.length() != 0) && (auditChange.isFlexField() == false)) {
        String propertyValueKey = propertyNameKey + ".value." + newValue;
        String translatedNewValue = getTranslatedString(request, propertyValueKey, newValue);
        if (!translatedNewValue.equals(newValue)) {
          formattedNewValue = translatedNewValue;
        }
      }
    }

    // For string arrays, replace the delimiter with a newline
    if (AuditingPropertyType.STRINGARRAY.equals(propertyType)) {
      formattedOldValue = formattedOldValue.replace(AUDIT_TRAIL_VALUE_DELIMITER, '\n');
      formattedNewValue = formattedNewValue.replace(AUDIT_TRAIL_VALUE_DELIMITER, '\n');
    }

    // escape all values to make sure that they're not going to break stuff
    translatedPropertyName = ResponseUtils.filter(translatedPropertyName);
    // Escaping has to happen before links, spans and anchors are added, or the markup added later
    // would be escaped as well.
    formattedOldValue = ResponseUtils.filter(formattedOldValue);
    formattedNewValue = ResponseUtils.filter(formattedNewValue);

    String linkifiedOldValue = formattedOldValue;
    String linkifiedNewValue = formattedNewValue;
    // User key arrays get their links from makeUserLinks instead.
    if (!AuditingPropertyType.USER_KEY_ARRAY.equals(propertyType)) {
      linkifiedOldValue = TagUtils.replaceLinks(linkifiedOldValue, request);
      linkifiedNewValue = TagUtils.replaceLinks(linkifiedNewValue, request);
    }

    boolean alwaysDisplayInline = false;
    // Stays null for $create, $cloned and when neither side has a value, so callers can receive
    // null.
    String auditChangeStr = null;
    // Names starting with "$" are actions. A lone "$" is handled as an ordinary field.
    if (translatedPropertyName.startsWith("$") && (translatedPropertyName.length() > 1)) {
      // create and cloned: nothing is rendered.
      if (translatedPropertyName.equals("$create") || translatedPropertyName.equals("$cloned")) {
        // nothing to render
      } else { // "$add_attachment", "$delete_attachment", or any other $xxx action.
        // "$add_attachment" uses the key "auditing.action.add_attachment". The new value is the
        // first argument and the old value the second.
        auditChangeStr = MessageUtil
            .renderCommonString(request, "auditing.action." + translatedPropertyName.substring(1),
                new String[] { formattedNewValue, formattedOldValue }, false);
      }
    } else { // translatedPropertyName != special
      if (AuditingPropertyType.USERNAME.equals(propertyType)) {
        // makeUserLink returns null for blank or built-in users, so the emptiness checks below
        // treat that side as unset.
        linkifiedOldValue = makeUserLink(linkifiedOldValue, oldValue);
        linkifiedNewValue = makeUserLink(linkifiedNewValue, newValue);
        // User values are forced inline because renderDiffMarkup shows the linkified text only
        // when displaying inline.
        alwaysDisplayInline = true;
      } else if (AuditingPropertyType.USER_KEY_ARRAY.equals(propertyType)) {
        String delimiter = new String(new char[] { AUDIT_TRAIL_VALUE_DELIMITER });
        linkifiedOldValue = makeUserLinks(linkifiedOldValue, oldValue, ",", delimiter, request);
        linkifiedNewValue = makeUserLinks(linkifiedNewValue, newValue, ",", delimiter, request);
        alwaysDisplayInline = true;
      } else if (AuditingPropertyType.DATE.equals(propertyType)) {
        boolean isCloseDate = (auditChange.isFlexField() == false) && smAuditPropertyCloseDate.equals(propertyName);
        // make sure the date is there
        if (!StringUtil.isEmpty(oldValue)) {
          // format the date
          if (isCloseDate) {
            // The stored date is epoch milliseconds as a decimal string. A non-numeric value
            // throws NumberFormatException.
            formattedOldValue = DateUtil.formatDisplayDateWithTZ(new Date(Long.parseLong(oldValue)), request);
          } else {
            formattedOldValue = DateUtil.formatDisplayDate(new Date(Long.parseLong(oldValue)), request);
          }
        }
        if (!StringUtil.isEmpty(newValue)) {
          // format the date
          if (isCloseDate) {
            formattedNewValue = DateUtil.formatDisplayDateWithTZ(new Date(Long.parseLong(newValue)), request);
          } else {
            formattedNewValue = DateUtil.formatDisplayDate(new Date(Long.parseLong(newValue)), request);
          }
        }
      }

      // linkify keys
      if (!AuditingPropertyType.TAG_TYPE.equals(propertyType) && propertyType.toString().endsWith("Key")) {
        // Types whose name ends in "Key", except the tag type, link to /sf/go/<raw value>. A
        // deleted target shows the escaped raw id struck through instead of the formatted text.
        if (!StringUtil.isEmpty(linkifiedOldValue)) {
          if (auditChange.isOldValueDeleted()) {
            linkifiedOldValue = "<span class=\"strikethrough\">" + ResponseUtils.filter(oldValue) + "</span>";
          } else {
            linkifiedOldValue = "<a href=\"" + "/sf/go/" + ResponseUtils.filter(oldValue) + "\">" + linkifiedOldValue + "</a>";
          }
        }
        if (!StringUtil.isEmpty(linkifiedNewValue)) {
          if (auditChange.isNewValueDeleted()) {
            linkifiedNewValue = "<span class=\"strikethrough\">" + ResponseUtils.filter(newValue) + "</span>";
          } else {
            linkifiedNewValue = "<a href=\"" + "/sf/go/" + ResponseUtils.filter(newValue) + "\">" + linkifiedNewValue + "</a>";
          }
        }
      }

      // Wrapping happens before renderDiffMarkup counts lines, so a long wrapped value can exceed
      // the line limit and switch to diff display.
      if (smTaskProgresses.contains(propertyName)) {
        if (!StringUtil.isEmpty(formattedOldValue)) {
          formattedOldValue = TagUtils.wordWrap(formattedOldValue, 120, "\n");
        } // end if
        if (!StringUtil.isEmpty(formattedNewValue)) {
          formattedNewValue = TagUtils.wordWrap(formattedNewValue, 120, "\n");
        } // end if
      } else if ("description".equals(propertyName)) {
        // word-wrapping is done before deciding between inline and diff display.
        if (!StringUtil.isEmpty(formattedOldValue)) {
          formattedOldValue = TagUtils.wordWrap(formattedOldValue, 120, "\n");
        } // end if
        if (!StringUtil.isEmpty(formattedNewValue)) {
          formattedNewValue = TagUtils.wordWrap(formattedNewValue, 120, "\n");
        } // end if
      } // if-else(description)

      // A side counts as set only when both its formatted and its linkified text are non-empty.
      // For example, a built-in user whose link is null counts as cleared.
      if (!StringUtil.isEmpty(formattedOldValue) && !StringUtil.isEmpty(linkifiedOldValue)) {
        // oldValue is set

        if (!StringUtil.isEmpty(formattedNewValue) && !StringUtil.isEmpty(linkifiedNewValue)) {
          // newValue is set
          if (smFolderTypes.contains(propertyName)) {
            // special folder handling.
            auditChangeStr = MessageUtil.renderCommonString(request, "auditing.change.move",
                new String[] { linkifiedOldValue, linkifiedNewValue }, false)
                + "<br />";
          } else {
            // value change
            auditChangeStr = renderDiffMarkup(request, "auditing.change.field_change", "auditing.change.update",
                alwaysDisplayInline, translatedPropertyName, oldValue, newValue, formattedOldValue, formattedNewValue,
                linkifiedOldValue, linkifiedNewValue, transId, auditChange);
          }

        } else {
          // newValue is null

          // field clear
          auditChangeStr = renderDiffMarkup(request, "auditing.change.field_clear", "auditing.change.clear", alwaysDisplayInline,
              translatedPropertyName, oldValue, newValue, formattedOldValue, formattedNewValue, linkifiedOldValue,
              linkifiedNewValue, transId, auditChange);
        } // end if-else(newValue set?)

      } else { // oldValue not set
        // The formatted new value decides here; its linkified form may be empty but not null.
        if (!StringUtil.isEmpty(formattedNewValue) && (linkifiedNewValue != null)) {
          // newValue is set
          auditChangeStr = renderDiffMarkup(request, "auditing.change.field_set", "auditing.change.set", alwaysDisplayInline,
              translatedPropertyName, oldValue, newValue, formattedOldValue, formattedNewValue, linkifiedOldValue,
              linkifiedNewValue, transId, auditChange);
        }
      }
    }

    return auditChangeStr;
  }

  /**
   * Usually, these will be simple inline changes. When the values get long or span several
   * lines, diff markup is rendered instead. This method will return either, with javascript
   * for the diff display.
   */
  private static String renderDiffMarkup(HttpServletRequest request, String fieldKey, String inlineChangeKey,
      boolean alwaysDisplayInline, String translatedPropertyName, String oldValue, String newValue, String formattedOldValue,
      String formattedNewValue, String linkifiedOldValue, String linkifiedNewValue, String transId,
      AuditChangeData auditChangeData) {
    // how long are these strings?
    int charsOld = (oldValue == null) ? 0 : oldValue.length();
    // Character counts use the raw values and line counts use the formatted, wrapped values. A
    // null raw value counts as 0 lines even when its formatted text is not empty.
    int charsNew = (newValue == null) ? 0 : newValue.length();
    int linesOld = (oldValue == null) ? 0 : numLines(formattedOldValue);
    int linesNew = (newValue == null) ? 0 : numLines(formattedNewValue);
    int inlineCharsThreshold = 30;
    int charsThreshold = 120;
    int linesThreshold = 2;
    // Inline display applies when it is forced, or when both sides are a single line of at most 30
    // raw characters. "Open" to "Closed" is inline; a 31-character value goes to diff markup.
    if (alwaysDisplayInline || (linesOld <= 1 && linesNew <= 1 && charsOld <= inlineCharsThreshold && charsNew <= inlineCharsThreshold)) {
      // Links appear only in forced inline display. Otherwise the escaped text without links is
      // used.
      String displayedOldValue = alwaysDisplayInline ? linkifiedOldValue : formattedOldValue;
      String displayedNewValue = alwaysDisplayInline ? linkifiedNewValue : formattedNewValue;

      // short changes don't need to get that involved
      String auditChangeStr;
      // Set messages take only the new value, clear messages only the old value, and all others
      // take both.
      if (inlineChangeKey.equals("auditing.change.set")) {
        auditChangeStr = MessageUtil.renderCommonString(request, inlineChangeKey, new String[] { translatedPropertyName,
            displayedNewValue }, false);
      } else if (inlineChangeKey.equals("auditing.change.clear")) {
        auditChangeStr = MessageUtil.renderCommonString(request, inlineChangeKey, new String[] { translatedPropertyName,
            displayedOldValue }, false);
      } else {
        auditChangeStr = MessageUtil.renderCommonString(request, inlineChangeKey, new String[] { translatedPropertyName,
            displayedOldValue, displayedNewValue }, false);
      }
      auditChangeStr += "<br />";
      return auditChangeStr;
    }

    else {
      // The diff data is attached to the change object, so callers can use it without parsing the
      // returned HTML.
      AuditChangeData.DiffData diffData = new AuditChangeData.DiffData();
      auditChangeData.setDiffData(diffData);
      // decide how the diffs should be shown.
      String diffAction;
      if (translatedPropertyName.equals("audit.change.field_clear") || charsOld > charsThreshold || charsNew > charsThreshold
          || linesOld > linesThreshold || linesNew > linesThreshold) {
        diffAction = "hide";
      } else {
        diffAction = "hide";
      }
      diffData.setAction(diffAction);

      String fieldChangeStr = MessageUtil.renderCommonString(request, fieldKey, new String[] { translatedPropertyName },
          false);
      diffData.setFieldChange(fieldChangeStr);
      // Every element id and script entry derives from this value, so transId must be unique among
      // the changes on one page.
      String changeId = "Change" + transId;
      diffData.setChangeId(changeId);

      // register the change and its encoded values for the client-side diff script
      StringBuffer buf = new StringBuffer();
      buf.append("<script type=\"text/javascript\">\n");
      // Appends to the page-level diffActions and textValues variables, which must already exist
      // when this script runs.
      buf.append("diffActions[diffActions.length]=['" + changeId + "', '" + diffAction + "'];\n");
      buf.append("textValues['" + changeId + "_from'] = '");
      // The value is placed inside a single-quoted JavaScript literal, so it goes through
      // StringUtil.encodeURIComponent first.
      String encodedFormattedOldValue = StringUtil.encodeURIComponent(formattedOldValue);
      buf.append(encodedFormattedOldValue);
      diffData.setEncodedFormattedOldValue(encodedFormattedOldValue);
      diffData.setFormattedOldValue(formattedOldValue);
      buf.append("';\n");
      buf.append("textValues['" + changeId + "_to'] = '");
      String encodedFormattedNewValue = StringUtil.encodeURIComponent(formattedNewValue);
      buf.append(encodedFormattedNewValue);
      diffData.setEncodedFormattedNewValue(encodedFormattedNewValue);
      diffData.setFormattedNewValue(formattedNewValue);
      buf.append("';\n ");
      // also output the linkified values when they differ from the formatted ones
      if (!formattedOldValue.equals(linkifiedOldValue)) {
        buf.append("textValues['" + changeId + "_from_linkified'] = '");
        String encodedLinkifiedOldValue = StringUtil.encodeURIComponent(linkifiedOldValue);
        buf.append(encodedLinkifiedOldValue);
        diffData.setEncodedLinkifiedOldValue(encodedLinkifiedOldValue);
        diffData.setLinkifiedOldValue(linkifiedOldValue);
        buf.append("';\n ");
      }
      if (!formattedNewValue.equals(linkifiedNewValue)) {
        buf.append("textValues['" + changeId + "_to_linkified'] = '");
        String encodedLinkifiedNewValue = StringUtil.encodeURIComponent(linkifiedNewValue);
        buf.append(encodedLinkifiedNewValue);
        diffData.setEncodedLinkifiedNewValue(encodedLinkifiedNewValue);
        diffData.setLinkifiedNewValue(linkifiedNewValue);
        buf.append("';\n ");
      }

      buf.append("</script>\n");
      buf.append("<div class=\"differences\">\n  ");
      buf.append(fieldChangeStr);
      buf.append("  &nbsp;  [<span id=\"" + changeId + "_delta_toggle\"></span>]\n");

      // the diff divs:
      buf.append("  <div id=\"" + changeId + "_diff\" class=\"diff\" style=\"display:none\">" + "<pre class=\"text\">");
      // The diff view starts hidden; the side-by-side view is the visible one in this markup.
      buf.append("<span id=\"" + changeId + "_diff_contents\"  ></span>");
      buf.append("</pre></div>\n");
      buf.append("  <div id=\"" + changeId + "_side\" class=\"side_by_side\">\n");
      buf.append("    <div style=\"word-wrap: break-word;\">\n");
      buf.append("      <pre wrap class=\"text side_by_side_from\"\n");
      buf.append("                style=\"white-space: pre-wrap;word-wrap:break-word;\"\n");
      buf.append("                id=\"" + changeId + "_side_from\"></pre>\n");
      buf.append("    </div>\n");
      buf.append("    <div style=\"word-wrap: break-word;\">\n");
      buf.append("      <pre wrap class=\"text side_by_side_to\"\n");
      buf.append("                style=\"white-space: pre-wrap\"\n");
      buf.append("                id=\"" + changeId + "_side_to\"></pre>\n");

      buf.append("    </div><br clear=\"all\">\n");
      buf.append("  </div>\n");
      buf.append("</div>\n");
      return buf.toString();
    } // end if-else(hyperdiff vs. inline formatting)
  }

  /**
   * Utility function to quickly find the number of lines in a string.
   * 
   * @param str
   *          the string to count the lines of.
   */
  private static int numLines(String str) {
    // Empty or null gives 0.
    if (StringUtil.isEmpty(str)) {
      return 0;
    }
    // Splits on CRLF, CR or LF, so "a\r\nb\nc" gives 3. String.split drops trailing empty parts,
    // so "a\n" counts as 1.
    String[] lines = str.split("(\\r\\n|\\r|\\n)");
    return lines.length;
  }

  /**
   * Clean up a string intended for a listing on a single line. Replaces newlines of any
   * platform, with the surrounding whitespace, by a line delimiter.
   * 
   * @param s
   *          The string to collapse down.
   * @param delim
   *          The string to substitute instead of newlines.
   */
  private static String collapseLines(String s, String delim) {
    if (s == null) {
      return null;
    }

    // change newlines to the delimiter
    s = s.replaceAll("\\s*(\\r\\n|\\r|\\n)\\s*", delim);

    return s;
  }

  /**
   * Create a link to a user's profile page. Returns null for blank or built-in users.
   */
  private static String makeUserLink(String formattedValue, String value) {
    // if username is blank, a link is meaningless
    if (StringUtil.isEmpty(value) || "nobody".equals(value) || "system".equals(value) || "guest".equals(value)
        || "scmviewer".equals(value) || "scmadmin".equals(value)) {
      // Built-in and blank names return null, not an empty string.
      formattedValue = null;
    } else {
      // Empty display text is returned unchanged, so no link with empty text is produced.
      if (StringUtil.isEmpty(formattedValue)) {
      } else {
        // The href uses the escaped raw username. The display text was already escaped by the
        // caller.
        formattedValue = "<a target=\"_self\" href=\"/sf/global/do/viewUser/" + ResponseUtils.filter(value) + "\">" + formattedValue + "</a>";
      }
    }
    return formattedValue;
  }

  /**
   * Builds comma-separated links from two parallel lists. Display texts are split on
   * AUDIT_TRAIL_VALUE_DELIMITER and raw keys on valueDelimiter, and entry i of one belongs to
   * entry i of the other. Returns "" when either input is empty.
   */
  private static String makeUserLinks(String formattedValuesString, String valuesString, String displayDelimiter,
      String valueDelimiter, HttpServletRequest request) {
    if (StringUtil.isEmpty(formattedValuesString) || StringUtil.isEmpty(valuesString)) {
      return "";
    }

    String[] formattedValues = formattedValuesString.split(new String(new char[] { AUDIT_TRAIL_VALUE_DELIMITER }));
    String[] values = valuesString.split(valueDelimiter);
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < formattedValues.length; i++) {
      // "A\nB" becomes "<a ...>A</a>, <a ...>B</a>".
      if (i != 0) {
        result.append(displayDelimiter);
        result.append(" ");
      }
      String formattedValue = formattedValues[i];
      // Display text starting with " $" is rendered with the deleted-user message instead of a
      // link.
      if (formattedValue.startsWith(" $")) {
        String userNotFound = MessageUtil.renderString(request, "tracker", "view.artifact.deleteduser.error",
            new String[] { ResponseUtils.filter(values[i]) });
        result.append(userNotFound);
      } else {
        String link = "<a target=\"_self\" href=\"/sf/go/" + ResponseUtils.filter(values[i]) + "\">" + formattedValue + "</a>";
        result.append(link);
      }
    }

    return result.toString();
  }

  /**
   * Given a key from messageResources, returns the translated string or the default value.
   * 
   * @param request
   *          The request -- used for the current locale
   * @param key
   *          The messageResources key for the current string.
   * @param defaultValue
   *          If the translation isn't found, this value is returned instead.
   */
  private static String getTranslatedString(HttpServletRequest request, String key, String defaultValue) {
    // keys containing { or } are not looked up
    if (key.indexOf('{') != -1 || key.indexOf('}') != -1) {
      // Keys containing braces are never looked up; the default is returned as is.
      return defaultValue;
    }

    String translatedString = MessageUtil.renderString(request, key);

    // if it's empty or starts with ??? then there is no translation
    if (StringUtil.isEmpty(translatedString) || translatedString.startsWith("???")) {
      // An empty result or one starting with "???" is treated as a missing translation.
      translatedString = null;
    }

    if (translatedString == null) {
      return defaultValue;
    } else {
      return translatedString;
    }
  } // end getTranslatedString

}

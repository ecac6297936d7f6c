package com.jalvinex.sf.client.common.listing;

import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.common.util.MessageUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.ResponseUtils;

/**
 * Encapsulates the code to generate the HTML necessary for the various drop down boxes used for filtering
 * 
 */
public class FilterHtmlElementUtil {

    /**
     * Generate drop down filter element to be used for numeric, string, boolean and object-type fields.
     * 
     * @param filterName - filter name
     * @param type - defines which type of element to generate
     * @param valueList - list of values that should be displayed in the element
     * @param selectedValues - the list of selected value(s) to be preselected when previously chosen
     * @param styleClass - style class to be attached to the generated element
     * @param locale - locale under which the markup should be displayed
     * @param onChange - any onChange JavaScript event handling needed for this element
     * @param onKeyPress - any onKeyPress JavaScript event handling needed for this element
     * @param title - tooltip text to be displayed when mouse hovers over this element
     * @param isMultiple - if multiple items are allowed to be selected at the same time for this drop down.
     * @return html string for the drop down filter element
     */
    public static String generateDropdownFilterElement(String filterName, String type,
            Map valueList, List<String> selectedValues, String styleClass, Locale locale, String onChange,
            String onKeyPress, String title, boolean isMultiple) {
        // Only these types produce a select, and any other type returns null. "date" qualifies
        // only when the value list has at least one entry.
        if (!type.equals("numeric") && !type.equals("string") && !type.equals("boolean")
                && !type.equals("object-type") && !(type.equals("date") && valueList != null
                        && valueList.size() > 0) && !type.equals("dateRange")) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append("<span class=\"filterSeparator\"></span>");
        result.append("<select id=\"");
        result.append(filterName);
        result.append("\" name=\"");
        result.append(filterName);
        result.append("\"");

        if (isMultiple) {
            result.append(" multiple=\"multiple\"");
        }

        if (styleClass != null) {
            result.append(" class=\"");
            result.append(styleClass);
            result.append("\"");
        }

        if (onChange != null) {
            result.append(" onChange=\"").append(onChange).append("\"");
        }

        if (onKeyPress != null) {
            result.append(" onKeyPress=\"").append(onKeyPress).append("\"");
        }

        if (title != null) {
            result.append(" title=\"").append(title).append("\"");
        }
        result.append(">");

        // Insert the any value
        result.append("<option ");
        // The "any" option carries the empty value. It is preselected when nothing is selected or
        // when "" is among the selected values. selectedValues must not be null.
        if (selectedValues.isEmpty() || selectedValues.contains("")) {
            result.append("selected=\"true\" ");
        }

        result.append("value=\"\">");
        result.append(MessageUtil.renderCommonString(locale, "filter.value.any"));
        result.append("</option>");

        // Options appear in the map's iteration order. Keys and plain values are cast to String,
        // so the map must hold Strings or nested Maps.
        Iterator i = valueList.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            // A nested map is flattened into one option per inner entry. The value joins the keys
            // with "!!", so outer key "status" and inner key "open" give "status!!open". The label
            // is the inner value.
            if (entry.getValue() instanceof Map) {
                Map innerMap = (Map) entry.getValue();
                Iterator j = innerMap.entrySet().iterator();
                while (j.hasNext()) {
                    Map.Entry innerEntry = (Map.Entry) j.next();
                    result.append("<option ");
                    String currentValue = entry.getKey() + "!!" + innerEntry.getKey();
                    // The raw joined value is matched against selectedValues, so those entries
                    // must use the same "outer!!inner" form without escaping.
                    if (selectedValues.contains(currentValue)) {
                        result.append("selected=\"true\" ");
                    }
                    result.append("value=\"");

                    // Keys and labels are HTML-escaped for output only. Selection matching above
                    // uses the raw strings.
                    result.append(ResponseUtils.filter(currentValue));
                    result.append("\">");

                    result.append(ResponseUtils.filter((String) innerEntry.getValue()));
                    result.append("</option>");
                }
            } else {
                result.append("<option ");
                // Flat entries are matched on the raw key. The entry value is used only as the
                // label.
                if (selectedValues.contains(entry.getKey())) {
                    result.append("selected=\"true\" ");
                }
                result.append("value=\"");

                result.append(ResponseUtils.filter((String) entry.getKey()));
                result.append("\">");

                result.append(ResponseUtils.filter((String) entry.getValue()));
                result.append("</option>");
            }
        }

        result.append("</select>");
        return result.toString();
    }

    /**
     * Generates input element to be used as filter for string, date and numeric filters
     * 
     * @param filterName - filter name
     * @param type - string, date, numeric
     * @param currentValue - the text of the current filter
     * @param size - the size property for the text box
     * @param styleClass - class attribute
     * @param title - tooltip text to be displayed when mouse hovers over this element
     * @return html string for the filter input element
     */
    public static String generateInputBoxFilterElement(String filterName, String type, String currentValue,
            String size, String styleClass, String title) {

        // The filter name doubles as the element id, and no event handlers or placeholder are
        // added.
        return generateInputBoxFilterElement(filterName, filterName, type, currentValue, size, styleClass, null, null,
                title);
    }

    /**
     * Generates input element to be used as filter for string, date and numeric filters
     * 
     * @param filterName - filter name
     * @param filterId - filter id
     * @param type - string, date, numeric
     * @param currentValue - the text of the current filter
     * @param size - the size property for the text box
     * @param styleClass - class attribute
     * @param onChange - any onChange JavaScript event handling needed for this element
     * @param onKeyPress - any onKeyPress JavaScript event handling needed for this element
     * @param title - tooltip text to be displayed when mouse hovers over this element
     * @return html string for the filter input element
     */
    public static String generateInputBoxFilterElement(String filterName, String filterId, String type,
            String currentValue, String size, String styleClass, String onChange, String onKeyPress, String title) {

        // The element is editable and gets no placeholder.
        return generateInputBoxFilterElement(filterName, filterId, type, currentValue, size, styleClass, false,
                onChange, onKeyPress, title, null);
    }

    /**
     * Generates input element to be used as filter for string, date and numeric filters
     * 
     * @param filterName - filter name
     * @param filterId - filter id
     * @param type - string, date, numeric
     * @param currentValue - the text of the current filter
     * @param size - the size property for the text box
     * @param styleClass - class attribute
     * @param onChange - any onChange JavaScript event handling needed for this element
     * @param onKeyPress - any onKeyPress JavaScript event handling needed for this element
     * @param title - tooltip text to be displayed when mouse hovers over this element
     * @param placeHolder - the placeholder text
     * @return html string for the filter input element
     */
    public static String generateInputBoxFilterElement(String filterName, String filterId, String type,
            String currentValue, String size, String styleClass, String onChange, String onKeyPress, String title,
            String placeHolder) {

        return generateInputBoxFilterElement(filterName, filterId, type, currentValue, size, styleClass, false,
                onChange, onKeyPress, title, placeHolder);
    }

    /**
     * Generates input element to be used as filter for string, date and numeric filters
     * 
     * @param filterName - filter name
     * @param filterId - filter id
     * @param type - string, date, numeric
     * @param currentValue - the text of the current filter
     * @param size - the size property for the text box
     * @param styleClass - class attribute
     * @param isReadonly - html attribute readonly
     * @param onChange - any onChange JavaScript event handling needed for this element
     * @param onKeyPress - any onKeyPress JavaScript event handling needed for this element
     * @param title - tooltip text to be displayed when mouse hovers over this element
     * @param placeHolder - the placeholder text
     * @return html string for the filter input element
     */
    public static String generateInputBoxFilterElement(String filterName, String filterId, String type,
            String currentValue, String size, String styleClass, boolean isReadonly, String onChange,
            String onKeyPress, String title, String placeHolder) {
        // A null current value renders as value="" rather than the text "null".
        if (currentValue == null) {
            currentValue = "";
        }

        // The request is used only to look up the localized placeholder text for the contains,
        // numeric and string types.
        HttpServletRequest request = SfActionServlet.getRequest();

        StringBuffer result = new StringBuffer(
                "<span class=\"filterSeparator\"></span><input type=\"text\" id=\"");
        result.append(filterId).append("\" name=\"").append(filterName).append("\" value=\"")
                .append(ResponseUtils.filter(currentValue)).append("\"");

        if (isReadonly) {
            result.append(" readonly=\"readonly\"");
        }

        if (size != null) {
            result.append(" size=\"").append(size).append("\"");
        }

        if (styleClass != null) {
            result.append(" class=\"").append(styleClass).append("\"");
        }

        if (onChange != null) {
            result.append(" onChange=\"").append(onChange).append("\"");
        }

        if (onKeyPress != null) {
            result.append(" onKeyPress=\"").append(onKeyPress).append("\"");
        }

        if (title != null) {
            result.append(" title=\"").append(title).append("\"");
        }

        // A "date" field uses the caller's placeholder, and only when it is not null. The
        // contains, numeric and string types ignore the caller's placeholder and use the localized
        // "filter.placeHolder" message. Any other type gets no placeholder.
        if (type != null) {
            if (type.equals("date") && placeHolder != null) {
                result.append(" placeHolder=\"").append(placeHolder).append("\"");
            } else if (type.equals("contains") || type.equals("numeric")
                    || type.equals("string")) {
                result.append(" placeHolder=\"").append(
                        MessageUtil.renderString(request, "common", "filter.placeHolder")).append("\"");
            }
        }
        result.append(" />");

        return result.toString();
    }

    /**
     * Generates input element that is not displayed in place where filter should be
     * 
     * @param filterName - filter name
     * @param type - string, date, numeric
     * @param currentValue - the text of the current filter
     * @return html string for the hidden filter input element
     */
    public static String generateHiddenFilterElement(String filterName, String type, String currentValue) {
        // The id and name are both the filter name, so the hidden field is submitted under the
        // same parameter as a visible filter.
        if (currentValue == null) {
            currentValue = "";
        }

        StringBuffer result = new StringBuffer();

        result.append("<input type=\"hidden\" id=\"");
        result.append(filterName);
        result.append("\" name=\"");
        result.append(filterName);
        result.append("\" value=\"");
        result.append(ResponseUtils.filter(currentValue));
        result.append("\"");

        result.append(" />");

        return result.toString();
    }
}

/*
 * Reads a task count summary list from a request attribute named by the name property and writes
 * it as an HTML table. The table has one row per status, showing a localized label, the status's
 * share of the total count as a percentage, a bar drawn with three images, and the count.
 * doStartTag goes over the list twice, first to sum the counts and then to build the rows, because
 * each percentage needs the total. The name must be set before doStartTag runs, and a "folderPath"
 * request attribute must exist for each row's count cell. The style class falls back to "text"
 * when none is set.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TaskMgrApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.Globals;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Renders lines for the task browser.
 */
public class TaskCountTag extends BaseHandlerTag {

    /**
     * Constructor.
     */
    public TaskCountTag() {
        super();
    }

    /**
     * @return The task count summary list.
     */
    public DataList getTaskCountSummaryList() {
        return (DataList) mTaskCountSummaryList;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Overriden just to change the default style class when class is not set.
     * 
     * @return The style class.
     */
    @Override
    public String getStyleClass() {
        // A null or empty style class from the parent both lead to the "text" default.
        if ((super.getStyleClass() != null) && !"".equals(super.getStyleClass())) {
            return super.getStyleClass();
        }
        return "text";
    }

    /**
     * Renders the task status table with percentages, bars and counts.
     * 
     * @return EVAL_BODY_INCLUDE
     * @throws JspException
     *             If the task count summary list is not found.
     */
    public int doStartTag() throws JspException {
        // The list is kept in the field so getTaskCountSummaryList can return it once rendering
        // has started.
        mTaskCountSummaryList = (TaskCountSummaryList) pageContext.getAttribute(getName(),
                PageContext.REQUEST_SCOPE);
        if (mTaskCountSummaryList == null) {
            throw new JspException("TaskCountSummaryList not found: " + getName());
        }
        StringBuffer results = new StringBuffer();
        results.append("<table id=\"taskstatus\" align=\"center\" border=\"0\">");
        // First pass: the total of all counts is the divisor for every row's percentage.
        int total = 0;
        for (Iterator iterator = mTaskCountSummaryList.iterator(); iterator.hasNext();) {
            TaskCountSummaryRow row = (TaskCountSummaryRow) iterator.next();
            total += row.getCount().intValue();
        }

        Locale locale = RequestUtil.getUserLocale((HttpServletRequest) pageContext.getRequest());
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        // Only a DecimalFormat gets the two-digit cap; any other NumberFormat is ignored later in
        // favour of String.valueOf.
        if (numberFormat instanceof DecimalFormat) {
            numberFormat.setMaximumFractionDigits(2);
        }

        // Retrieve the style class for all of the results.
        String style = getStyleClass();

        for (Iterator iterator = mTaskCountSummaryList.iterator(); iterator.hasNext();) {
            TaskCountSummaryRow row = (TaskCountSummaryRow) iterator.next();
            String status = row.getStatus();
            Integer count = row.getCount();
            results.append("<tr >");

            results.append("<td align=\"right\" class=\"");
            results.append(style);
            results.append("\" width=\"15%\">");
            // The label comes from the Struts message resources under the key "Task.status.value."
            // plus the status.
            String statusString = RequestUtils.message(pageContext,
                    Globals.MESSAGES_KEY,
                    Globals.LOCALE_KEY,
                    "Task.status.value." + status);
            results.append(statusString);
            results.append("</td>");

            results.append("<td align=\"right\" class=\"");
            results.append(style);
            results.append("\" >");
            // Stays 0 when the total is 0, so an empty or all-zero list shows 0% and no bar in
            // every row. With counts 3 and 1, the total is 4 and the first row gets 3 / 4 * 100 =
            // 75.0, formatted as "75".
            double unroundCount = 0;
            if (total != 0) {
                unroundCount = ((double) count.intValue() / total) * 100;
            }
            String displayCount;
            if (numberFormat instanceof DecimalFormat) {
                displayCount = numberFormat.format(unroundCount);
            } else {
                displayCount = String.valueOf(unroundCount);
            }

            results.append(displayCount);
            results.append("%</td>");

            results.append("<td align=\"left\" class=\"");
            results.append(style);
            results.append("\" width=\"53%\">");

            // Rows with a zero percentage get an empty bar cell, with no images.
            if (unroundCount != 0) {
                // The left cap and bar images are chosen per status by file name; the right cap is
                // shared by all statuses.
                String leftCapImg = "leftCap" + status + ".gif";
                String rightCapImg = "rightCap.gif";
                String barImage = "barImage" + status + ".gif";

                String altTextLeft = MessageUtil.renderString(
                        (HttpServletRequest) pageContext.getRequest(), "taskmgr",
                        "img.leftNS.text");
                String altTextBar = MessageUtil.renderString(
                        (HttpServletRequest) pageContext.getRequest(), "taskmgr", "img.barNS.text");
                String altTextRight = MessageUtil.renderString(
                        (HttpServletRequest) pageContext.getRequest(), "taskmgr",
                        "img.rightDec.text");

                String imgString = "<img src=\"/sf-images/taskmgr/" + leftCapImg + "\""
                        + " alt=\"" + altTextLeft + "\" height=\"4\"/>";
                // The full bar is 150 pixels wide and each row's bar is floored to whole pixels:
                // at 75%, floor(0.75 * 150) = 112.
                int totalImgLength = 150;
                int imgLength = new Double(Math.floor((unroundCount / 100) * totalImgLength))
                        .intValue();
                imgString = imgString + "<img src=\"/sf-images/taskmgr/" + barImage + "\""
                        + " width=\"" + imgLength + "\"" + " alt=\"" + altTextBar
                        + "\" height=\"4\"" + " style=\"width: " + imgLength + "px;\"/>";
                imgString = imgString + "<img src=\"/sf-images/taskmgr/" + rightCapImg + "\""
                        + " alt=\"" + altTextRight + "\" height=\"4\"/>";
                results.append(imgString);
            }

            results.append("</td>");

            results.append("<td align=\"left\" class=\"");
            results.append(style);
            results.append("\" width=\"19%\">");

            // The folder path is read from request scope on every row, and its project path is
            // dereferenced, so the attribute must be present whenever the list has rows.
            FolderPath folderPath = (FolderPath) pageContext.getAttribute("folderPath",
                    PageContext.REQUEST_SCOPE);
            FolderPath applicationPath = TaskMgrApplication.getApplicationFolder(folderPath
                    .getProjectPath());

            // When the page's folder is the project's application folder, the count is plain text.
            // Otherwise the count links to the task list for that folder, filtered by this row's
            // status.
            if (folderPath.equals(applicationPath)) {

                results.append(count);
            } else {

                results.append("<a href='/sf/taskmgr/do/listTasks/" + folderPath.getPathString()
                        + "?status=" + status + "'>");
                results.append(count);
                results.append("</a>");
            }
            results.append("</td>");

            results.append("</tr>");

        }
        results.append("</table>");
        // The whole table is built in the buffer and written in one call, so nothing is written
        // when the list attribute is missing.
        ResponseUtils.write(pageContext, results.toString());
        // Returning EVAL_BODY_INCLUDE lets any tag body render after the table.
        return (EVAL_BODY_INCLUDE);
    }

    /** Task count summary list. */
    private TaskCountSummaryList mTaskCountSummaryList;

    /** Name of the request attribute holding the task count summary list. */
    private String mName;

    /** Serial version UID */
    private static final long serialVersionUID = -305100682993189904L;
}

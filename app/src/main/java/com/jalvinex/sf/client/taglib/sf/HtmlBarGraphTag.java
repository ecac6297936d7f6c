package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.util.MessageUtil;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Renders HTML bars using a background image and a percentage value. This renderer tag produces output in the form of:
 * <p/>
 * <pre>
 * |<------------- width% ------------->|
 * |         |------------------------->|
 * |         |                         _|
 * |         |                         _| height
 * |         |------------------------->|
 * |          Label:value% (optional)   |
 * </pre>
 * Here is an example of how to use the tag:
 * <p/>
 * <pre>
 *       &lt;sf:htmlbargraph
 *          imagevalues='/sf-images/backgrounds/graphs/mobreport/systemtests.gif,
 *                       /sf-images/backgrounds/graphs/mobreport/unittests.gif,
 *                       /sf-images/backgrounds/graphs/mobreport/missingtests.gif'
 *          datavalues="33, 42, 55"
 *          width="300"
 *          height="20"
 *          hidelabels="true"
 *          hideborder="true"
 *       /&gt;
 * </pre>
 */
public class HtmlBarGraphTag extends TagSupport {

    private static final long serialVersionUID = 4885568529823688009L;

    /**
     * Default width of the rendered bar
     */
    private static final int DEFAULT_WIDTH = 100;

    /**
     * Default height of the rendered bar in pixels
     */
    private static final int DEFAULT_HEIGHT = 13;

    private double[] mValueArray;

    private String[] mImageArray;

    private String mWidth = String.valueOf(DEFAULT_WIDTH);

    private String mHeight = String.valueOf(DEFAULT_HEIGHT);

    private String mHidelabels;

    private String mHideborder;

    private String mLink;

    private String mLinkId;

    /**
     * Get link url. If set, the tag will be wrapped into this url.
     *
     * @return String with the url for the link.
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Set the link url. The user will be redirected to this url after clicking the tag.
     *
     * @param link String with link url
     */
    public void setLink(String link) {
        mLink = link;
    }

    /**
     * Get link id. If set, an anchor with this id is rendered inside the tag.
     *
     * @return String with the link id
     */
    public String getLinkId() {
        return mLinkId;
    }

    /**
     * Set the link id.
     *
     * @param linkId String with the id
     */
    public void setLinkId(String linkId) {
        mLinkId = linkId;
    }

    /**
     * Get hideborder attribute. If set to <code>TRUE</code> the tag wont be surrounded by a border.
     *
     * @return String TRUE or FALSE
     */
    public String getHideborder() {
        return mHideborder;
    }

    /**
     * Set hideborder attribute. If set to <code>TRUE</code> the tag wont be surrounded by a border.
     *
     * @param hideborder String TRUE or ""
     */
    public void setHideborder(String hideborder) {
        mHideborder = hideborder;
    }

    /**
     * Get the hidelabels attribute
     *
     * @return String with attribute value TRUE or FALSE
     */
    public String getHidelabels() {
        return mHidelabels;
    }

    /**
     * Set the hidelabels attribute. If this attribute is set to a non-empty value labels are never shown.
     * If this attribute isn't set labels will be shown if there are 3 or less values for one graph.
     *
     * @param hidelabels String TRUE or ""
     */
    public void setHidelabels(String hidelabels) {
        mHidelabels = hidelabels;
    }

    /**
     * Get the imagevalues attribute.
     *
     * @return String[] with the template images to be rendered
     */
    public String[] getImagevalues() {
        return mImageArray;
    }

    /**
     * Set the imagevalues attribute. Specifies images to be used to render the bars. The length of
     * <code>images</code> should match the length of <code>datavalues</code>  attribute
     *
     * @param imagevalues Array with attribute values. Attributes should have the same length as the datavalues.
     */
    public void setImagevalues(String[] imagevalues) {
        mImageArray = imagevalues;
    }

    /**
     * Get the datavalues attribute.
     *
     * @return double[] with the values to display in the graph
     */
    public double[] getDatavalues() {
        return mValueArray;
    }

    /**
     * Set the datavalues attribute. Specifies values to be used to render the length of the bars.
     * The length of <code>datavalues</code> should match the length of <code>imagevalues</code> attribute
     *
     * @param values An array of double values
     */
    public void setDatavalues(double[] values) {
        mValueArray = values;
    }

    /**
     * Set tag width dimension.
     *
     * @param width Tag width will be set to this value
     */
    public void setWidth(String width) {
        mWidth = width;
    }

    /**
     * Get tag width dimension.
     *
     * @return String with the tag width. Returns the default value if <code>setWidth()</code> was
     *         not previously called.
     */
    public String getWidth() {
        return mWidth;
    }

    /**
     * Set tag height dimension.
     *
     * @param height Height of the tag will be set to this value
     */
    public void setHeight(String height) {
        mHeight = height;
    }

    /**
     * Get tag height dimension.
     *
     * @return String with the tag height. Returns the default value if <code>setHeight()</code> was not
     *         previously called.
     */
    public String getHeight() {
        return mHeight;
    }

    /**
     * Initializes tag.
     *
     * @return SKIP_BODY - body won't be evaluated
     * @throws JspException Exception thrown on error when rendering tag
     */
    public int doStartTag() throws JspException {
        String tableStyle = "border-collapse: collapse; border-spacing: 0px !important;";
        // Any non-empty value hides the border, including "false".
        if (getHideborder() != null && !"".equals(getHideborder())) {
            tableStyle += "border-top-width: 0px !important; border-top-style: none !important; border-bottom-width: 0px !important; border-bottom-style: none !important; border-left-width: 0px !important; border-left-style: none !important; border-right-width: 0px !important; border-right-style: none !important; ";
        }
        else {
            tableStyle += "border-top: 1px solid #000000; border-bottom: 1px solid #000000; border-left: 1px solid #000000; border-right: 1px solid #000000;";
        }

        // buffer for graph label at top, if there is one
        StringBuffer topLabel = new StringBuffer();

        // buffer for graph label at bottom
        StringBuffer bottomLabel = new StringBuffer();
        StringBuffer barGraph = new StringBuffer("<div style=\"border-style: none; padding: 5px;\"");
        // The link is used only when non-empty. The whole div becomes clickable.
        if (getLink() != null && !"".equals(getLink())) {
            //Render as a clickable link.
            barGraph.append(" onMouseOver=\"this.style.cursor = 'hand';\"").
                    append(" onMouseOut=\"this.style.cursor = 'pointer';\"").
                    append(" onClick=\"window.location = '").append(getLink()).append("';\"");

            // If a linkId is present for identification, we need to render
            // it in the anchor tag so it can be referenced.
            if (getLinkId() != null && !"".equals(getLinkId())) {
                // This deliberately ends with "</a" without its ">"; the append below starts with
                // ">", which closes either this anchor or the opening div.
                barGraph.append("><a href=\"").append(getLink()).append("\" id=\"").append(getLinkId()).append("\"></a");
            }
        }
        barGraph.append("><table class=\"dashboard-chart\" width=\"").append(getWidth()).append("\" cellpadding=\"0\" cellspacing=\"0\" style=\"").append(tableStyle).append("\">");

        // Null arrays or arrays of different lengths render an error message instead of bars.
        if (mValueArray != null && mImageArray != null && mValueArray.length == mImageArray.length) {
            double totalValue = 0.0;
            for (int i = 0; i < mValueArray.length; i++) {
                totalValue += mValueArray[i];
            }
            boolean greater99 = false;
            String defaultCellStyle = "padding: 0px;";
            String hiddenBorderStyle = "";
            if (getHideborder() != null && !"".equals(getHideborder())) {
                hiddenBorderStyle = " border-top-style: none; border-bottom-style: none;";
            }
            // A zero total renders the no-data message, which also keeps the division below from
            // running with a zero divisor.
            if (totalValue == 0.0) {
                barGraph.append("<tr><td align=\"center\" style=\"").append(defaultCellStyle).append("\">").append(MessageUtil.renderCommonString(pageContext, "bargraph.no-data")).append("</td></tr>");
            }
            else {
                barGraph.append("<tr>");
                // percentage widths of the rendered cells
                ArrayList cellWidths = new ArrayList();

                int totalWidth = 0;

                for (int i = 0; i < mValueArray.length; i++) {
                    double value = mValueArray[i];
                    // Example: values 33, 42, 55 give a total of 130. The widths are
                    // round(25.38)=25 and round(32.31)=32, and the last cell is 100-57=43.
                    int cellWidth = (int) Math.round((value / totalValue) * 100);
                    cellWidth = Math.min(cellWidth, 100 - totalWidth);

                    if (i == (mValueArray.length - 1)) {
                        // The last cell takes whatever rounding left over, so the widths always
                        // add up to exactly 100. For values 1, 1, 1 the widths are 33, 33 and 34.
                        cellWidth = 100 - totalWidth;
                    }

                    totalWidth += cellWidth;

                    // Zero-width cells are not rendered and not added to cellWidths, so indexes in
                    // cellWidths can differ from indexes in mValueArray.
                    if (cellWidth != 0) {
                        // Example: values 999 and 1. The first cell rounds to 100, so the last
                        // cell gets 0 and is dropped. The label then shows ">99" instead of 100.
                        if (cellWidth == 100 && mValueArray[i] < totalValue) {
                            greater99 = true;
                        }
                        cellWidths.add(new Integer(cellWidth));

                        StringBuffer style = new StringBuffer(defaultCellStyle);

                        // A full-width cell gets its own right border only when the table border
                        // is hidden. Otherwise cells draw only a left border.
                        if (cellWidth >= 100 && !"".equals(hiddenBorderStyle)) {
                            style.append("border-left: 1px solid #000000; border-right: 1px solid #000000;");
                        }
                        else {
                            style.append("border-left: 1px solid #000000; border-right: 0px none #000000;");
                        }

                        style.append(hiddenBorderStyle);
                        // The image tiles horizontally. The 1-pixel image with the given height
                        // sets the row height.
                        style.append(" background-image: url('").append(mImageArray[i]).append("'); background-repeat: repeat-x !important;");

                        barGraph.append("<td style=\"").append(style.toString()).append("\" width=\"").append(cellWidth).append("%\"><img src=\"/sf-images/misc/pixel.gif\" height=\"").append(getHeight()).append("\" width=\"1\" alt=\"\"/></td>");
                    }
                }
                barGraph.append("</tr>");
                // Labels are built from the visible cells only. This needs at most 3 values and an
                // empty hidelabels.
                if (showLabels(this.mValueArray.length)) {
                    setGraphLabels(cellWidths, topLabel, bottomLabel, greater99);
                }
            }
        }
        else {
            barGraph.append("<tr><td>").append(MessageUtil.renderCommonString(pageContext, "bargraph.error-invalid-data")).append("</td></tr>");
        }

        barGraph.append("</table></div>\n");

        // Output order is top label, then bar, then bottom label.
        ResponseUtils.write(pageContext, topLabel.toString());
        ResponseUtils.write(pageContext, barGraph.toString());
        ResponseUtils.write(pageContext, bottomLabel.toString());

        // Attributes are reset after every render, so each use of the tag must set them again.
        // Link and link id are not reset by release.
        release();

        // We don't process the body text at all
        return SKIP_BODY;
    }

    /**
     * Sets graph labels for percentages
     *
     * @param cellWidths    Array list of cell dimensions to be set
     * @param topLabel      StringBuffer with the top text location
     * @param bottomLabel   Bottom label location
     * @param greaterThan99 TRUE if a single cell is rounded to 100% while other values are present
     */
    private void setGraphLabels(ArrayList cellWidths, StringBuffer topLabel, StringBuffer bottomLabel, boolean greaterThan99) {

        // The top label shows the second cell's percentage, offset by an empty spacer as wide as
        // the first cell.
        if (cellWidths.size() >= 2) {

            topLabel.append("<DIV style=\"border-style: none; width: ").append(getWidth()).append("px;\">").append("<DIV style=\"float: left; width: ").append(cellWidths.get(0)).append("%;\"><img src=\"/sf-images/misc/pixel.gif\" height=\"1\" width=\"1\" alt=\"\"/></DIV>").append("<DIV style=\"float: left; width: ").append(100 - ((Integer) cellWidths.get(0)).intValue()).append("%\">").append(cellWidths.get(1)).append("%</DIV><BR/></DIV>");
        }
        bottomLabel.append("<DIV style=\"display: block; border-style: none; width: ").append(getWidth()).append("px;\">");

        // cellWidths is never empty here, because the widths sum to 100. The first cell's label
        // spans the first two cells.
        long bottomWidth = ((Integer) cellWidths.get(0)).intValue();
        if (cellWidths.size() > 1) {
            bottomWidth += ((Integer) cellWidths.get(1)).intValue();
        }

        bottomLabel.append("<DIV style=\"float: left; width: ").append(bottomWidth).append("%;\">");

        // Shows ">99" in place of "100" when one cell took the whole bar although other values
        // exist.
        if (greaterThan99) {
            bottomLabel.append(">99");
        }
        else {
            bottomLabel.append(cellWidths.get(0));
        }

        bottomLabel.append("%</DIV>");
        // A third label, right-aligned, appears only when exactly three cells are visible.
        if (cellWidths.size() == 3) {
            bottomLabel.append("<DIV style=\"float: left; width: ").append(cellWidths.get(2)).append("%; text-align: right;\">").append(cellWidths.get(2)).append("%</DIV>");
        }
        bottomLabel.append("</DIV>");
    }

    /**
     * Check if this tag should show labels.
     *
     * @param numValues The number of passed values.
     * @return boolean TRUE or FALSE, later is returned if the hdieLabels attribute ist set to <code>true</code>
     *         or if the numValues parameter is > 3.
     */
    private boolean showLabels(int numValues) {
        // Any non-empty hidelabels value, including "false", hides the labels.
        return (getHidelabels() == null || "".equals(getHidelabels())) && numValues <= 3;
    }

    /**
     * Releases tag.
     */
    public void release() {
        super.release();
        mValueArray = null;
        mImageArray = null;
        mHidelabels = null;
        mHideborder = null;
        // Width and height revert to their defaults rather than to null.
        mWidth = String.valueOf(DEFAULT_WIDTH);
        mHeight = String.valueOf(DEFAULT_HEIGHT);
    }

}

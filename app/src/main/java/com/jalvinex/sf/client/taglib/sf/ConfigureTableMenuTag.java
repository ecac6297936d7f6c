/*
 * Writes a menu of page-size links, one for each entry in smPageSizes, each pointing back at the
 * current request URI with _pagesize set to that size. The entry matching the rows value gets a
 * check icon, and rows is also stored as the request attribute rowLimit. When retainParams is
 * true, the other parameters named in the query string are carried into every link. An anchor, if
 * given, is appended to each URL, and endLimit can stop the list early.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Configures the table menu.
 */
public class ConfigureTableMenuTag extends BaseHandlerTag implements ReservedParams {

    /**
     * Serialization version UID.
     *
     */
    private static final long serialVersionUID = 4170614445363454190L;

    /**
     * The id prefix for the pagesize choices.
     */
    public static final String CHOICE_ID_PREFIX = "ipp_";

    /**
     * The parameter that is passed in the URL to indicate the page size.
     */
    public static final String PARAM_PAGESIZE = "_pagesize";

    /**
     * The sizes for the pages.
     */
    static final int[] smPageSizes = { 15, 25, 50, 75, 100, 250, 500, 1000, 2500};

    /**
     * Current page size as text; it must parse as an int, or doStartTag throws
     * NumberFormatException.
     */
    private String mRows;

    private Boolean mRetainParams = false;

    private String mAnchor;

    /**
     * Zero means no cut-off; otherwise it names the size after which the list stops.
     */
    private int endLimit;

    public String getRows() {
        return mRows;
    }

    public void setRows(String rows) {
        this.mRows = rows;
    }

    public Boolean getRetainParams() {
        return mRetainParams;
    }

    public void setRetainParams(Boolean retainParams) {
        this.mRetainParams = retainParams;
    }

    public String getAnchor() {
        return mAnchor;
    }

    public void setAnchor(String anchor) {
        this.mAnchor = anchor;
    }

    public int getEndLimit() {
        return endLimit;
    }

    public void setEndLimit(int endLimit) {
        this.endLimit = endLimit;
    }

    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // For example, rows "025" parses to 25, so rowLimit is stored as "25".
        int rows = Integer.parseInt(getRows());

        request.setAttribute("rowLimit", String.valueOf(rows));

        String rowsStr = MessageUtil.renderString(request, "tracker", "list.artifacts.rows.button");

        StringBuffer results = new StringBuffer();
        results.append("<div id=\"configureTableMenu\" class=\"menu\">");
        results.append("<span class=\"menuHeader\"><strong>")
            .append(MessageUtil.renderCommonString(request, "items.per.page"))
            .append("</strong></span>");
        results.append("<div class=\"menu3d\">");

        ArrayList paramList = new ArrayList();

        if (mRetainParams) {
            Enumeration paramKeys = request.getParameterNames();

            // Keep only parameters that appear in the query string, except the page size.
            while (paramKeys.hasMoreElements()) {
                String param = (String) paramKeys.nextElement();

                // Only names found in the raw query string are kept, so posted form fields are
                // dropped. _pagesize is skipped so each link sets it exactly once.
                if (!PARAM_PAGESIZE.equals(param) && request.getQueryString() != null
                        && isInQueryString(request.getQueryString(), param)) {

                    paramList.add(param);
                    // paramList alternates names and values, and getParameter adds only the first
                    // value of a repeated name.
                    paramList.add(request.getParameter(param));
                }
            }
        }

        // An endLimit of 100 stops the loop right after the 100 link. With 0, limit becomes the
        // array length, 9, which equals no size, so all nine links are written.
        int limit = getEndLimit()!=0 ? getEndLimit() : smPageSizes.length;

        for (int i = 0; i < smPageSizes.length; i++) {
            // Each choice works on its own copy, so one link's _pagesize pair does not build up
            // into the next link.
            ArrayList pageSizeParamList = (ArrayList) paramList.clone();
            pageSizeParamList.add(PARAM_PAGESIZE);
            pageSizeParamList.add(String.valueOf(smPageSizes[i]));
            String[] pageSizeParams = (String[]) pageSizeParamList.toArray(new String[pageSizeParamList.size()]);

            String url = makeWidgetUrl(RequestUtil.getRequestUri(request), pageSizeParams);
            if (mAnchor != null) {
                // An anchor "top" becomes "#top", while "#top" is used as given.
                if (!mAnchor.startsWith("#")) {
                    url += "#";
                }
                url += mAnchor;
            }

            results.append("        <a id=\"" + CHOICE_ID_PREFIX + smPageSizes[i] + "\" class=\"menuItem\" href=\"" + url + "\"")
                .append(" title=\"" + smPageSizes[i] + " " + rowsStr + "\">");
            results.append("<img src=\"/sf-images/");
            // A rows value matching no size, such as 30, leaves every entry unchecked.
            if (rows == smPageSizes[i]) {
                results.append("icons/check_11_by_11.gif\"");
                results.append(" alt=\"" + MessageUtil.renderCommonString(request, "icon.check.text") + "\"");
            }
            else {
                // The spacer image gets the same 11-pixel width as the check icon, so the numbers
                // line up.
                results.append("misc/pixel.gif\" alt=\"\"");
            }
            results.append(" width=\"11\" border=\"0\" align=\"absmiddle\"/>&nbsp;");
            results.append(String.valueOf(smPageSizes[i]));
            results.append("</a>");
            if(smPageSizes[i]==limit) {
                break;
            }
        }
        results.append("</div>");
        results.append("</div>");
        ResponseUtils.write(pageContext, results.toString());

        return SKIP_BODY;
    }

    /**
     * Splits on & and compares the part before = (or the whole pair if it has none) to param,
     * without URL-decoding. For example, "a=1&b" matches both "a" and "b".
     */
    private static boolean isInQueryString(String queryString, String param) {
        String[] pairs = queryString.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String name = eq > -1 ? pairs[i].substring(0, eq) : pairs[i];
            if (name.equals(param)) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        // Only rows is cleared here; retainParams, anchor and endLimit keep their values when the
        // instance is reused.
        setRows(null);
        super.release();
    }

}

package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * This tag creates the standard browsing links for list pages. It relies on ListInfo object for the named list. That
 * object must be created prior to calling this tag.
 */

public class PageNavTag extends BaseHandlerTag implements ReservedParams
{

    private static final long serialVersionUID = 522735608252159866L;

    /** The name of the ListInfo object. */
    private String mListname;
    private boolean mMultipleListsInPage;
    /**
     * This must not be set to null, because it is unboxed in doStartTag.
     */
    private Boolean mRetainParams = false;
    private String mAnchor;

    public boolean isMultipleListsInPage()
    {
        return mMultipleListsInPage;
    }

    public void setMultipleListsInPage(final boolean multipleListsInPage)
    {
        mMultipleListsInPage = multipleListsInPage;
    }

    public String getListname()
    {
        return mListname;
    }

    /**
     * Sets the name of the ListInfo object.
     * 
     * @param listname
     */
    public void setListname(final String listname)
    {
        mListname = listname;
    }

    public Boolean getRetainParams()
    {
        return mRetainParams;
    }

    public void setRetainParams(final Boolean retainParams)
    {
        mRetainParams = retainParams;
    }

    /**
     * @return Returns the anchor.
     */
    public String getAnchor()
    {
        return mAnchor;
    }

    /**
     * @param anchor The anchor to set.
     */
    public void setAnchor(final String anchor)
    {
        mAnchor = anchor;
    }

    /**
     * Render the Page Navigation component.
     * 
     * @return int value
     * @throws JspException a new exception
     */
    public int doStartTag() throws JspException
    {
        final String listname = getListname();

        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        final ListInfo listInfo = DataListUtil.getListInfo(request, listname);
        if (listInfo == null)
        {
            // With no ListInfo stored under this name, nothing is rendered.
            return SKIP_BODY;
        }

        // Get the number of pages in the list
        int numberOfPages = listInfo.getPageCount();

        final int currentPage = listInfo.getPageNumber();

        // If there's only one or no pages, don't show anything
        if (numberOfPages < 2)
        {
            return SKIP_BODY;
        }

        // The page number is clamped into the range 1 to numberOfPages before any links are built.
        int currentPage2;
        // If the page number is invalid, default it to page 1
        if (currentPage <= 0)
        {
            currentPage2 = 1;
        }
        // If the page number is beyond the last page, default it to the last page
        else if (currentPage > numberOfPages)
        {
            currentPage2 = numberOfPages;
        }
        else
        {
            currentPage2 = currentPage;
        }

        // The starting page number
        final long startingPageNumber = (long) (((Math.floor((currentPage2 - 1) / 10)) * 10) + 1);
        // The ending page number
        long endingPageNumber = startingPageNumber + 9;
        // Pages are shown in blocks of ten. The int division (page-1)/10 runs before floor, so
        // page 23 gives pages 21 to 30, cut to 21 to 27 when there are 27 pages.
        if (endingPageNumber > numberOfPages)
        {
            endingPageNumber = numberOfPages;
        }

        // Get the request parameters for this request
        // We need to retain any page-specific parameters other than _pagenum
        // and then relay these parameters in the URL...
        String[] otherParams = new String[0];
        // We continually add items to a list instead of using an array
        final ArrayList<String> paramList = new ArrayList<String>();
        // Retained parameters are relayed so that filters and sorting survive paging.
        if (mRetainParams)
        {
            final Enumeration paramKeys = request.getParameterNames();

            // Skip the _pagenum parameter
            while (paramKeys.hasMoreElements())
            {
                final String param = (String) paramKeys.nextElement();
                final String qryString = request.getQueryString();

                if (!"_pagenum".equals(param))
                {

                    // A parameter is kept only if its name occurs in the query string, so
                    // POST-only fields are not relayed. This is a substring test, so "a" also
                    // matches a query string that contains only "ab".
                    if (!((qryString == null) || (qryString.indexOf(param) <= -1)))
                    {
                        paramList.add(param);
                        paramList.add(request.getParameter(param));
                    }
                }
            }
            // The array alternates name and value, for example {"sort", "date", "q", "x"}.
            otherParams = paramList.toArray(new String[paramList.size()]);
        }

        final StringBuffer requestUri = RequestUtil.getRequestUri(request);
        String url = makeWidgetUrl(requestUri, otherParams);

        final String str = StringEscapeUtils.unescapeHtml(url);
        // The unescaped URL is checked for an existing query string. For example, "/sf/list?a=1"
        // gets "&" and "/sf/list" gets "?". A "?" at position 0 counts as none.
        if (str.indexOf("?") > 0)
        {
            url = url + "&";
        }
        else
        {
            url = url + "?";
        }
        StringBuffer urlBuffer = new StringBuffer(url);

        final StringBuffer results = new StringBuffer(
                "<table class=\"PageNavTable\" cellspacing=\"0\" cellpadding=\"0\">");
        results.append("<tr valign=\"middle\"><td nowrap>");
        // There is no previous link on page 1.
        boolean isPreviousAnchor = currentPage2 != 1;
        // Add the previous page link
        if (isPreviousAnchor)
        {
            results.append("<a target=\"_self\" id=\"pageNav_left\" href=\"");
            // With several lists on one page, each list pages through "<listname>_pagenum". The
            // other lists' page parameters are carried along so those lists stay on their current
            // pages.
            if (mMultipleListsInPage)
            {
                urlBuffer.append(listname + "_pagenum").append("=").append(currentPage2 - 1).append(getOtherPageNumbers(listname));
            }
            else
            {
                urlBuffer.append("_pagenum").append("=").append(currentPage2 - 1);
            }
            if (mAnchor != null)
            {
                // A "#" is added when the anchor lacks one, so "top" and "#top" give the same
                // link.
                if (!mAnchor.startsWith("#"))
                {
                    urlBuffer.append("#");
                }
                urlBuffer.append(mAnchor);
            }
            results.append(urlBuffer).append("\">");
            results.append("<img src=\"/sf-images/pngs/pagination_left_active.png\" class=\"margin-right-space\" width=\"6\" alt=\"" +
                    MessageUtil.renderCommonString(pageContext, "button.previous") + "\" height=\"10\" border=\"0\"/>");
            results.append("</a>");
        }
        results.append("</td>");

        // Add pop up links for ten pages at once or scales with the
        // current page so as to ten pages are displayed
        for (long pageNumber = startingPageNumber; pageNumber <= endingPageNumber; pageNumber = pageNumber + 1)
        {
            results.append("<td nowrap class=\"paginationtext\">");
            final boolean isCurrentPage = (pageNumber == currentPage2);

            // Render the bolded page number if this is the current page

            if (isCurrentPage)
            {
                results.append("<strong>");
            }

            results.append("<a target=\"_self\" id=\"pageNav_page_" + pageNumber + "\" href=\"");

            // Each page link starts again from the bare url rather than from the previous link's
            // buffer.
            urlBuffer = new StringBuffer(url);
            if (mMultipleListsInPage)
            {
                urlBuffer.append(listname + "_pagenum").append("=").append(pageNumber).append(getOtherPageNumbers(listname));
            }
            else
            {
                urlBuffer.append("_pagenum").append("=").append(pageNumber);
            }
            if (mAnchor != null)
            {
                if (!mAnchor.startsWith("#"))
                { // make sure the anchor value starts with #
                    urlBuffer.append("#");
                }
                urlBuffer.append(mAnchor);
            }
            results.append(urlBuffer).append("\">").append(pageNumber).append("</a>");

            if (isCurrentPage)
            {
                results.append("</strong>");
            }

            results.append("</td>");
        }

        // Render the next page link
        results.append("<td nowrap>");
        // There is no next link on the last page.
        if (currentPage2 != numberOfPages)
        {
            results.append("<a target=\"_self\" id=\"pageNav_right\" href=\"");

            urlBuffer = new StringBuffer(url);
            if (mMultipleListsInPage)
            {
                urlBuffer.append(listname + "_pagenum").append("=").append(currentPage2 + 1).append(getOtherPageNumbers(listname));
            }
            else
            {
                urlBuffer.append("_pagenum").append("=").append(currentPage2 + 1);
            }
            if (mAnchor != null)
            {
                if (!mAnchor.startsWith("#"))
                { // make sure the anchor value starts with #
                    urlBuffer.append("#");
                }
                urlBuffer.append(mAnchor);
            }
            results.append(urlBuffer).append("\">");
            results.append("<img src=\"/sf-images/pngs/pagination_right_active.png\" class=\"margin-left-space\" width=\"6\" alt=\"" +
                    MessageUtil.renderCommonString(pageContext, "button.next") + "\" height=\"10\" border=\"0\"/>");
            results.append("</a>");
        }
        results.append("</td>");
        results.append("</tr></table>");

        // Write the results out to the servlet output stream
        ResponseUtils.write(pageContext, results.toString());

        // The tag has no body to evaluate.
        return SKIP_BODY;
    }

    private String getOtherPageNumbers(final String currentListName)
    {
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        final StringBuffer sb = new StringBuffer();

        final Enumeration<String> paramNames = request.getParameterNames();

        while (paramNames.hasMoreElements())
        {
            final String param = paramNames.nextElement();
            // A plain "_pagenum" parameter also ends with this suffix and is carried along.
            boolean isPageParam = param.endsWith("_pagenum");
            boolean isCurrentList = param.equals(currentListName + "_pagenum");
            if (isPageParam && (!isCurrentList))
            {
                // Each pair is appended after this list's own page number. For example,
                // "b_pagenum=3" becomes "&b_pagenum=3".
                sb.append('&');
                // Request values end up in an href attribute, so escape them
                sb.append(StringEscapeUtils.escapeHtml(param + "=" + request.getParameter(param)));
            }
        }
        return sb.toString();
    }

    /** Release resources */
    public void release()
    {
        setListname(null);
        super.release();
    }

} // end: class PageNavTag

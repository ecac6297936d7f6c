package com.jalvinex.sf.customization.tools;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.util.TagUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * A Velocity tool for links.
 *
 */
public class LinkTool
{
    /** Holds the request for this tool. */
    private HttpServletRequest mRequest;

    private final static String VIEW_USER_ACTION = "/do/viewUser";
    private final static String NOBODY_KEY = "common.nobody.text";

    /**
     * Creates this tool.
     *
     * @param request the request.
     */
    public LinkTool(HttpServletRequest request)
    {
        mRequest = request;
    }

    /**
     * Creates a link to and returns a user's web page,
     * or creates unlinked text for the user.
     *
     * @param userName The user name.
     * @param realName The user real name.
     * @return The link or text.
     */
    public String getUserUrl(String userName, String realName)
    {
        // Only the exact, case-sensitive name "nobody" becomes localized plain text with no link.
        if ("nobody".equals(userName))
        {
            return Localizer.getLocalizedCommonString(NOBODY_KEY, RequestUtil.getUserLocale(mRequest));
        }
        // For example, context "/sf" and user "jdoe" give "/sf/global/do/viewUser/jdoe".
        String url = mRequest.getContextPath() + "/global" + VIEW_USER_ACTION + "/" + userName;
        // Both parts are HTML-escaped. A null realName comes back from escapeHtml as null, so the
        // link text reads "null".
        return "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(realName) + "</a>";
    }

    /**
     * Encodes text for output in HTML content or a quoted attribute.
     *
     * @param text the text.
     * @return The encoded text.
     */
    private static String escapeHtml(String text)
    {
        // Null stays null, not "".
        if (text == null)
        {
            return null;
        }
        // Escapes the five characters that matter in content and in quoted attributes. For
        // example, Tom's <b> becomes Tom&#39;s &lt;b&gt;.
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Creates a link to and returns a user's web page,
     * or creates unlinked text for the user.
     *
     * @param userName The user name.
     * @param realName The user real name.
     * @return The link or text.
     */
    public String user(String userName, String realName)
    {
        // Same result as getUserUrl.
        return getUserUrl(userName, realName);
    }

    /**
     * Gets a page URL.
     *
     * @param urlBase base.
     * @param action action.
     * @return The url.
     */
    public String getPageUrl(String urlBase, String action)
    {
        // Actions under "/ctf/" keep their path as given. Others get the context path first, e.g.
        // "/sf" + "/do/x". A null action throws NullPointerException.
        if (!action.startsWith("/ctf/"))
        {
            action = mRequest.getContextPath() + action;
        }
        // A null or empty base leaves the URL relative.
        if (StringUtil.isEmpty(urlBase))
        {
            return action;
        }
        else
        {
            return urlBase + action;
        }
    }

    /**
     * Gets the links for a category path.
     *
     * @param categoryPathString category path string.
     * @return The links for the category path string.
     */
    public String getCategoryUrl(String categoryPathString)
    {
        return TagUtils.getCategoryHtml(mRequest, categoryPathString);
    }
}

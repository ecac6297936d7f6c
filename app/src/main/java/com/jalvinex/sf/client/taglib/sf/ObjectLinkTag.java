package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.types.ProjectPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.html.LinkTag;
import org.apache.struts.util.ResponseUtils;

/**
 * This tag creates a link to the specified SourceForge object The parameters permitted on the tag allow a developer to
 * link to a project or a user while specifying additional URL parameters and/or link text.
 */

public class ObjectLinkTag extends LinkTag
{
    private static final long serialVersionUID = 8376386478460429015L;

    private static final String VIEW_USER_ACTION = "/do/viewUser";
    private static final String NOBODY_KEY = "common.nobody.text";

    /**
     * Only one target is rendered per use, picked in the order id, username, email, projectPath;
     * once one is set, the later ones are ignored.
     */
    private String mId;
    private String mUsername;
    private String mEmail;
    private String mProjectPath;
    private String mNobodyKey;
    private String mParams;
    private String mReturnUrlKey;

    /** Used internally to track if the end tag should be skipped. */
    private boolean mSkipEndTag;

    /**
     * Gets the returnUrlKey.
     * 
     * @return Returns a String.
     */
    public String getReturnUrlKey()
    {
        return mReturnUrlKey;
    }

    /**
     * Sets the returnUrlKey.
     * 
     * @param fromUrlKey URL Key for the return URL.
     */
    public void setReturnUrlKey(final String fromUrlKey)
    {
        mReturnUrlKey = fromUrlKey;
    }

    /**
     * @return Returns the id.
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Set the id of the artifact to create the link for.
     * 
     * @param id The object ID.
     */
    public void setId(final String id)
    {
        mId = id;
    }

    /**
     * Gets the username.
     * 
     * @return Returns String.
     */
    public String getUsername()
    {
        return mUsername;
    }

    /**
     * Sets the username value.
     * 
     * @param username
     *            Sets the username
     */
    public void setUsername(final String username)
    {
        mUsername = username;
    }

    /**
     * Gets the email address
     * 
     * @return Returns String
     */
    public String getEmail()
    {
        return mEmail;
    }

    /**
     * Sets the email address.
     * 
     * @param email Email address.
     */
    public void setEmail(final String email)
    {
        mEmail = email;
    }

    /**
     * Gets the projectPath
     * 
     * @return Returns String
     */
    public String getProjectPath()
    {
        return mProjectPath;
    }

    /**
     * Sets the projectPath
     * 
     * @param projectPath project path
     */
    public void setProjectPath(final String projectPath)
    {
        mProjectPath = projectPath;
    }

    /**
     * Gets the nobodyKey
     * 
     * @return Returns String
     */
    public String getNobodyKey()
    {
        return mNobodyKey;
    }

    /**
     * Sets the nobodyKey
     * 
     * @param nobodyKey
     *            Sets the message key for nobody string
     */
    public void setNobodyKey(final String nobodyKey)
    {
        mNobodyKey = nobodyKey;
    }

    /**
     * Return the url parameters
     * 
     * @return Returns String
     */
    public String getParams()
    {
        return mParams;
    }

    /**
     * Sets the url parameters.
     * 
     * @param params
     *            URL parameters
     */
    public void setParams(final String params)
    {
        mParams = params;
    }

    /**
     * Render the hyperlink.
     *
     * @return int value
     * @throws JspException
     *             a new exception
     */
    public int doStartTag() throws JspException
    {
        // Get current servlet context path
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // Every built URL starts with the context path, so links still resolve when the
        // application is not deployed at the server root.
        String contextPath = request.getContextPath();
        /**
         * URL to be set in the href.*/
        String url = null;
        // By default, we'll render the closing tag
        mSkipEndTag = false;
        // If they're trying to create a link to an object, then the ID
        // attribute will be set.
        if (getId() != null)
        {
            // Assemble the URL
            //
            // Remember we need '../go/<oid>'

            url = contextPath + "/" + "go";
            // With context path "/sf" and id "x1", this gives "/sf/go/x1".
            url = url + "/" + getId();

            if (getParams() != null)
            {
                // Params are appended here exactly as given, so the caller must pass a ready query
                // string such as "a=1&b=2".
                url = url + "?" + getParams();
            }

            if (getReturnUrlKey() != null)
            {
                // The separator depends on whether params already opened the query string. For
                // example, params "a=1" and key "k" give "/sf/go/x1?a=1&returnUrlKey=k", while no
                // params gives "/sf/go/x1?returnUrlKey=k".
                url = url + ((getParams() == null) ? "?" : "&") + "returnUrlKey" + "="
                        + StringUtil.encodeUrlParams(getReturnUrlKey());
            }

        }
        else if (getUsername() != null)
        {

            // The reserved names nobody, system and guest are matched case-sensitively. They
            // render as plain localized text, not as a link.
            if ("nobody".equals(getUsername()))
            {
                // An empty nobodyKey counts as unset and falls back to the common nobody message.
                if (getNobodyKey() != null && !"".equals(getNobodyKey()))
                {
                    ResponseUtils.write(pageContext, MessageUtil.renderString(pageContext, getNobodyKey()));
                }
                else
                {
                    ResponseUtils.write(pageContext, MessageUtil.renderCommonString(pageContext, NOBODY_KEY));
                }
                // The anchor was never opened, so this flag stops doEndTag from writing a closing
                // tag. SKIP_BODY drops any link text in the body.
                mSkipEndTag = true;
                return SKIP_BODY;
            }
            else if ("system".equals(getUsername()))
            {
                ResponseUtils.write(pageContext, MessageUtil.renderString(request, "common",
                        "common.systemUser"));
                mSkipEndTag = true;
                return SKIP_BODY;
            }
            else if ("guest".equals(getUsername()))
            {
                ResponseUtils.write(pageContext, MessageUtil.renderString(request, "common",
                        "common.guestUser"));
                mSkipEndTag = true;
                return SKIP_BODY;
            }
            else
            {
                // If they're trying to create a link to a user, then the username attribute will be set
                url = contextPath + "/" + "global";
                // With context path "/sf" and username "u1", this gives
                // "/sf/global/do/viewUser/u1".
                url = url + VIEW_USER_ACTION + "/" + getUsername();

                if (getParams() != null)
                {
                    url = url + "?" + StringUtil.encodeUrlParams(getParams());
                }
            }
        }
        else if (getEmail() != null)
        {
            // The address is HTML-encoded because it ends up inside the href attribute.
            url = "mailto:" + Encoder.encodeHtml(getEmail());
        }
        else if (getProjectPath() != null)
        {
            String projectPath = getProjectPath();
            // Only paths under projects, templates or the project groups branch are accepted. Any
            // other path fails the page with a JspException.
            if (!projectPath.startsWith("projects.") && !projectPath.startsWith("templates.")
                    && !projectPath.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString() + "."))
            {
                throw new JspException("ObjectLinkTag: unexpected project path: " + projectPath);
            }
            // This strips everything up to the first dot, so "projects.p1" gives "p1". The
            // result is used only in the non-group branch.
            String projectShortName = projectPath.substring(projectPath.indexOf('.') + 1);
            if (projectPath.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString() + "."))
            {
                // Project group links carry the full dotted path, not a short name.
                url = contextPath + "/" + "rbac/do/viewProjectGroupDetails" + "/" + projectPath;
            }
            else
            {
                url = contextPath + "/" + "projects" + "/" + projectShortName;
            }

            if (getParams() != null)
            {
                url = url + "?" + StringUtil.encodeUrlParams(getParams());
            }

        }
        else
        {
            // A tag that sets none of the four target attributes cannot render a link.
            throw new JspException("ObjectLinkTag: must specify either id, username, projectpath or email attribute.");
        }

        // The href must be set before LinkTag renders the opening anchor.
        setHref(url);
        return super.doStartTag();
    }

    /**
     * This method is called after <code>doStartTag()</code> and renders the closing HTML tag.
     *
     * @return EVAL_PAGE.
     * @throws JspException a new exception
     */
    public int doEndTag() throws JspException
    {
        // The rest of the page is always evaluated, whether or not a closing anchor was written.
        int returnValue = EVAL_PAGE;
        if (!mSkipEndTag)
        {
            super.doEndTag();
        }
        return returnValue;

    } // end: doEndTag()

    /** Release resources */
    public void release()
    {
        // Reset all JSP/Servlet-specific state
        setId(null);
        setUsername(null);
        setEmail(null);
        setNobodyKey(null);
        setParams(null);
        setProjectPath(null);
        super.release();
    }

} // end: class ObjectLinkTag

package com.jalvinex.sf.customization.tools;

import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.customization.IUserData;
import com.jalvinex.sf.customization.widgets.Button;
import com.jalvinex.sf.customization.widgets.SubmitLink;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import javax.servlet.http.HttpServletRequest;

/**
 * Tool to be used obtaining generic information on the requested page.
 *
 */
public class PageInformationTool
{
    /**
     * Holds one request and its URI, so an instance belongs to a single page render.
     */
    private HttpServletRequest mRequest;
    private String mRequestURI;

    public PageInformationTool(HttpServletRequest request, String requestURI)
    {
        mRequest = request;
        mRequestURI = requestURI;
    }

    public String getObjectId()
    {
        // No object key on the request gives "", not null.
        ObjectKey key = RequestUtil.getRequestObjectKey(mRequest);
        if (key == null)
        {
            return "";
        }
        else
        {
            return key.getGuid();
        }
    }

    public String getObjectType()
    {
        ObjectKey key = RequestUtil.getRequestObjectKey(mRequest);
        if (key == null)
        {
            return "";
        }
        else
        {
            return key.getObjectType().getTypeString();
        }
    }


    public String getActionName()
    {
        return RequestUtil.getInputAction(mRequest);
    }

    /**
     * Create a button to be used on the pages. Button will
     * be styled for the current skin .
     *
     * @param styleId it's styling ID.
     * @param url it's href/onclick target.
     * @param label it's text for display.
     * @return The new button.
     */
    public String createButton(String styleId, String url, String label)
    {
        // A new Button is built per call from the request, so its styling follows the current
        // request.
        Button button = new Button(mRequest);
        button.setStyleId(styleId);
        button.setUrl(url);
        button.setLabel(label);
        return button.getHtml();
    }
    
    
    /**
     * Create a button to be used on the pages. Button will
     * be styled for the current skin .
     *
     * @param styleId it's styling ID.
     * @param formId it's href target form.
     * @param label it's text for display.
     * @return The new button.
     */
    public String createSubmitButton(String styleId, String formId, String label)
    {
        Button button = new Button(mRequest);
        button.setStyleId(styleId);
        // The contents become a submit link for formId; no URL is set on the button.
        button.setButtonContents(new SubmitLink(formId, label).getHtml());
        return button.getHtml();
    }

    /**
     * Get the current project id.
     *
     * @return The project id.
     */
    public String getProjectId()
    {
        // Returns null when there is no project key, unlike the other path getters here, which
        // return "".
        ProjectKey projectKey = RequestUtil.getProjectKey(mRequest);
        if (projectKey == null)
        {
            return null;
        }
        else
        {
            return projectKey.getGuid();
        }
    }

    /**
     * Get the current project path.
     *
     * @return Project path.
     */
    public String getProjectPath()
    {
        ProjectPath projectPath = RequestUtil.getProjectPath(mRequest);
        if (projectPath == null)
        {
            return "";
        }
        else
        {
            return projectPath.getProjectPathString();
        }
    }


    /**
     * Get the current folder path.
     *
     * @return Folder path.
     */
    public String getFolderPath()
    {
        FolderPath folderPath = RequestUtil.getFolderPath(mRequest);
        if (folderPath == null)
        {
            return "";
        }
        else
        {
            return folderPath.getFolderPathString();
        }
    }

    /**
     * Get the current item name.
     *
     * @return Item name.
     */
    public String getItemName()
    {
        ItemPath itemPath = RequestUtil.getItemPath(mRequest);
        if (itemPath == null)
        {
            return "";
        }
        else
        {
            return itemPath.getItemName();
        }
    }


    /**
     * Get the path for the requested object.
     *
     * @return The path for the requested object.
     */
    public String getPath()
    {
        Path path = RequestUtil.getRequestPath(mRequest);
        if (path == null)
        {
            return "";
        }
        else
        {
            return path.getPathString();
        }
    }


    /**
     * Get the request URI.
     *
     * @return The request URI.
     */
    public String getRequestUri()
    {
        // Returns the URI given at construction, which need not be the request's own URI.
        return mRequestURI;
    }


    /**
     * Get the current user
     *
     * @return The current user.
     */
    public IUserData getCurrentUser()
    {
        return RequestUtil.getUserData(mRequest);
    }

    public boolean isLoggedIn()
    {
        // HttpServletRequest.getSession() creates a session if none exists, so this call can start
        // one.
        return SessionManager.isLoggedIn(mRequest.getSession());
    }

    public boolean isSuperUser()
    {
        return booleanAttribute(GlobalsTool.IS_SUPER_USER);
    }

    /**
     * Get the named parameter.
     *
     * @param param The parameter.
     * @return The named parameter from the matching request.
     */
    public String getParameter(String param)
    {
        // Null when the parameter is absent. When it appears several times, only the first value
        // is returned.
        return mRequest.getParameter(param);
    }

    /**
     * Get the named boolean variable.
     *
     * @param attributeName attribute to retrieve.
     * @return true if the named attribute value is true.
     */
    private boolean booleanAttribute(String attributeName)
    {
        // A null attribute means false. A value that is not a Boolean throws ClassCastException.
        Boolean attributeValue = (Boolean) mRequest.getAttribute(attributeName);
        return attributeValue != null && attributeValue.booleanValue();
    }
    public boolean isLicenseExpired()
    {
        return !RequestUtil.isLicenseExpired(mRequest);
    }
    public boolean isLicenseValid()
    {
        return !RequestUtil.isLicenseValid(mRequest);
    }

    /**
     *   Checks to see if the search result was truncated.
     */
     public boolean isSearchResultTruncated()
    {
         // An absent attribute means not truncated. A value that is not a Boolean throws
         // ClassCastException.
         Boolean isTruncated = ((Boolean)mRequest.getAttribute(
               "isSearchResultTruncated"));
         
         return isTruncated != null && isTruncated.booleanValue();
    }
     
     
}

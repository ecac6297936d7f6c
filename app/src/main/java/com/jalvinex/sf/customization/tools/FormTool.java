package com.jalvinex.sf.customization.tools;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Tool used to generate pertinent HTML form markup
 *
 */
public class FormTool
{
    /** Holds the request for this tool. */
    private HttpServletRequest mRequest;
    private final static String FORM_END = "</form>";
    private final static String SF_SUBMIT = "<input type=\"hidden\" name=\"sfsubmit\"/>\n";

    /**
     * Build the tool given the request.
     *
     * @param request for the tool.
     */
    public FormTool(HttpServletRequest request)
    {
        mRequest = request;
    }

    /**
     * Generates a starting HTML form tag given the request
     * action and id
     *
     * @param action to prepend for this Form.
     * @param id of the Form.
     * @return String form markup.
     */
    public String startForm(String action, String id)
    {
        // The id also serves as the form name.
        return this.startForm(action, id, id);
    }

    /**
     * Generates a starting HTML form tag given the request
     * action, id and name
     *
     * @param action to prepend for this Form.
     * @param id of the Form.
     * @param name the Form's name.
     * @return String form markup.
     */
    
    public String startForm(String action, String id, String name)
    {
    	// When the request has a non-empty URL base, the action becomes absolute: app server root
    	// URL, then context path, then action. Otherwise it stays relative to the context path.
    	// The action is appended as given, so it must carry its own leading slash, e.g. "/sf" +
    	// "/do/save".
    	if (!StringUtil.isEmpty(RequestUtil.getUrlBase(mRequest)))
            action = NetworkUtil.getAppServerRootUrl() + mRequest.getContextPath() + action; 
        else
            action = mRequest.getContextPath() + action;
        StringBuffer formBuffer = new StringBuffer();
        formBuffer.append("<form action=\"").append(action).append("\" method=\"post\" ");
        formBuffer.append("id=\"").append(id).append("\" name=\"").append(name).append("\">\n");
        // Every form opened here has the hidden sfsubmit field directly after the opening tag.
        formBuffer.append(SF_SUBMIT);
        return formBuffer.toString();
    }

    /**
     * Generates a starting HTML form tag given the request
     * action, id, name, and autoComplete flag
     *
     * @param action to prepend for this Form.
     * @param id of the Form.
     * @param name the Form's name.
     * @return String form markup.
     */
    public String startForm(String action, String id, String name, String autoComplete)
    {
    	if (!StringUtil.isEmpty(RequestUtil.getUrlBase(mRequest)))
            action = NetworkUtil.getAppServerRootUrl() + mRequest.getContextPath() + action; 
        else
            action = mRequest.getContextPath() + action;
        StringBuffer formBuffer = new StringBuffer();
        formBuffer.append("<form action=\"").append(action).append("\" method=\"post\" ");
        // Unlike the three-argument variant, this one also writes the autocomplete value as given
        // and target="_top". The submission therefore loads in the whole window rather than in a
        // frame.
        formBuffer.append("autocomplete=\"").append(autoComplete).append("\" target=\"_top\" ");
        formBuffer.append("id=\"").append(id).append("\" name=\"").append(name).append("\">\n");
        formBuffer.append(SF_SUBMIT);
        return formBuffer.toString();
    }


    /**
     * Ends a Form
     *
     * @return String form markup.
     */
    public String endForm()
    {
        // Closes a form opened by any startForm variant. Nothing is added before the closing tag.
        return FORM_END;
    }
}

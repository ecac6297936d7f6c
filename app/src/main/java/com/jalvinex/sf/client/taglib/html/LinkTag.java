package com.jalvinex.sf.client.taglib.html;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.Globals;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Generate a URL-encoded hypertext link to an action URI or local page.
 *
 * As long as no other parameters than page are set, path will be the path of the request.
 *
 * If username is set, then path is not used; the link goes to the page with a username parameter.
 *
 * If you specify a path as a String, it is treated as a project path; otherwise it must implement the Path
 * interface. If path is the empty string, no path is set.
 *
 * querystring is for query string parameters, we can add them in a name=value&name2=value2... fashion. Those parameters
 * are encoded in URL.
 *
 * If ctfPath is set, "/ctf" is used as the context path instead of the request's context path.
 */
public class LinkTag
        extends org.apache.struts.taglib.html.LinkTag {

    private static final long serialVersionUID = -5432140541485806737L;

    /**
     * Sets the username of the user whose page we want to go to.
     */
    private String mUsername;

    /**
     * Module to use for link generation. Optional parameter.
     */
    private String mModule;

    /**
     * Path to apply the link on. Optional parameter; if the path is null,
     * we will directly take the path of the request as path.
     */
    private Object mPath;

    /**
     * Decision whether the link should be javascript safe.
     */
    private String mJssafe;

    /**
     * An additional way to set the path. Used for internal code, bypasses the stuff we have to do with trying to parse a
     * Path from the incoming object.
     */
    private Path mPathObject;

    /**
     * True if we have to confirm you want to go to that link.
     */
    private boolean mConfirmRequired;

    /**
     * Key of the confirmation message that pops up if mConfirmRequired is true. Null by
     * default, or when message-confirm is unset.
     */
    private String mConfirmMessageKey;

    /**
     * The name of a field to consider as we confirm the link. Basically, we construct a
     * test expression that makes the confirm() appear only if the field value is 'true'. If the field value is
     * 'false', then we don't even try to confirm.
     */
    private String mConditionFieldName;

    /**
     * Key of the confirmation message used when the condition field value is 'true'.
     */
    private String mConditionalConfirmMessageKey;

    /**
     * Item data for the link. If unset and no path is given, the request's item data is used instead.
     */
    private String mItemData;

    /**
     * Handling a few query string parameters here. The string in this attribute can be empty, or simply contain
     * 'name1=value1&name2=value2...'. If set, it is appended to the href we generate after a '?'. The
     * parameters are URL-encoded.
     */
    private String mQuerystring;

    /**
     * Baseurl is a generated path that is prepended in front of the page to
     * provide information about the server. It should include the protocol and
     * servername.
     */
    private String mUrlBase;

    /**
     * If set, the link opens a popup window through NewWindow with these parameters.
     */
    private String mPopup;

    /**
     * Should the folder title show next to the link if a FolderPath is specified.
     */
    private boolean mShowFolderTitle;

    /**
     * We can optionally add a suffix to matching folder title.
     */
    private String mFolderTitleSuffix;

    /**
     * Target defines the link target.
     */
    private String mTarget;

    /**
     * If true, "/ctf" is used as the context path instead of the request's context path.
     */
    private boolean mCtfPath;

    /**
     * Get whether to show the folder title.
     * 
     * @return whether to show the folder title
     */
    public boolean getShowFolderTitle() {
        return mShowFolderTitle;
    }

    /**
     * Set whether to show the folder title.
     * 
     * @param showFolderTitle whether to show the folder title
     *
     */
    public void setShowFolderTitle(boolean showFolderTitle) {
        mShowFolderTitle = showFolderTitle;
    }

    /**
     * Get folder title suffix.
     * 
     * @return folder title suffix
     */
    public String getFolderTitleSuffix() {
        return mFolderTitleSuffix;
    }

    /**
     * Set folder title suffix. 
     * 
     * @param folderTitleSuffix folder title suffix
     *
     */
    public void setFolderTitleSuffix(String folderTitleSuffix) {
        mFolderTitleSuffix = folderTitleSuffix;
    }

    /**
     * accessor for the target property.
     * 
     * @return the html target for the link
     */
    public String getTarget() {
        return this.mTarget;
    }

    /**
     * mutator for the target property.
     * 
     * @param target html target for the link
     */
    @Override
    public void setTarget(String target) {
        this.mTarget = target;
    }

    /**
     * Query string accessor. Extra query string parameters are sorted out here.
     * 
     * @return query string
     */
    public String getQuerystring() {
        return mQuerystring;
    }

    /**
     * Query string mutator. Extra query string parameters are sorted out here.
     * 
     * @param querystring query string
     *
     */
    public void setQuerystring(String querystring) {
        mQuerystring = querystring;
    }

    /**
     * Accessor method for the username of the user whose page we want to go to.
     * 
     * @return String The username for the user link.
     */
    public String getUsername() {
        return this.mUsername;
    }

    /**
     * Setter method for the username of the user whose page we want to go to.
     * If this is present, path is not used!
     * 
     * @param username The username of the user whose page to link to.
     *
     */
    public void setUsername(String username) {
        this.mUsername = username;
    }

    /**
     * Module accessor.
     * 
     * @return module
     */
    public String getModule() {
        return (this.mModule);
    }

    /**
     * Module mutator.
     * 
     * @param module
     */
    public void setModule(String module) {
        this.mModule = module;
    }

    /**
     * Path accessor.
     * 
     * @return path
     */
    public Object getPath() {
        return this.mPath;
    }

    /**
     * Path mutator.
     * 
     * @param path
     */
    public void setPath(Object path) {
        this.mPath = path;
    }

    /**
     * MessageKey accessor.
     * 
     * @return Key of the confirmation message that pops up if
     * mConfirmRequired is true
     */
    public String getConfirmMessageKey() {
        return this.mConfirmMessageKey;
    }

    /**
     * MessageKey mutator.
     * Key of the confirmation message that pops up if mConfirmRequired is
     * true. If null or empty, the default "confirm.message" will be used.
     * 
     * @param messageKey key of the confirmation message
     *
     */
    public void setConfirmMessageKey(String messageKey) {
        this.mConfirmMessageKey = messageKey;
    }

    /**
     * ConfirmRequired accessor.
     * 
     * @return True if we have to confirm before going anywhere
     */
    public boolean isConfirmRequired() {
        return this.mConfirmRequired;
    }

    /**
     * ConfirmRequired mutator.
     * 
     * @param confirmrequired set to true if we have to confirm before going anywhere
     */
    public void setConfirmRequired(boolean confirmrequired) {
        this.mConfirmRequired = confirmrequired;
    }

    /**
     * Jssafe accessor.
     * 
     * @return Decision whether the link should be javascript safe.
     */
    public String getJssafe() {
        return mJssafe;
    }

    /**
     * Jssafe mutator. The link is made javascript safe if this is "true".
     *
     * @param jssafe Sets a state on whether the link should be javascript safe
     */
    public void setJssafe(String jssafe) {
        mJssafe = jssafe;
    }

    /**
     * Baseurl accessor.
     * 
     * @return baseurl
     */
    public String getUrlBase() {
        return mUrlBase;
    }

    /**
     * Baseurl mutator.
     * 
     * @param baseurl baseurl
     *
     */
    public void setUrlBase(String baseurl) {
        mUrlBase = baseurl;
    }

    /**
     * Popup accessor.
     * 
     * @return popup params
     */
    public String getPopup() {
        return mPopup;
    }

    /**
     * Popup mutator. If not null, then the result from generateUrl is wrapped in
     * javascript:NewWindow('...', params);
     * 
     * @param popup popup params
     *
     */
    public void setPopup(String popup) {
        mPopup = popup;
    }

    /**
     * ConditionalMessageKey accessor.
     * 
     * @return conditional message key
     */
    public String getConditionalConfirmMessageKey() {
        return this.mConditionalConfirmMessageKey;

    }

    /**
     * ConditionalMessageKey mutator.
     * 
     * @param value the property name to search for
     */
    public void setConditionalConfirmMessageKey(String value) {
        this.mConditionalConfirmMessageKey = value;

    }

    /**
     * Property accessor.
     *
     *
     * @return field name
     * @see #setConditionFieldName(String)
     */
    public String getConditionFieldName() {
        return mConditionFieldName;
    }

    /**
     * Property mutator.  If this property is set, we add a condition to the link's onclick so
     * that confirm() is only shown when the field value is 'true'.
     *
     *
     * @param conditionProperty the property name to set
     */
    public void setConditionFieldName(String conditionProperty) {
        mConditionFieldName = conditionProperty;
    }

    /**
     * CtfPath accessor.
     * 
     * @return is it a CtfPath
     */
    public boolean isCtfPath() {
        return this.mCtfPath;
    }

    /**
     * CtfPath mutator.
     * 
     * @param isCtfPath whether it is a ctf path or not.
     */
    public void setCtfPath(boolean isCtfPath) {
        this.mCtfPath = isCtfPath;
    }

    /**
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     * 
     * @exception JspException if a JSP exception occurs
     * @return int
     */
    @Override
    public int doStartTag()
            throws JspException {

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // The module is resolved before either branch, and an empty module attribute fails here.
        String module = this.findModule(request, this.getModule());
        String username = this.getUsername();

        // If username is set, then don't bother with path, item data, etc...
        // Have a NPE worry-less check for the username parameter.
        if ((username != null) && (!("".equals(username)))) {

            // If the flag is set, tell the browser you have to confirm
            // before following the link, or if a field name is set (basically,
            // we add an onClick parameter only if there is first either a confirm
            // message, or a field name)
            this.handleConfirmRequired();

            // Builds context path + module + page + "?username=" + username. For example "/sf" +
            // "/go" + "/user.do" gives "/sf/go/user.do?username=admin". The username is not
            // URL-encoded.
            String result = this.generateUserUrl(request, module, this.getPage(), username);

            if (mUrlBase != null) {
                // urlBase is added before the popup wrapper, so NewWindow receives the full URL.
                result = mUrlBase + result;
            }
            if (mPopup != null) {
                // The URL is placed inside single quotes and mPopup is inserted as raw script
                // arguments.
                result = "javascript:NewWindow('" + result + "', " + mPopup + ");";
            }
            super.setHref(result);
            // Page is cleared so the superclass builds the link from href alone.
            this.setPage(null);

        } else {

            Path realPath = null;
            String itemData = this.getItemData();

            // Set the path first. If pathObject is set, then we already know what we want to do here
            if (this.getPathObject() != null) {
                // Path precedence: pathObject first, then the request path when path is null, then
                // the given path. An empty string leaves realPath null.
                realPath = this.getPathObject();
            } else if (this.getPath() == null) {
                // If path is null, we take the path of the request
                realPath = RequestUtil.getRequestPath(pageContext.getRequest());
                // The request's item data is used only when the tag sets none.
                if (this.getItemData() == null) {
                    itemData = RequestUtil.getItemData(pageContext.getRequest());
                }

            } else if (!"".equals(this.getPath())) { // If empty string, just don't set the path.
                Object pathValue = this.getPath();
                if (pathValue == null) {
                    throw new NullAttributeException("link", "path");
                }

                if (pathValue instanceof String) {
                    // A String is taken as a project path. Any other value must implement Path, or
                    // the cast fails.
                    realPath = new ProjectPath((String) pathValue);
                } else {
                    realPath = (Path) pathValue;
                }

            }

            // If the flag is set, tell the browser you have to confirm
            // before following the link
            this.handleConfirmRequired();

            // For ctf path - messy and ugly!
            String contextPath = mCtfPath ? "/ctf" : request.getContextPath();

            String result = "";
            if (mPopup != null) {
                result = UiUtil.generateUrl(contextPath, module, this.getPage(), realPath, itemData);
            } else {
                result = UiUtil.generateUrl(contextPath, module, this.getPage(), realPath, itemData, false);
            }
            String extraParams = this.getQuerystring();
            // A querystring of "false" counts as unset. Otherwise it is encoded and appended after
            // "?".
            if ((extraParams != null) && (!"false".equals(extraParams))) {
                result = result + "?" + StringUtil.encodeUrlParams(extraParams);
            }

            // JS-safe escaping is applied before urlBase and the popup wrapper, so neither of
            // those is escaped.
            if ("true".equals(this.getJssafe())) {
                result = TagUtils.makeJSSafe(result);
            }
            if (mUrlBase != null) {
                result = mUrlBase + result;
            }
            if (mPopup != null) {
                result = "javascript:NewWindow('" + result + "', " + mPopup + ");";
            }
            super.setHref(result);
            String titleString = "";
            if (this.getTarget() != null) {
                // setTarget is overridden to store locally, so the superclass's target is set
                // explicitly here.
                super.setTarget(this.getTarget());
            }
            if (this.getShowFolderTitle() && (realPath instanceof FolderPath)) {
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
                // The title is looked up only for folder paths with showFolderTitle set. Only the
                // getFolderData call is guarded against a missing object.
                FolderKey folderKey = this.getCoreService().getFolderKey((FolderPath) realPath, new UserSessionKey[]{
                    sessionKey});
                try {
                    titleString = this.getCoreService().getFolderData(folderKey, new UserSessionKey[]{sessionKey})
                            .getTitle();

                    if (!StringUtil.isEmpty(titleString) &&
                            !StringUtil.isEmpty(this.getFolderTitleSuffix())) {
                        // The suffix is added only when both the title and the suffix are
                        // non-empty, for example "Docs" + "(old)" gives "Docs (old)".
                        titleString = titleString + " " + this.getFolderTitleSuffix();
                    }
                } catch (NoSuchObjectException ex) {
                    // if object is not found, titleString is empty String

                }

            }

            this.setPage(null);

            // Render the link with the folder title as its text
            if (this.getShowFolderTitle() && (!StringUtil.isEmpty(titleString))) {
                // The superclass writes the opening anchor, and the HTML-escaped folder title
                // follows as the link text.
                super.doStartTag();
                ResponseUtils.write(pageContext, StringEscapeUtils.escapeHtml(titleString));

                // The tag body is always skipped.
                return SKIP_BODY;
            }
        }

        // Now delegate to superclass to render the tag
        return super.doStartTag();
    }

    /**
     * Item data accessor.
     * 
     * @return item data
     */
    public String getItemData() {
        return this.mItemData;
    }

    /**
     * Item data mutator. By default, no item data.
     * 
     * @param pathbase  item data
     *
     */
    public void setItemData(String pathbase) {
        this.mItemData = pathbase;
    }

    /**
     * This method handles the incarnation of the conditional confirmation.
     * 
     * @throws JspException if a JSP exception occurs
     */
    private void handleConfirmRequired()
            throws JspException {

        // If the flag is set, tell the browser you have to confirm
        // before following the link, or if a field name is set (basically,
        // we add an onClick parameter only if there is first either a confirm
        // message, or a field name)
        if (this.isConfirmRequired() || (this.getConditionFieldName() != null)) {

            // With a condition field f and confirmRequired, the result is "javascript:return
            // ((f.value == 'true' && confirm('M1')) || f.value == 'false')&& confirm('M2')",
            // followed by ";" or by the old onclick.
            String onClick = null; // string we'll add, can finnish with a ;

            // If we have a field name, we add a piece of code before the confirm. onClick
            // will work if the field name is different from 'true' if the condition is not met,
            // or if the condition is met and we confirm the link.
            if (this.getConditionFieldName() != null) {
                String confirmMessage = this.getConfirmMessageString(this.getConditionalConfirmMessageKey());
                onClick = new StringBuffer().append("javascript:return ((").append(this.getConditionFieldName())
                        .append(".value == 'true' && confirm('").append(confirmMessage).append("')) || ").append(
                        this.getConditionFieldName()).append(".value == 'false')").toString();
            }

            // If there is a confirm message displayed, we put the simple confirmation box.
            // If we don't have a field name, we don't pre-append anything. Likewise, if
            // we have a field name, this will be appended with a &&.
            if (this.isConfirmRequired()) {
                String confirmMessage = this.getConfirmMessageString(this.getConfirmMessageKey());
                if (onClick == null) {
                    onClick = "javascript:return confirm('" + confirmMessage + "')";
                } else {
                    // The plain confirm is and-ed after the conditional one, so both must pass.
                    onClick += "&& confirm('" + confirmMessage + "')";
                }
            }

            // We handle the old onclick now, concatenating it with the expression built above.
            // We remove the 'javascript:' and 'return' prefixes from the old onclick.
            if ((getOnclick() != null) && (!"".equals(getOnclick()))) {
                String oldOnclick = getOnclick();
                // Strips a leading "javascript:" (11 characters) and "return" (6 characters),
                // ignoring case. For example "javascript:return check()" is and-ed on as
                // "check()".
                if (oldOnclick.toLowerCase().startsWith("javascript:")) {
                    oldOnclick = oldOnclick.substring(11).trim();
                }
                if (oldOnclick.toLowerCase().startsWith("return")) {
                    oldOnclick = oldOnclick.substring(6).trim();
                }
                onClick += " && " + oldOnclick;
            } else {
                onClick += ";";
            }
            // This replaces the existing onclick with the combined expression.
            this.setOnclick(onClick);
        }
    }

    /**
     * Gets the confirmation message as a string.
     * 
     * @param confirmMessageKey
     *            persisted message key
     * @throws JspException
     *             if a JSP error occurs
     * @return confirmation message string
     */
    private String getConfirmMessageString(String confirmMessageKey)
            throws JspException {
        if ((confirmMessageKey == null) || ("".equals(confirmMessageKey))) {
            // A null or empty key falls back to the shared "confirm.message" key.
            confirmMessageKey = "confirm.message";
        }

        String confirmMessage = RequestUtils.message(pageContext,
                Globals.MESSAGES_KEY, Globals.LOCALE_KEY, confirmMessageKey);

        // A message missing from the default bundle can come back as "???" + locale + "." + key +
        // "???", for example "???en_US.confirm.message???". A null locale reads as "null". Either
        // that text or null triggers the "common" bundle lookup.
        Locale locale = (Locale) pageContext.findAttribute(Globals.LOCALE_KEY);
        // If the message was not found in the default bundle, fall back to the "common" bundle.
        if ((confirmMessage == null) ||
                (("???" + String.valueOf(locale) + "." + confirmMessageKey + "???").equals(confirmMessage))) {

            confirmMessage = RequestUtils.message(pageContext, "common",
                    Globals.LOCALE_KEY, confirmMessageKey);

        }

        return StringEscapeUtils.escapeJavaScript(confirmMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int doEndTag()
            throws JspException {

        int result = super.doEndTag();

        // Attributes are released after each use so a reused instance does not keep confirm or ctf
        // settings.
        this.release();

        return result;
    }

    /**
     * Resets tags attributes.
     */
    @Override
    public void release() {
        // Resets the confirm flags, the confirm message keys and ctfPath, then the superclass
        // attributes.
        this.setConfirmRequired(false);
        this.setConfirmMessageKey(null);
        this.setCtfPath(false);
        this.setConditionalConfirmMessageKey(null);
        super.release();
    }

    /**
     * Accessor for PathObject.
     * 
     * @return path object
     * @see #setPathObject(Path)
     */
    private Path getPathObject() {
        return this.mPathObject;
    }

    /**
     * Mutator for mPathObject. When we set it, we don't bother to use the other
     * means of showing the path in the link.
     *
     * @param pathObject used by internal code
     */
    public void setPathObject(Path pathObject) {
        this.mPathObject = pathObject;
    }

    /**
     * Generate the URI for the link given all of the information we have.
     * 
     * @param request
     *            The current request
     * @param module
     *            The current module
     * @param page
     *            The requested page
     * @param username
     *            The username to use
     * @throws JspException
     *             if a JSP exception occurs
     * @return user url
     */
    private String generateUserUrl(HttpServletRequest request, String module,
            String page, String username)
            throws JspException {

        // For ctf path - messy and ugly!
        String contextPath = mCtfPath ? "/ctf" : request.getContextPath();

        // The username is appended without URL encoding.
        if ((username != null) && (!"".equals(username))) {
            String endPart = "?username=" + username;
            return contextPath + module + page + endPart;
        }
        throw new JspException("Cannot use empty username for link generation");
    }

    /**
     * Helper method that finds module attribute.
     * 
     * @param request
     *            The HttpServletRequest passed to the page
     * @param moduleName
     *            The bean name used to determine module
     * @throws JspException
     *             if a JSP exception occurs
     * @return module
     */
    private String findModule(HttpServletRequest request, String moduleName)
            throws JspException {

        // A given name gets a leading slash, and an empty name is rejected. Without a name, the
        // request's Struts module prefix is used, and the result stays null if there is no module
        // config.
        if (moduleName != null) {
            if (moduleName.length() == 0) {
                throw new JspException(
                        "Empty module passed in to link generation.");
            }
            moduleName = "/" + moduleName;
        } else {
            ModuleConfig config = (ModuleConfig) request.getAttribute(Globals.MODULE_KEY);
            if (config != null) {
                moduleName = config.getPrefix();
            }
        }
        return moduleName;
    }

    /**
     * Get the core service.
     * 
     * @return core service
     */
    private static CoreService getCoreService() {
        // Static, so the this.getCoreService() calls above resolve to this method.
        return ServiceUtil.getCoreService();
    }
}

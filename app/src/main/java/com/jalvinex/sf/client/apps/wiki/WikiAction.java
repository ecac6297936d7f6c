/*
 * Base Struts action for the wiki pages: protectedExecute prepares shared state for one request
 * and then hands control to the subclass hook protectedExecuteWikiAction. Before that hook runs,
 * it puts the item path, project path, session key, locale, decoded request URI and "fromUrlKey"
 * into GalroToWikiContext through static setters. It also copies selected request parameters into
 * request attributes and rejects system-created projects. It then starts the JSPWiki engine once
 * for the class and logs the current user into JSPWiki. The protected and public helpers let
 * subclasses put the page, its versions, attachments, editor choice and edited text into request
 * attributes for the views.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.wiki.service.WikiService;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiSession;
import com.ecyrd.jspwiki.auth.WikiSecurityException;
import com.ecyrd.jspwiki.preferences.Preferences;
import com.jalvinex.sf.client.apps.sfmain.LoginAction;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.common.wiki.jspwiki.HtmlStringToWikiTranslator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.JDOMException;

/** 
 * Action class included wiki actions need to extend.
 */
public abstract class WikiAction extends AbstractAction {

    /**
     * populateWikiPageVersions parses this to the int -1 and uses it when the request has no
     * "version" parameter.
     */
    public static final String WIKI_PAGE_LATEST_VERSION = "-1";
    /**
     * populateWikiPageVersions parses this to -1 and stores it as "wikiPageNewVersion" when that
     * parameter is missing.
     */
    public static final String NO_COMPARISON = "-1";

    /**
     * Session attribute under which populateShowDetailsParam keeps the user's last showDetails
     * choice, so later requests without the parameter reuse it.
     */
    private static final String SHOW_DETAILS_KEY = "WikiShowPageDetails";
    public static final String LINKIFIER_ADDED = "__JSPWikiLinkifier_Added";
    public static final String WYSIWYG_ENABLED = "WYSIWYG_ENABLED";

    private static Logger smLogger = Logger.getLogger(LoginAction.class);

    /**
      * Gets the user signature to be used to login to JSPWiki.
      * A user signature is a concatenation of user full name and username.
      */
    private String getUserSignature() {
        // Used when getUserData returns null, so the signature then reads like "nobody(admin)" for
        // login "admin".
        String userName = "nobody";
        UserDO user = getUserData();
        if (user != null) {
            userName = user.getFullName();
        }
        // For example, full name "Admin User" and login "admin" give "Admin User(admin)", which
        // initiateJSPWikiUserLogin compares with the JSPWiki principal name.
        return new StringBuffer(userName).append("(").append(getUserName()).append(")").toString();
    }

    private static final String PLAIN_EDITOR = "plain";
    private static final String EDITOR = "editor";

    /**
     * Static, so every instance and thread of this action shares the one flag for the whole class.
     */
    private static final AtomicBoolean smIsWikiEngineStarted = new AtomicBoolean(false);

    private static void startWikiEngine(ServletConfig pServletConfig) {
        // start the wiki engine only once
        if (smIsWikiEngineStarted.compareAndSet(false, true)) {
            // Only the caller that flips the flag from false to true reaches this line. Any other
            // caller returns at once without waiting. initiateJSPWikiUserLogin calls
            // WikiEngine.getInstance again for itself.
            WikiEngine.getInstance(pServletConfig);
        }
    }
    /**
     * Initializes the request context for the JSPWiki translator, starts the wiki engine,
     * logs the user into JSPWiki and runs the wiki action.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws NoSuchObjectException, VersionMismatchException {

        // The item path is fetched once and reused, both for the wiki context and as the argument
        // passed to protectedExecuteWikiAction.
        ItemPath itemPath = getItemPath();
        GalroToWikiContext.setWikiItemPath(itemPath);
        // init the request
        this.initializeRequest(request);
        ProjectPath projectPath = getProjectPath();
        // Special-branch projects are reported as missing objects, so no wiki context beyond the
        // item path is set for them and the subclass hook never runs.
        if (ProjectPath.isSpecialBranch(projectPath)) {
            throw new NoSuchObjectException("Cannot view wiki pages of System created projects");
        }
        GalroToWikiContext.setProjectPath(projectPath);
        GalroToWikiContext.setSessionKey(getSessionKey());
        GalroToWikiContext.setLocale(getLocale(request));

        //build URI information
        String requestURI = request.getRequestURI();
        // Decoding turns escapes such as "%20" into characters, so "/wiki/My%20Page" becomes
        // "/wiki/My Page". URLDecoder also turns '+' into a space. UTF-8 is a charset every Java
        // platform must support, so the catch below is not reached.
        try {
            requestURI = URLDecoder.decode(requestURI, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //not happen
        }
        // The decoded URI, not the raw one, is what views read under "ORIGINAL_URI" and what the
        // wiki context receives next.
        request.setAttribute( "ORIGINAL_URI", requestURI );

        GalroToWikiContext.setRequestURI(requestURI);

        // The value is read from a request attribute, not a parameter, and may be null, in which
        // case null is passed on.
        String fromUrlKey = (String) request.getAttribute( "fromUrlKey" );
        GalroToWikiContext.setFromURLKey(fromUrlKey);

        // start JSPWiki
        WikiAction.startWikiEngine(this.getServlet().getServletConfig());

        // Runs after the engine start, because the login looks up the engine and its session for
        // this request.
        this.initiateJSPWikiUserLogin(request);
        ActionForward forward = this.protectedExecuteWikiAction(mapping, actionForm, request, response, itemPath);

        return forward;
    }

    /**
     * Calls JSPWiki login only when the session has a principal whose name differs from
     * getUserSignature(). A null principal or a matching name means no login call. A missing
     * session or a WikiSecurityException is only logged, so the request still goes on to the
     * subclass hook.
     */
    private void initiateJSPWikiUserLogin(HttpServletRequest request) {
        try {
            WikiEngine mwikiEngine = WikiEngine.getInstance(this.getServlet().getServletConfig());
            WikiSession wikiSession = WikiSession.getWikiSession(mwikiEngine, request);
            if (wikiSession != null) {
                Principal user = wikiSession.getUserPrincipal();
                String loggedInUserSignature = this.getUserSignature();
                if ((user != null) && (!user.getName().equals(loggedInUserSignature))) {
                    // The display name is set in the wiki context before login, so it is already
                    // in place while the login runs.
                    GalroToWikiContext.setUserDisplayName(loggedInUserSignature);
                    mwikiEngine.getAuthenticationManager().login(wikiSession, request, this.getUserName(),
                            "anonymous");
                }
            } else {
                smLogger.error("Cannot find valid WikiSession ,hence can't login user   " + this.getUserName());
            }
        } catch (WikiSecurityException ex) {
            smLogger.error("Cannot initiate JSPWiki User Login for user " + this.getUserName(), ex);
        }

    }

    /**
     * The actual Wiki Action that needs to be performed, like View, Edit, Delete etc.
     */
    protected abstract ActionForward protectedExecuteWikiAction(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response, ItemPath itemPath)
            throws NoSuchObjectException, VersionMismatchException;

    /**
     * Sets "editorPage" to PLAIN_EDITOR unless a "prefs" session object exists, the WYSIWYG editor
     * is enabled in configuration, and the "editorPref" parameter has content. In that case the
     * parameter value is used and stored in prefs. With WYSIWYG disabled, prefs is forced to
     * "plain". Without prefs, the "editorPref" parameter is ignored. For example, enabled with
     * editorPref=wysiwyg gives editorPage "wysiwyg".
     */
    protected void adjustEditorPreference(HttpServletRequest request) {
        Object prefObj = request.getSession().getAttribute("prefs");

        //check whether wyswiwyg editor is enabled
        boolean wysiwygEditorEnabled = SfConfiguration.getConfiguration().getIsWikiWysiwygEditorEnabled();

        String editorPage = PLAIN_EDITOR;
        if (prefObj != null) {
            Preferences prefs = (Preferences) prefObj;
            if (wysiwygEditorEnabled) {
                String editorPref = request.getParameter("editorPref");
                if (!StringUtil.isEmptyContents(editorPref)) {
                    editorPage = editorPref;
                    //changing or setting wysiwyg editor preference
                    if (!editorPref.equals(prefs.get("editor"))) {
                        prefs.put("editor", editorPref);
                    }
                }

            } else {
                //always use plain editor
                prefs.put("editor", PLAIN_EDITOR);
            }
        }
        // The boolean is autoboxed, so views read a Boolean attribute.
        request.setAttribute(WYSIWYG_ENABLED, wysiwygEditorEnabled);
        request.setAttribute("editorPage", editorPage);

    }

    /**
     * Constructs the Attachment URL (for the given ItemID ) to be used while rendering Wiki pages.
     * This is to enable Attachments functionality associated with all content .
     * @param request the Underlying HttpRequest Object
     * @param wikiPageId the Content ID for the object
     */
    protected void populateAttachmentURL(HttpServletRequest request, WikiPageKey wikiPageId) {


        // The page guid is the only URL parameter, under the key "objid".
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.put("objid", wikiPageId.getGuid());

        // The fixed path segments and the parameter map go to UiUtil, and the URL it returns is
        // exposed to views as "objIDString".
        String url = UiUtil.generateUrlForJavascript(
                "/sf",
                "/wiki",
                "/do/addAttachment",
                null, treeMap);

        request.setAttribute("objIDString", url);

    }

    /**
     * Populates the "requireComment" request parameter according to whether a comment
     * is required when editing.
     */
    protected void populateRequireComment(HttpServletRequest request) {
        // First resolves the key of this project's wiki application folder, because the
        // comment-on-edit rule is looked up per folder.
        WikiAppFolderKey wikiAppfolderKey = (WikiAppFolderKey) getCoreService().getFolderKey(
                WikiApplication.getApplicationFolder(getProjectPath()), new UserSessionKey[] {getSessionKey()});
        boolean requireComment = WikiHelper.requireCommentOnEdit(getSessionKey(), wikiAppfolderKey);
        request.setAttribute("requireComment", requireComment);
    }

    /**
     * Gets the given version of the wiki page, puts it in the request and returns it.
     */
    protected WikiPageDO getWikiPage(HttpServletRequest request, ItemPath itemPath, int wikiPageVersion)
            throws NoSuchObjectException {

        WikiService wiki = ServiceUtil.getWikiService();

        // Turns the item path into the page key under the current session. The guid of that key is
        // also used in the error below.
        WikiPageKey wikiPageId = (WikiPageKey) getCoreService().getItemKey(itemPath,
                new UserSessionKey[] {getSessionKey()});

        WikiPageDO wikiPage;
        try {
            wikiPage = wiki.getWikiPageData(wikiPageId, wikiPageVersion, new UserSessionKey[] {getSessionKey()});
        } catch (PermissionDeniedException e) {
            throw new NoSuchObjectException(wikiPageId.getGuid());
        }
        // WikiPageVersionsController and WikiPageBackLinksController read the page back from this
        // "wikiPage" attribute, so this call must run before those tiles render.
        request.setAttribute("wikiPage", wikiPage);
        return wikiPage;
    }

    /**
     * Puts in request the "version" and "wikiPageNewVersion", the values from request parameters of the same name.
     * Uses WIKI_PAGE_LATEST_VERSION if "version" is missing.
     * Uses NO_COMPARISON if "wikiPageNewVersion" is missing.
     *
     */
    protected int populateWikiPageVersions(HttpServletRequest request) {
        // A non-numeric value makes Integer.parseInt throw NumberFormatException. Both stored
        // attributes are normalised through Integer.toString, so "007" is stored as "7". Only the
        // viewed version is returned; the comparison version is available only as the request
        // attribute.
        String wikiPageVersionStr = request.getParameter("version");
        int wikiPageVersion;
        if (StringUtil.isEmpty(wikiPageVersionStr)) {
            wikiPageVersion = Integer.parseInt(WIKI_PAGE_LATEST_VERSION);
            wikiPageVersionStr = WIKI_PAGE_LATEST_VERSION;
        } else {
            wikiPageVersion = Integer.parseInt(wikiPageVersionStr);
        }
        request.setAttribute("version", Integer.toString(wikiPageVersion));

        String wikiPageNewVersionStr = request.getParameter("wikiPageNewVersion");
        int wikiPageNewVersion;
        if (StringUtil.isEmpty(wikiPageNewVersionStr)) {
            wikiPageNewVersion = Integer.parseInt(NO_COMPARISON);
            wikiPageNewVersionStr = NO_COMPARISON;
        } else {
            wikiPageNewVersion = Integer.parseInt(wikiPageNewVersionStr);
        }
        request.setAttribute("wikiPageNewVersion", Integer.toString(wikiPageNewVersion));

        return wikiPageVersion;
    }
    /**
     * A "showDetails" parameter wins and is saved in the session. Without it the session value is
     * used, and without that the default is false. Boolean.valueOf is true only for "true" in any
     * letter case, so showDetails=yes stores false.
     */
    protected void populateShowDetailsParam(HttpServletRequest request) {
        // note user's chosen state of showing details
        String showDetailsParam = request.getParameter( "showDetails" );
        Boolean showDetails = null;
        if ( showDetailsParam != null ) {
            // if passed in, then use
            showDetails = Boolean.valueOf( showDetailsParam );
            // save in session
            request.getSession().setAttribute( SHOW_DETAILS_KEY, showDetails );
        }
        if ( showDetails == null ) {
            // retrieve from session
            showDetails = (Boolean) request.getSession().getAttribute( SHOW_DETAILS_KEY );
        }
        if ( showDetails == null ) {
            // Details are hidden by default
            showDetails = Boolean.FALSE;
        }
        // showDetails is non-null here, so unboxing cannot fail. An explicit "selectedTab"
        // parameter is left alone.
        if ( showDetails && (request.getParameter("selectedTab") == null) ) {
            // if showing details, then default to version tab
            request.setAttribute("selectedTab", "versions");
        }

        request.setAttribute("showDetails", showDetails);
    }

    /**
     * A non-null "htmlPageText" parameter takes precedence and is translated from HTML to wiki
     * markup in a JSPWiki EDIT context. Otherwise "_editedtext" is returned unchanged. If both are
     * missing, the result is null.
     */
    public String getEditedText( HttpServletRequest request)
	throws JDOMException, IOException
    {
        String htmlPageText = request.getParameter("htmlPageText");
        String usertext = null;
        if( htmlPageText != null ) {
            WikiEngine wiki = WikiEngine.getInstance(getServlet().getServletConfig());
            WikiContext wikiContext = wiki.createContext(request, WikiContext.EDIT);
            usertext = new HtmlStringToWikiTranslator().
                translate(htmlPageText, wikiContext);

        } else {
            usertext = request.getParameter("_editedtext");
        }
        return usertext;
    }


    /**
     * Puts the names of the files attached to the given wiki page in the "fileList" request attribute.
     *
     * @param request the request to populate
     * @param wikiPageId the wiki page whose attachments are listed
     */

    public void attachmentList(HttpServletRequest request, WikiPageKey wikiPageId) {
        // File names are added in the order listed by the service, and duplicates are kept.
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        ArrayList<String> fileList = new ArrayList<String>();
        List<AttachmentData> attachmentList = attachmentService.listAttachments( wikiPageId, false, new UserSessionKey[] {getSessionKey()});
        Iterator iterator = attachmentList.iterator();
        while (iterator.hasNext()) {
            AttachmentData attachmentRow = (AttachmentData) iterator.next();
            fileList.add(attachmentRow.getFileName());
        }
        request.setAttribute("fileList", fileList);

    }


    /**
     * Initializes the request context.
     */
    public void initializeRequest(HttpServletRequest request) {

        // Some parameters are copied only when present. preview, cancel, append, edit and clone
        // are always set, holding null when the parameter is absent.
        if ( request.getParameter("actionForm") != null ) {
            request.setAttribute( "actionForm",
                    request.getParameter("actionForm") );
        }
        if ( request.getParameter( "ok" ) != null ) {
            request.setAttribute( "ok", request.getParameter( "ok" ) );
        }
        request.setAttribute( "preview",
                request.getParameter( "preview" ) );
        request.setAttribute( "cancel",
                request.getParameter( "cancel" ) );

        String append = request.getParameter("append");
        request.setAttribute("append", append);

        String edit = request.getParameter("edit");
        request.setAttribute("edit", edit);

        String clone = request.getParameter("clone");
        request.setAttribute("clone", clone);

        if(request.getParameter("changenote")!= null)
            request.setAttribute("changenote", request.getParameter("changenote"));

        if ((request.getParameter("author") != null) ) {
            // Only the presence of "author" matters. Its value is ignored, and the session gets
            // the current user's signature instead.
            request.getSession().setAttribute("author", getUserSignature());
        }

        if (request.getParameter("wikiUpdatingItemVersion") != null)
            request.setAttribute("wikiUpdatingItemVersion", request.getParameter("wikiUpdatingItemVersion"));

    }

    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    @Override
    protected boolean isTrackableAction() {
        return true;
    }

}

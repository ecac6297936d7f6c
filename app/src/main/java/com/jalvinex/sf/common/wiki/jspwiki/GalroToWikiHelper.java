/*
 * Converts the host application's wiki page objects, page rows and attachments into JSPWiki
 * WikiPage and Attachment objects, and maps a JSPWiki page back to a page data object. The
 * translators store the project path and the page key as page attributes, and getCTFWikiPage reads
 * that key back to call the wiki service. A set of compiled regular expressions sorts request URIs
 * by wiki action and pulls the page name out of group 2. getWikiPageName stores the parsed name on
 * the request in one branch, so later calls in that branch skip the parsing.
 */
package com.jalvinex.sf.common.wiki.jspwiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class GalroToWikiHelper {

    /**
     * In each of these patterns, group 1 is the segment after the action, group 2 is the page name
     * up to a slash or question mark, and group 3 is the rest. For example,
     * "/sf/wiki/do/viewPage/proj/wiki/Home?x=1" gives "proj", "Home" and "?x=1". Group 2 may be
     * empty, because [^/?]* allows zero characters.
     */
    public static final String WIKI_VIEW_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/viewPage/([^/]*)/wiki/([^/?]*)(.*)";
    public static final String WIKI_EDIT_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/editPage/([^/]*)/wiki/([^/?]*)(.*)";
    /**
     * The create pattern has only group 1 and must end right after "/wiki". A create URI followed
     * by a page name or a query string does not satisfy matches().
     */
    public static final String WIKI_CREATE_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/createPage/([^/]*)/wiki";
    public static final String WIKI_PREVIEW_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/previewPage/([^/]*)/wiki/([^/?]*)(.*)";
    public static final String WIKI_COMPARE_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/compare/([^/]*)/wiki/([^/?]*)(.*)";
    public static final String WIKI_VIEW_PDF_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/viewPdf/([^/]*)/wiki/([^/?]*)(.*)";
    public static final String WIKI_HTML_PAGE_URL_PATTERN_STRING = "/sf/wiki/do/viewHtml/([^/]*)/wiki/([^/?]*)(.*)";
    
    public static final Pattern WIKI_VIEW_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_VIEW_PAGE_URL_PATTERN_STRING);
    public static final Pattern WIKI_EDIT_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_EDIT_PAGE_URL_PATTERN_STRING);
    public static final Pattern WIKI_CREATE_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_CREATE_PAGE_URL_PATTERN_STRING);
    public static final Pattern WIKI_PREVIEW_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_PREVIEW_PAGE_URL_PATTERN_STRING);
    public static final Pattern WIKI_COMPARE_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_COMPARE_PAGE_URL_PATTERN_STRING);
    public static final Pattern WIKI_VIEW_PDF_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_VIEW_PDF_PAGE_URL_PATTERN_STRING);
    public static final Pattern WIKI_HTML_PAGE_URL_PATTERN = Pattern.compile(GalroToWikiHelper.WIKI_HTML_PAGE_URL_PATTERN_STRING);
    
    /**
     * These are the attribute names the translators set on JSPWiki pages and attachments. The
     * value under CTF_WIKI_PAGE_KEY is cast back to WikiPageKey by getCTFWikiPage.
     */
    public static final String WIKI_PAGE_ATT_PROJECT_PATH = "PROJECT_PATH";
    public static final String CTF_WIKI_PAGE_KEY = "PROJECT_DATA";
    public static final String WIKI_PAGE_ATT_ATTACHMENT_LIST = "ATTACHMENT_LIST";
    public static final String WIKI_ATTACHMENT_FILE_ID = "RAW_FILE_ID";

    /**
     * The page is named by the page argument, not by the data object. Storing the key attribute
     * lets getCTFWikiPage fetch the same data again at the page's version.
     */
    public static WikiPage translateCTFWikiToJSPWiki(WikiEngine wikiEngine, WikiPageDO wikiPage, String page) {
        WikiPage returnPage = new WikiPage(wikiEngine, page);
        returnPage.setAuthor(wikiPage.getVersionCreatedBy());
        returnPage.setLastModified(wikiPage.getLastModifiedDate());
        returnPage.setSize(wikiPage.getFileSize());
        returnPage.setVersion(wikiPage.getWikiPageVersion());
        returnPage.setAttribute(WIKI_PAGE_ATT_PROJECT_PATH, wikiPage.getPath().getProjectPathString());
        returnPage.setAttribute(CTF_WIKI_PAGE_KEY, wikiPage.key());
        return returnPage;
    }
    
    public static WikiPage translateCTFWikiRowToJSPWiki(WikiEngine wikiEngine, WikiPageRow wikiPage, String page) {
        WikiPage returnPage = new WikiPage(wikiEngine, page);
        returnPage.setAuthor(wikiPage.getVersionCreatedBy());
        returnPage.setLastModified(wikiPage.getDateLastModified());
        Long fileSize = wikiPage.getFileSize();
        //if home page has no size, its size is 0
        if(fileSize == null) {
            // The comparison is case-sensitive, so only a page named exactly "HomePage" gets the 0
            // default. Any other page with no size keeps the null.
            boolean isHomePage = "HomePage".equals(wikiPage.getName());
            if(isHomePage) {
                fileSize = 0L;
            }
        }
        returnPage.setSize(fileSize);
        returnPage.setVersion(wikiPage.getVersionNumber());
        returnPage.setAttribute(WIKI_PAGE_ATT_PROJECT_PATH, wikiPage.getProjectPathString());
        WikiPageKey wikiPageId = wikiPage.getId();
        // The key is stored under the same attribute as in translateCTFWikiToJSPWiki, so
        // getCTFWikiPage works on pages built by either translator.
        returnPage.setAttribute(CTF_WIKI_PAGE_KEY, wikiPageId);
        return returnPage;
    }

    public static Attachment translateCTFWikiAttachmentToJSPWikiAttachment(WikiEngine wikiEngine, WikiPage jspWikiPage, 
                                                                           AttachmentData ctfAttachment) {
        String name = ctfAttachment.getFileName();
        // The attachment is tied to its parent through the JSPWiki page's name. The raw file id is
        // wrapped in a GuidKey under WIKI_ATTACHMENT_FILE_ID for code that needs the stored file.
        Attachment jspWikiAttachment = new Attachment(wikiEngine, jspWikiPage.getName(), name);
        jspWikiAttachment.setAuthor(ctfAttachment.getCreatedByUsername());
        jspWikiAttachment.setFileName(ctfAttachment.getFileName());
        jspWikiAttachment.setLastModified(ctfAttachment.getDateCreated());
        jspWikiAttachment.setSize(ctfAttachment.getFileSize());
        jspWikiAttachment.setAttribute(WIKI_ATTACHMENT_FILE_ID, new GuidKey(ctfAttachment.getRawFileId()));
        return jspWikiAttachment;
    }
    
    public static WikiPageDO getCTFWikiPage(final WikiPage jspWikiPage) {
        if(jspWikiPage == null)
            return null;
        
        WikiPageDO ctfWikiPage = null;
        WikiPageKey ctfWikiPageId = null; 
        // The attribute is cast straight to WikiPageKey, so it must hold that type. A page with no
        // key attribute returns null without calling the service.
        ctfWikiPageId = jspWikiPage.getAttribute(CTF_WIKI_PAGE_KEY) != null ? 
            (WikiPageKey) jspWikiPage.getAttribute(CTF_WIKI_PAGE_KEY) : null;
        
        if(ctfWikiPageId != null) {
            // The lookup runs under the session key that GalroToWikiContext holds at call time.
            // The version comes from the JSPWiki page, so the data returned belongs to that exact
            // version.
            UserSessionKey sessionKey = GalroToWikiContext.getSessionKey();
            int wikiPageVersion = jspWikiPage.getVersion();  
            try {
                // A missing page and a denied permission are both swallowed. The caller then gets
                // null, the same result as for a page without a key, and cannot tell these cases
                // apart.
                ctfWikiPage = ServiceUtil.getWikiService().getWikiPageData(ctfWikiPageId, wikiPageVersion, 
                                                                           new UserSessionKey[] {sessionKey });
            } catch (NoSuchObjectException e) {
                // ok to do nothing
            } catch (PermissionDeniedException e) {
                // ok to do nothing
            }
        }
        
        return ctfWikiPage;
    }
    
    /**
     * matches() needs the whole URI to fit the pattern, so a URI with anything in front of "/sf"
     * is not recognised. The trailing group lets query strings through.
     */
    public static boolean isWikiViewPage(String uri) {
        Matcher matcher = GalroToWikiHelper.WIKI_VIEW_PAGE_URL_PATTERN.matcher(uri);
        return matcher.matches();        
    }
    
    public static boolean isWikiEditPage(String uri) {
        Matcher matcher = GalroToWikiHelper.WIKI_EDIT_PAGE_URL_PATTERN.matcher(uri);
        return matcher.matches();
    }
    
    public static boolean isWikiCreatePage(String uri) {
        Matcher matcher = GalroToWikiHelper.WIKI_CREATE_PAGE_URL_PATTERN.matcher(uri);
        return matcher.matches();
    }
    
    public static boolean isWikiPreviewPage(String uri) {
        Matcher matcher = GalroToWikiHelper.WIKI_PREVIEW_PAGE_URL_PATTERN.matcher(uri);
        return matcher.matches();
    }
    
    /**
     * "Diff" pages are recognised with the compare pattern.
     */
    public static boolean isWikiDiffPage(String uri) {
        Matcher matcher = GalroToWikiHelper.WIKI_COMPARE_PAGE_URL_PATTERN.matcher(uri);
        return matcher.matches();
    }
    
    // Get the page name from the URI request
    public static String getWikiPageName(HttpServletRequest request){
        Matcher matcher = null;
        String pageName = null;
        // A pageName already on the request wins, so parsing is skipped when an earlier call or
        // other code has set it.
        pageName=(String)request.getAttribute("pageName");
        if (pageName==null)
        {
            // ORIGINAL_URI must be set on the request; toString on a missing attribute throws a
            // NullPointerException.
            String originalURI = request.getAttribute("ORIGINAL_URI").toString();
            // Patterns are tried in the order view, edit, create, preview, compare, PDF, HTML.
            // Each early match returns group 2 at once without storing it on the request; only the
            // HTML branch falls through to the caching step below.
            matcher = GalroToWikiHelper.WIKI_VIEW_PAGE_URL_PATTERN.matcher(originalURI);
            if (matcher.matches()){
                pageName =  matcher.group(2);
                return pageName;
            } 
            else {
                matcher = GalroToWikiHelper.WIKI_EDIT_PAGE_URL_PATTERN.matcher(originalURI);
                if (matcher.matches()){
                    pageName =  matcher.group(2);
                    return pageName;
                } 
                else {
                    matcher = GalroToWikiHelper.WIKI_CREATE_PAGE_URL_PATTERN.matcher(originalURI);
                    if (matcher.matches()){
                        // The create URI carries no page name, so none is returned for it.
                        return null;
                    } 
                    else {
                        matcher = GalroToWikiHelper.WIKI_PREVIEW_PAGE_URL_PATTERN.matcher(originalURI);
                        if (matcher.matches()){
                            pageName =  matcher.group(2);
                            return pageName;
                        } 
                        else {
                            matcher = GalroToWikiHelper.WIKI_COMPARE_PAGE_URL_PATTERN.matcher(originalURI);
                            if (matcher.matches()){
                                pageName =  matcher.group(2);
                                return pageName;
                            } 
                            else {
                                matcher = GalroToWikiHelper.WIKI_VIEW_PDF_PAGE_URL_PATTERN.matcher(originalURI);
                                if (matcher.matches()){
                                    pageName = matcher.group(2);
                                    return pageName;
                                }
                                else {
                                    matcher = GalroToWikiHelper.WIKI_HTML_PAGE_URL_PATTERN.matcher(originalURI);
                                    if (matcher.matches()) {
                                        // For example, "/sf/wiki/do/viewHtml/p/wiki/Foo" yields
                                        // "Foo". The branch then continues to the null check and
                                        // the setAttribute below.
                                        pageName = matcher.group(2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This is reached only after an HTML match or when nothing matched. A URI fitting no
            // pattern leaves pageName null and fails with the URI in the message. An empty group 2
            // gives "", which is not null and passes.
            if(pageName == null)
                throw new RuntimeException("Could not parse page name from URI " + originalURI);
            // Caching the name lets later calls for the same request return it through the early
            // check without parsing again.
            request.setAttribute("pageName", pageName);
        }
        return pageName;
    }
}

package com.jalvinex.sf.common.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.common.wiki.handler.LinkType;
import com.jalvinex.sf.common.wiki.handler.SfObjectLinkHandler;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.common.wiki.renderer.HTMLRenderer;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper methods for Wiki related activities.
 *
 */
public class WikiHelper {


    public static String translate(WikiTranslator translator, WikiTranslator ctfEntityTranslator,
            String renderableText) {
        Map<String, List<String>> pluggablePrefixPatternMap = PluggablePrefixUtil.getInstance().getPrefixPatternMap();
        String translatedString = translator.translate(renderableText, pluggablePrefixPatternMap);
        return ctfEntityTranslator.translate(translatedString, pluggablePrefixPatternMap);
    }


    /**
     * Get the page source text for the given wiki page.
     *
     * @param sessionKey the session security token
     * @param wikiPage the wiki page data transfer object
     * @return the page source text for the given wiki page; <code>null</code> if no
     *         source exists
     */
    public static String getWikiPageSource(UserSessionKey sessionKey, WikiPageDO wikiPage) {
        // Get the wiki page file key
        GuidKey fileKey = wikiPage.getFileKey();
        if (fileKey == null) {
            return null;
        }

        // Load the file
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
        try {
            return fileStorage.getFileText(fileKey, "utf-8");
        } catch (java.io.IOException e) {
            throw new SfSystemException("Unable to load wiki page contents", e);
        }
    }

    /**
     * Get the default page source for a new wiki page.
     * 
     *
     * @param supportCamelCase whether camel case links are allowed.
     * @param locale the locale to use when setting the default page source
     * @return the default page source
     */
    public static String getDefaultWikiPageText(Locale locale, boolean supportCamelCase) {
        if (supportCamelCase) {
            return MessageUtil.renderString(locale, WikiApplication.getName(), "WikiPage.pageSource", new String[]{"~"});           
        } else {
            return MessageUtil.renderString(locale, WikiApplication.getName(), "WikiPage.pageSource", new String[]{""});            
        }
    }
    

    /**
     * Get the wiki page data for the given wiki page name.
     * <p>
     *
     * @param userSessionKey
     * @param projectPath the project path for the project under which the wiki
     *        page is to be found
     * @param pageName the wiki page name
     * @return the wiki page data
     */
    public static WikiPageDO getWikiPage(UserSessionKey userSessionKey, ProjectPath projectPath, String pageName)
            throws NoSuchObjectException {
        // Create the wiki page's item path
        FolderPath wikiFolderPath = new FolderPath(projectPath, "wiki");
        ItemPath wikiPagePath = new ItemPath(wikiFolderPath, pageName);

        // Get the wiki page's item key -- may throw a NoSuchObjectException
        WikiPageKey wikiPageId = (WikiPageKey)getCoreService().getItemKey(wikiPagePath, new UserSessionKey[]{userSessionKey});
        // Get the wiki page DO -- may throw a NoSuchObjectException
        try {
            return ServiceUtil.getWikiService().getWikiPageData(wikiPageId, new UserSessionKey[]{userSessionKey});

        } catch (PermissionDeniedException e) {
            throw new NoSuchObjectException(wikiPageId.getGuid());
        }
    }

    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    public static void createDefaultProjectHomePage(UserSessionKey sessionKey, ProjectDO projectData)
            throws NoSuchObjectException {
        //create pageSource
        String pageSource = "|[sf:taskStatistics]|[sf:artifactStatistics]\n|[sf:documentStatistics]|[sf:frsStatistics]";
        // Store page source in file storage
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
        try {
            GuidKey fileKey = fileStorage.storeTextFile(pageSource, "utf-8");
            long fileSize = fileStorage.getFileSize(fileKey);

            // create Project Home Wiki Page
            ServiceUtil.getWikiService().createWikiPage(projectData.key(), "$ProjectHome", "Project Home Page", "", fileKey,
                    fileSize, null, new UserSessionKey[]{sessionKey});

        } catch (IOException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Check if project requires addition of comment while editing wiki page.
     * 
     * @param sessionKey
     * @param wikiAppFolderKey
     * @return true if project requires comment on edit.
     */
    public static boolean requireCommentOnEdit(UserSessionKey sessionKey, WikiAppFolderKey wikiAppFolderKey) {
        try {
            String pref = (String)getCoreService().getPreferenceValue(WikiAppFolderType.getType(), null, wikiAppFolderKey,
                    "wikiRequireComment", new UserSessionKey[]{sessionKey});
            return pref == null ? false : Boolean.valueOf(pref).booleanValue();
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Get a WikiTranslator instance.
     * 
     * @param projectPath
     * @return the translator
     */
    public static WikiTranslator createTranslator(ProjectPath projectPath) {
        WikiContext context = new WikiContextImpl(new WikiEngine(), projectPath, "");
        context.setWikiFormatted(false);
        return new WikiTranslator(context, new HTMLRenderer(context));
    }

    /**
     * Create a WikiText Translator that is used to render CTF entities.
     * 
     * @param projectPath when this is null, the project path and the return URL
     *        key are taken from GalroToWikiContext.
     * @return WikiTranslator
     */
    public static WikiTranslator createCTFEntityWikiTranslator(ProjectPath projectPath, String wikiPageName) {
        // WikiContext used for rendering CtfEntity.
        WikiEngine wikiEngine = new WikiEngine() {
            public boolean isHtmlAllowed() {
                return true;
            }


            public boolean isCamelCaseSupported() {
                return true;
            }
        };

        WikiContextImpl context = new WikiContextImpl(wikiEngine, projectPath, wikiPageName) {
            SfObjectLinkHandler mObjectLinkHandler = new SfObjectLinkHandler();


            public String handleLink(LinkType linkType, String realLink, String linkSrc)
                    throws UnsupportedEncodingException {
                if (mObjectLinkHandler.getLinkType().equals(linkType)) {
                    return mObjectLinkHandler.handleLink(this, realLink, linkSrc);
                }

                if (linkSrc.trim().equals(realLink)) {
                    return linkSrc;
                }

                return "[" + linkSrc + "|" + realLink + "]";
            }
        };

        if (null == projectPath) {
            context.addCustomParameter("fromUrlKey", GalroToWikiContext.getFromURLKey());
            context.setProjectPath(GalroToWikiContext.getProjectPath());
        }

        context.setWikiFormatted(false);
        WikiTranslator translator = new WikiTranslator(context, new HTMLRenderer(context));
        translator.setLinkifyObjectIdentifierOnly();
        return translator;
    }
}

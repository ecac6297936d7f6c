package com.jalvinex.sf.common.wiki.jspwiki;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.parser.MarkupParser;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.RepositoryModifiedException;
import com.ecyrd.jspwiki.providers.VersioningProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;
import com.ecyrd.jspwiki.render.RenderingManager;
import com.opensymphony.oscache.base.Cache;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.base.events.CacheEntryEvent;
import com.opensymphony.oscache.base.events.CacheEntryEventListener;
import com.opensymphony.oscache.base.events.CacheGroupEvent;
import com.opensymphony.oscache.base.events.CachePatternEvent;
import com.opensymphony.oscache.base.events.CachewideEvent;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Caching provider wrapping the GalroTo file storage provider
 */
public class GalroToWikiPageCachingProvider implements WikiPageProvider, VersioningProvider
{
    private static final Logger LOG = Logger.getLogger(GalroToWikiPageCachingProvider.class);

    private GalroToFileStorageProvider mProvider;
    private WikiEngine mEngine;
    private Cache mCache;
    private Cache mNegCache;
    private Cache mTextCache;
    private Cache mHistoryCache;

    private long mCacheMisses = 0L;
    private long mCacheHits = 0L;
    private long mHistoryCacheMisses = 0L;
    private long mHistoryCacheHits = 0L;
    private int mExpiryPeriod = 30;

    public static final String PROJECT_PATH_SEPARATOR = "~";
    private static GalroToWikiPageCachingProvider smCachingProvider = null;

    /**
     * Refresh period for text cache in seconds (1 day)
     */
    private int mPageContentExpiryPeriod = 6*60*60*4;

    /**
     * Projects whose pages have all been loaded into the cache
     */
    private Map<ProjectPath, Boolean> mGotall = Collections.synchronizedMap(new HashMap<ProjectPath, Boolean>());

    /**
     * Collector of the pages in the caches
     */
    private CacheItemCollector mAllCollector = new CacheItemCollector();

    public static final String PROP_CACHECHECKINTERVAL = "ctf.jspwiki.cachingProvider.cacheCheckInterval";

    public static final String PROP_CACHECAPACITY = "ctf.jspwiki.cachingProvider.capacity";

    private static final int DEFAULT_CACHECAPACITY = 1000;

    /**
     * Use the LeastRecentlyUsed algorithm
     */
    private static final String OSCACHE_ALGORITHM = "com.opensymphony.oscache.base.algorithm.LRUCache";

    /**
     * Instantiate the CachingProvider and the GalroToProvider.
     */

    public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException
    {
        LOG.debug("Initing CachingProvider");

        mEngine = engine;

        // mExpiryPeriod is in seconds and defaults to 30. It is the refresh period for page-info,
        // negative-cache and history lookups.
        mExpiryPeriod = TextUtil.getIntegerProperty(properties, PROP_CACHECHECKINTERVAL, mExpiryPeriod);
        LOG.debug("Cache expiry period is " + mExpiryPeriod + " s");
        int capacity = TextUtil.getIntegerProperty(properties, PROP_CACHECAPACITY, DEFAULT_CACHECAPACITY);
        LOG.debug("Cache capacity " + capacity + " pages.");

        // The page-info and negative caches have no capacity limit, while text and history use an
        // LRU cache limited to capacity entries. Only mCache feeds mAllCollector, so getAllPages
        // after a full load answers from page-info entries alone.
        mCache = new Cache(true, false, false);
        mCache.addCacheEventListener(mAllCollector, CacheEntryEventListener.class);
        mNegCache = new Cache(true, false, false);
        mTextCache = new Cache(true, false, false, false, OSCACHE_ALGORITHM, capacity);
        mHistoryCache = new Cache(true, false, false, false, OSCACHE_ALGORITHM, capacity);

        mProvider = new GalroToFileStorageProvider();
        LOG.debug("Initializing real provider class " + mProvider);
        mProvider.initialize(engine, properties);
        // Set last, so the static event listener reaches this provider only after the real
        // provider is initialized. With several instances, the most recently initialized one
        // receives all events.
        smCachingProvider = this;
    }

    /**
     * This method retrieves all the pages that can be referenced by a given
     * Wiki page to avoid delays in loading.
     * 
     * @param name
     */
    private void loadReferencedPages(String name) {
        WikiPageDO currentWikiPage = GalroToWikiContext.getCurrentWikiPage();
        String currentWikiPageName = null;
        
        if (currentWikiPage != null) {
            currentWikiPageName = currentWikiPage.getName();
        }
        
        // Prefetching happens only for the page currently rendered in GalroToWikiContext. A call
        // for any other name, or with no current page, does nothing.
        if (currentWikiPageName == null || !currentWikiPageName.equals(name)) {
            return;
        }

        UserSessionKey sessionKey = GalroToWikiContext.getSessionKey();
        ProjectPath projectPath = GalroToWikiContext.getProjectPath();
        ItemPath wikiItemPath = GalroToWikiContext.getWikiItemPath();
        WikiPageKey wikiKey = (WikiPageKey) getCoreService().getObjectKey(wikiItemPath, new UserSessionKey[] {sessionKey});
        Collection<String> referencedPageNamesCollection = null;
        
        try {
            referencedPageNamesCollection = ServiceUtil.getWikiService().getReferencedPageNames(wikiKey, new UserSessionKey[] {sessionKey});
        } catch (PermissionDeniedException e) {
            // A denial here is rethrown unchecked, unlike the denial from the row lookup below,
            // which just skips prefetching.
            throw new SfSystemException(e);
        }
    
        HashSet<String> referencedPageNames = new HashSet<String>();
        referencedPageNames.addAll(referencedPageNamesCollection);
        // The page itself is included, so one provider call fetches it together with its
        // references.
        referencedPageNames.add(name);
        String[] referencedPageNamesArray = referencedPageNames.toArray(new String[0]);
        WikiPageList<WikiPageRow> wikiPagesList = null;

        try {
            wikiPagesList = mProvider.getWikiPageRow(projectPath, referencedPageNamesArray, -1);
        } catch (RBACPermissionDeniedException e) {
            // no need to load referenced pages
            return;
        } catch (SearchQuerySyntaxException e) {
            // should not happen
            return;
        }

        if (wikiPagesList != null) {
            for (WikiPageRow wikiRow : wikiPagesList) {
                String referencedWikiPageName = wikiRow.getName();
                WikiPage convertedWikiPage = GalroToWikiHelper.translateCTFWikiRowToJSPWiki(mEngine, wikiRow, referencedWikiPageName);
                String pageUniqueName = getPageUniqueName(referencedWikiPageName);
                // An existing page is stored with a null negative entry, so pageExists does not
                // treat it as missing.
                mCache.putInCache(pageUniqueName, convertedWikiPage);
                mNegCache.putInCache(pageUniqueName, null);
                // After the loop the set holds only the names the provider returned no row for.
                referencedPageNames.remove(referencedWikiPageName);
            }
        }

        // Names without a row are recorded as missing: null in mCache and the name in mNegCache,
        // the same pairing used elsewhere in this class.
        for (String nonExistentPageName : referencedPageNames) {
            String pageUniqueName = getPageUniqueName(nonExistentPageName);
            mCache.putInCache(pageUniqueName, null);
            mNegCache.putInCache(pageUniqueName, nonExistentPageName);
        }
    }

    /**
     * Attempts to locate a page in the cache; if the cache entry is stale,
     * checks it against the real provider.
     * 
     * @param name the page to look for
     * @return the WikiPage object, or <code>null</code> if no such page can be found.
     * @throws ProviderException
     * @throws RepositoryModifiedException if the page used to exist, but now has been
     *             externally removed.
     * <p>
     * In addition, if the page used to exist, but has been externally
     * changed, we'll throw a RepositoryModifiedException as the message says.
     */
    private WikiPage getPageInfoFromCache(String name) throws ProviderException, RepositoryModifiedException
    {
        boolean wasUpdated = false;

        if (name == null)
        {
            return null;
        }

        String pageUniqueName = getPageUniqueName(name);

        try
        {
            // OSCache throws NeedsRefreshException when the entry is absent or older than
            // mExpiryPeriod seconds, and then holds an update lock on the key. Every path below
            // must either put a value into mCache or leave wasUpdated false so the finally block
            // cancels the update; otherwise other threads asking for this key block.
            WikiPage item = (WikiPage) mCache.getFromCache(pageUniqueName, mExpiryPeriod);
            wasUpdated = true;

            // A cached null means the page was recorded as missing. It is answered as null without
            // asking the provider until the entry goes stale.
            if (item != null)
            {
                return item;
            }

            return null;
        }
        catch (NeedsRefreshException e)
        {
            //
            //  Okay, we have an old entry in the cache, and we'll
            //  have to check the provider whether this page exists or not.
            //

            WikiPage cached = (WikiPage) e.getCacheContent();

            WikiPage refreshed = mProvider.getPageInfo(GalroToWikiContext.getProjectPath(), name, WikiPageProvider.LATEST_VERSION);

            //
            //  Refresh page info only if it has changed in the provider.
            //

            if (refreshed == null && cached != null)
            {
                //
                //  Page has been removed externally.  Update cache and
                //  throw a changed exception.
                //

                LOG.debug("Page " + name + " has been removed externally.");
                mCache.putInCache(pageUniqueName, null);
                mTextCache.putInCache(pageUniqueName, null);
                mHistoryCache.putInCache(pageUniqueName, null);
                mNegCache.putInCache(pageUniqueName, name);

                wasUpdated = true;
                // The caches are updated before throwing, so a caller that retries gets the new
                // state from the cache.
                throw new RepositoryModifiedException("Removed: " + pageUniqueName, name);
            }
            else if (cached == null)
            {
                if (refreshed != null)
                {
                    //
                    //  Page has been added externally
                    //
                    mCache.putInCache(pageUniqueName, refreshed);
                    mNegCache.putInCache(pageUniqueName, null);

                    wasUpdated = true;
                    throw new RepositoryModifiedException("Added: " + pageUniqueName, name);
                }
                else
                {
                    //
                    //  It's OK if both are nulls.
                    //
                    mNegCache.putInCache(pageUniqueName, name);
                }
            }
            else
            {
                //  Check if the cache has an up-to-date entry.

                if (refreshed != null && cached.getVersion() != refreshed.getVersion())
                {
                    LOG.debug("Page " + cached.getName() + " newest version deleted, reloading...");
                    //
                    //  Aha!  There's a new version in store; we'll have to
                    //  actually reload the page contents from provider.
                    //
                    mCache.putInCache(pageUniqueName, refreshed);
                    // A version change returns the new info without throwing, and drops the page's
                    // text and history so they are read again.
                    mNegCache.removeEntry(pageUniqueName);
                    mTextCache.removeEntry(pageUniqueName);
                    mHistoryCache.removeEntry(pageUniqueName);

                    wasUpdated = true;

                    return refreshed;
                }

                // A last-modified difference of up to 1000 ms counts as the same save. For
                // example, cached 5000 ms and refreshed 5800 ms keeps the cached entry, while 6200
                // ms reloads it.
                if (refreshed != null &&
                    (Math.abs(refreshed.getLastModified().getTime() - cached.getLastModified().getTime()) > 1000L))
                {
                    LOG.info("Page " + cached.getName() + " changed, reloading...");
                    //
                    //  Aha!  An external agent has changed the page
                    //  in the repository.
                    //
                    mCache.putInCache(pageUniqueName, refreshed);
                    mNegCache.removeEntry(pageUniqueName);
                    mTextCache.removeEntry(pageUniqueName);
                    mHistoryCache.removeEntry(pageUniqueName);

                    wasUpdated = true;

                    // Unlike a version change, a timestamp-only change is reported to the caller.
                    // The caches are refreshed first, so a repeated call sees the new entry.
                    throw new RepositoryModifiedException("Modified: " + pageUniqueName, name);
                }

                // Putting the unchanged entry back resets its age, so the provider is asked again
                // only after another mExpiryPeriod seconds.
                mCache.putInCache(pageUniqueName, cached);
                mNegCache.putInCache(pageUniqueName, null);

                wasUpdated = true;
            }

            //  This cached value was OK.
            return cached;
        }
        finally
        {
            // Two cases reach here with the lock still held. One is a provider failure. The other
            // is the branch where neither the cache nor the provider knows the page, because that
            // branch writes only mNegCache. In both cases the mCache update is cancelled.
            if (!wasUpdated)
            {
                // did not refresh cache -- Cancel the entry
                mCache.cancelUpdate(pageUniqueName);
            }
        }
    }

    /**
     * First looks up the page using <code>getPageInfoFromCache()</code>. Since that
     * method uses a cache, this is likely to be fast.
     * 
     * @param pageName the page name to look for
     * @param version the version to look for; use WikiPageProvider.LATEST_VERSION to
     *            get the latest version.
     * @return true, if the page exists in the collection, false, if it has not
     *         been saved yet
     */
    public boolean pageExists(String pageName, int version)
    {
        if (pageName == null)
        {
            return false;
        }

        String pageUniqueName = getPageUniqueName(pageName);

        try
        {
            // mNegCache holds the page name for pages known to be missing and null for existing
            // ones. A non-null value answers false without asking the provider.
            String isNonExistant = (String) mNegCache.getFromCache(pageUniqueName, mExpiryPeriod);
            if (isNonExistant != null)
            {
                return false;
            }
        }
        catch (NeedsRefreshException e)
        {
            // A stale or absent negative entry is not refreshed here. Its lock is released and the
            // page cache decides.
            mNegCache.cancelUpdate(pageUniqueName);
        }

        WikiPage p = null;
        try
        {
            p = getPageInfoFromCache(pageName);
        }
        catch (RepositoryModifiedException e)
        {
            try
            {
                // getPageInfoFromCache updates the caches before throwing
                // RepositoryModifiedException, so one retry reads the refreshed entry.
                p = getPageInfoFromCache(pageName); // retry the same
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        catch (ProviderException e)
        {
            LOG.info("Provider failed while trying to check if page exists: " + pageUniqueName);
            return false;
        }

        if (p != null)
        {
            int latestVersion = p.getVersion();

            // Only the latest version is answered from the cache; any other version is asked from
            // the provider.
            if (version == latestVersion || version == WikiPageProvider.LATEST_VERSION)
            {
                return true;
            }
            return mProvider.pageExists(GalroToWikiContext.getProjectPath(), pageName, version);
        }
        try
        {
            // With no cached info, getPageInfo may still find the version in the provider.
            return getPageInfo(pageName, version) != null;
        }
        catch (ProviderException e)
        {
            return false;
        }
    }

    /**
     * Checks the negative cache and the page cache first, then asks the
     * real provider unless all pages of the project are already cached.
     * 
     * @param pageName
     * @return true, if the page exists.
     */
    public boolean pageExists(String pageName)
    {
        if (pageName == null)
        {
            return false;
        }

        String pageUniqueName = getPageUniqueName(pageName);

        try
        {
            String isNonExistant = (String) mNegCache.getFromCache(pageUniqueName, mExpiryPeriod);
            if (isNonExistant != null)
            {
                return false;
            }
        }
        catch (NeedsRefreshException e)
        {
            mNegCache.cancelUpdate(pageUniqueName);
        }

        WikiPage p = null;
        try
        {
            p = getPageInfoFromCache(pageName);
        }
        catch (RepositoryModifiedException e)
        {
            try
            {
                p = getPageInfoFromCache(pageName); // retry the same
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        catch (ProviderException e)
        {
            LOG.info("Provider failed while trying to check if page exists: " + pageName);
            return false;
        }

        if (p != null)
            return true;

        // If all pages are already cached, a page missing from the cache does not exist.

        if (gotAll())
        {
            return false;
        }

        return mProvider.pageExists(GalroToWikiContext.getProjectPath(), pageName);
    }

    private boolean gotAll()
    {
        // While the context key is "FromBootstrap", every project is treated as fully loaded, so a
        // page missing from the cache counts as nonexistent.
        if ("FromBootstrap".equals(GalroToWikiContext.getFromURLKey()))
            return true;
        // mGotall is set per project by getAllPages and is never cleared in this class.
        Boolean gotAll = mGotall.get(GalroToWikiContext.getProjectPath());
        return gotAll != null && gotAll.booleanValue();
    }

    /**
     * Latest text comes from the text cache. A specific version is served from that cache only
     * when it equals the cached latest version; any other version is read from the provider and
     * not cached.
     */
    public String getPageText(String pageName, int version) throws ProviderException, RepositoryModifiedException
    {
        String result = null;

        if (pageName == null)
            return null;

        if (version == WikiPageProvider.LATEST_VERSION)
        {
            result = getTextFromCache(pageName);
        }
        else
        {
            WikiPage p = getPageInfoFromCache(pageName);

            if (p != null && p.getVersion() == version)
            {
                result = getTextFromCache(pageName);
            }
            else
            {
                //
                //  Kludge to retrieve all pages referenced by the current wikipage
                //
                result = mProvider.getPageText( GalroToWikiContext.getProjectPath(), pageName, version );
                // Reading an older version also prefetches the pages it references, if it is the
                // page being rendered.
                loadReferencedPages(pageName);
            }
        }
        return result;
    }

    /**
     * If a cached version is not found, use the childProvider, and then store
     * its result in the cache. Cache is also updated if the provider has a
     * newer version.
     * 
     * @param pageName
     * @return String pagetext
     * @throws ProviderException if backend fails
     */
    private String getTextFromCache( String pageName ) throws ProviderException, RepositoryModifiedException
    {
        String pageUniqueName = getPageUniqueName(pageName);
        WikiPage jspWikiPage;
        boolean wasUpdated = false;

        if (pageName == null)
        {
            return null;
        }

        String text;

        try
        {
            if ( pageName.equals("HomePage") )
            {
                jspWikiPage = getPageInfo("HomePage", WikiPageProvider.LATEST_VERSION);
                
                // For HomePage at version 0 the text is read from the provider on every call and
                // never cached. No text-cache lock is taken on that path, so wasUpdated is set to
                // skip cancelUpdate.
                if (jspWikiPage != null && jspWikiPage.getVersion() == 0)
                {
                    text = mProvider.getPageText( GalroToWikiContext.getProjectPath(), pageName, WikiPageProvider.LATEST_VERSION );
                }
                else
                {
                    // The text refresh period is mPageContentExpiryPeriod, 6*60*60*4 = 86400
                    // seconds. Text is therefore re-read at least once a day even without change
                    // events.
                    text = (String) mTextCache.getFromCache( pageUniqueName, mPageContentExpiryPeriod );
                }
                
                wasUpdated = true;
            }
            else
            {
                text = (String) mTextCache.getFromCache( pageUniqueName, mPageContentExpiryPeriod );
                wasUpdated = true;
            }

            // Page info is checked even on a text hit, so an external change can surface here as
            // RepositoryModifiedException.
            WikiPage page = getPageInfoFromCache(pageName);         
                
            // A cached null text counts as a miss. It is reloaded only if page info says the page
            // exists.
            if (text != null)
            {
                mCacheHits++;
                return text;
            }
            else if (page != null)
            {
                text = mProvider.getPageText(GalroToWikiContext.getProjectPath(), pageName, WikiPageProvider.LATEST_VERSION);
                //
                //  Kludge to retrieve all pages referenced by the given pageName
                //
                loadReferencedPages( pageName );
                mTextCache.putInCache( pageUniqueName, text );
                mCacheMisses++;
                return text;
            }
        }
        catch (NeedsRefreshException e)
        {
            // The text entry was absent or stale and is now locked. It must be put or cancelled,
            // and the finally block cancels it if the provider throws.
            if (pageExists(pageName))
            {
                text = mProvider.getPageText( GalroToWikiContext.getProjectPath(), pageName, WikiPageProvider.LATEST_VERSION );
                //  Kludge to retrieve all pages referenced by the given pageName
                loadReferencedPages( pageName );
                mTextCache.putInCache( pageUniqueName, text );
                wasUpdated = true;

                mCacheMisses++;
                return text;
            }
            // Storing null releases the lock and records that a missing page has no text.
            mTextCache.putInCache(pageUniqueName, null);
            wasUpdated = true;
        }
        finally
        {
            if (!wasUpdated)
            {
                mTextCache.cancelUpdate(pageUniqueName);
            }
        }

        // Reached when no text and no page info are cached, or after a null text was stored for a
        // missing page.
        return null;
    }

    /**
     * Saves a page text to the actual provider and drops the page from
     * the caches, then reloads its info into the cache.
     * 
     * @param page
     * @param text
     * @throws ProviderException if save fails
     */
    public void putPageText(WikiPage page, String text) throws ProviderException
    {
        synchronized (this)
        {
            String pageUniqueName = getPageUniqueName(page.getName());
            // The provider save comes first; if it throws, the caches are left as they were.
            mProvider.putPageText( GalroToWikiContext.getProjectPath(), page, text );
            page.setLastModified( new Date() );
            mCache.removeEntry(pageUniqueName);
            mTextCache.removeEntry(pageUniqueName);
            mHistoryCache.removeEntry(pageUniqueName);
            // The negative entry is cleared too, so a newly created page is not reported as
            // missing.
            mNegCache.removeEntry(pageUniqueName);

            try
            {
                // The key was just removed, so this lookup finds no cached entry but a page in the
                // provider. It takes the "Added" branch and throws RepositoryModifiedException
                // after caching the fresh info, so that exception is expected here.
                getPageInfoFromCache(page.getName());
            }
            catch (RepositoryModifiedException e)
            {
                // external modifications are ignored here
            }
        }
    }
    
    /**
     * Drops a page from the caches without saving anything to the actual
     * provider. This is useful whenever this WikiProvider should just be
     * informed about a change made elsewhere.
     * 
     * @param name
     * @throws ProviderException
     */
    public void notifyPutPageText(String name) throws ProviderException
    {
        synchronized (this)
        {
            String pageUniqueName = getPageUniqueName(name);
            // Only evicts; the next read reloads from the provider.
            mCache.removeEntry(pageUniqueName);
            mTextCache.removeEntry(pageUniqueName);
            mHistoryCache.removeEntry(pageUniqueName);
            mNegCache.removeEntry(pageUniqueName);
        }
    }

    /**
     * Iterates through all pages in the provider and adds them to the given
     * page collection. Then returns the collection.
     * 
     * @return the current provider's WikiPage objects in a Collection
     * @throws ProviderException if the provider fails
     */
    public Collection getAllPages() throws ProviderException
    {
        Collection all;
        // The first call per project loads all pages from the provider, seeds the page and
        // negative caches, and marks the project complete. Later calls answer from mAllCollector,
        // which follows page-info entries added or removed since.
        if (!gotAll())
        {
            all = mProvider.getAllPages(GalroToWikiContext.getProjectPath());
            synchronized (this)
            {
                for (Iterator i = all.iterator(); i.hasNext();)
                {
                    WikiPage p = (WikiPage) i.next();
                    String pageUniqueName = getPageUniqueName(p.getName());
                    mCache.putInCache(pageUniqueName, p);
                    mNegCache.putInCache(pageUniqueName, null);
                }
                // Once this is set, pageExists stops asking the provider about pages missing from
                // the cache.
                mGotall.put( GalroToWikiContext.getProjectPath(), true );
            }
        }
        else
        {
            // Returned as a new sorted set, not the provider's collection.
            all = mAllCollector.getAllItems(GalroToWikiContext.getProjectPath());
        }

        return all;
    }

    /**
     * Returns the pages changed since the given date, asked from the real
     * provider.
     */
    public Collection getAllChangedSince(Date date)
    {
        // Not cached; every call goes to the provider.
        return mProvider.getAllChangedSince(GalroToWikiContext.getProjectPath(), date);
    }

    /**
     * Enumerates all pages in the provider. Asks it from the underlying
     * provider.
     * 
     * @return the total number of pages in the database
     * @throws ProviderException if backend fails
     */
    public int getPageCount() throws ProviderException
    {
        return mProvider.getPageCount(GalroToWikiContext.getProjectPath());
    }

    /**
     * Simple forwarder. Queries the provider directly.
     * 
     * @see com.ecyrd.jspwiki.providers.WikiPageProvider#findPages(com.ecyrd.jspwiki.QueryItem[])
     */
    public Collection findPages(QueryItem[] query)
    {
        return mProvider.findPages(GalroToWikiContext.getProjectPath(), query);
    }

    /**
     * Refreshes the internal metadata in the WikiPage.
     * 
     * @param page WikiPage. The page that needs to have the metadata refreshed.
     */
    private void refreshMetadata(WikiPage page)
    {
        // Only pages without metadata are handled. Any failure while reading or parsing is logged
        // at debug level and the page is left unchanged.
        if (page != null && !page.hasMetadata())
        {
            RenderingManager mgr = mEngine.getRenderingManager();

            try
            {
                String data = mProvider.getPageText(GalroToWikiContext.getProjectPath(), page.getName(), page.getVersion());
                loadReferencedPages(page.getName());
                WikiContext ctx = new WikiContext(mEngine, page);
                MarkupParser parser = mgr.getParser(ctx, data);
                parser.parse();
            }
            catch (Exception ex)
            {
                LOG.debug("Failed to retrieve variables for wikipage " + page);
            }
        }
    }

    /**
     * Returns information of a page, looking through the cache first to see if
     * the page exists there, then asking the provider if that fails.
     * 
     * @param pageName the name of a page to check
     * @param version the desired version
     * @return the WikiPage or null, if there is no page.
     * @throws ProviderException if the real provider fails.
     * @throws RepositoryModifiedException if externals tampered with the page.
     */
    public WikiPage getPageInfo(String pageName, int version) throws ProviderException, RepositoryModifiedException
    {
        String pageUniqueName = getPageUniqueName(pageName);
        WikiPage page = null;

        WikiPage cached = getPageInfoFromCache(pageName);    
        // Integer.MIN_VALUE marks "nothing cached", so any explicit version request then goes to
        // the provider.
        int latestcached = (cached != null) ? cached.getVersion() : Integer.MIN_VALUE;

        // Only the latest version is cached; other versions are always read from the provider.
        if ((version != WikiPageProvider.LATEST_VERSION) && (version != latestcached))
        {
            //
            //  We do not cache old versions.
            //

            page = mProvider.getPageInfo(GalroToWikiContext.getProjectPath(), pageName, version);
        }
        else if (cached != null)
        {
            page = cached;
        }
        else
        {
            WikiPage data = mProvider.getPageInfo(GalroToWikiContext.getProjectPath(), pageName, version);

            // A missing page is not recorded in the negative cache here.
            if (data != null)
            {
                mCache.putInCache(pageUniqueName, data);
                mNegCache.putInCache(pageUniqueName, null);
            }

            page = data;
        }

        return page;
    }

    /**
     * Returns the version history of a page, using the history cache.
     * 
     * @param pageName
     * @return A List of page revisions.
     * @throws ProviderException if the provider fails
     */
    public List getVersionHistory(String pageName) throws ProviderException
    {
        String pageUniqueName = getPageUniqueName(pageName);
        List history = null;

        boolean wasUpdated = false;

        if (pageName == null)
        {
            return null;
        }

        try
        {
            // On a hit the cached list is returned as is, including the null stored after a delete
            // or move.
            history = (List) mHistoryCache.getFromCache(pageUniqueName, mExpiryPeriod);
            LOG.debug("History cache hit for page " + pageUniqueName);
            mHistoryCacheHits++;
            wasUpdated = true;
        }
        catch (NeedsRefreshException e)
        {
            // If the provider throws, wasUpdated stays false and the finally block releases the
            // history lock.
            history = mProvider.getVersionHistory(GalroToWikiContext.getProjectPath(), pageName);
            mHistoryCache.putInCache(pageUniqueName, history);
            LOG.debug("History cache miss for page " + pageUniqueName);
            mHistoryCacheMisses++;
            wasUpdated = true;
        }
        finally
        {
            if (!wasUpdated)
            {
                mHistoryCache.cancelUpdate(pageUniqueName);
            }
        }

        return history;
    }

    /**
     * The hit and miss counts cover page text only; history has its own pair.
     */
    public synchronized String getProviderInfo()
    {
        return "Real provider: " + mProvider.getClass().getName() + ". Cache misses: " + mCacheMisses +
               ". Cache hits: " + mCacheHits + ". History cache hits: " + mHistoryCacheHits + ". History cache misses: " + mHistoryCacheMisses +
               ". Cache consistency checks: " + mExpiryPeriod + "s";
    }

    public void deleteVersion(String pageName, int version) throws ProviderException
    {
        synchronized (this)
        {
            String pageUniqueName = getPageUniqueName(pageName);
            // This can throw RepositoryModifiedException before anything is deleted.
            WikiPage cached = getPageInfoFromCache(pageName);
            int latestcached = (cached != null) ? cached.getVersion() : Integer.MIN_VALUE;

            // Caches are dropped only when the latest version goes, since older versions are never
            // cached. The negative entry is kept because the page still exists.
            if ((version == WikiPageProvider.LATEST_VERSION) || (version == latestcached))
            {
                mCache.removeEntry(pageUniqueName);
                mTextCache.removeEntry(pageUniqueName);
                mHistoryCache.removeEntry(pageUniqueName);
            }
            mProvider.deleteVersion(GalroToWikiContext.getProjectPath(), pageName, version);
        }
    }

    private String getPageUniqueName(String pageName)
    {
        ProjectPath projectPath = GalroToWikiContext.getProjectPath();
        String projectPathString = projectPath.getPathString();
        // Cache keys are the project path string, "~" and the page name; for example, path
        // "projects.p1" and page "Main" give "projects.p1~Main". CacheItemCollector splits keys at
        // the first "~", so the path string must not contain one. A thread with no project path in
        // GalroToWikiContext throws a NullPointerException here.
        return projectPathString + PROJECT_PATH_SEPARATOR + pageName;
    }

    /**
     * Deletes a page entirely, including all of its versions.
     */
    public void deletePage(String pageName) throws ProviderException
    {
        synchronized (this)
        {
            String pageUniqueName = getPageUniqueName(pageName);
            WikiPage item = null;

            try
            {
                // Without a refresh period the entry does not expire by age, so
                // NeedsRefreshException here means no entry exists. That miss holds the update
                // lock until the putInCache below.
                item = (WikiPage) mCache.getFromCache(pageUniqueName);
            }
            catch (NeedsRefreshException e)
            {
                //
                // If we don't find the page in our cache, we can safely assume that the
                // page doesn't exists, at least not at the moment.  It doesn't really matter, because
                // even if it did exist now, we don't have it in cache yet. 
                //
                LOG.warn(pageName + " not in cache. Creating one for removal from reference manager.");
                // A new WikiPage with just the name is passed to the reference manager.
                item = new WikiPage(mEngine, pageName);
            }

            //
            //   We need to be extra sure we delete any such entry even if it never is
            //   in the cache in the first place.
            //

            mCache.putInCache(pageUniqueName, null);
            // All four caches mark the page missing before the provider deletion. If that deletion
            // throws, the caches still report the page as missing until the entries go stale.
            mTextCache.putInCache(pageUniqueName, null);
            mHistoryCache.putInCache(pageUniqueName, null);
            mNegCache.putInCache(pageUniqueName, pageName);

            mProvider.deletePage(GalroToWikiContext.getProjectPath(), pageName);
            // The reference manager is told only after the provider deletion returns.
            mEngine.getReferenceManager().pageRemoved(item);
        }
    }

    /**
     * Marks a page as non-existent in the caches without deleting it from
     * the actual provider.
     */
    public void notifyDeletePage(String pageName) throws ProviderException
    {
        synchronized (this)
        {
            String pageUniqueName = getPageUniqueName(pageName);
            // This marks the page missing rather than evicting it, so reads answer "missing" from
            // the cache.
            mCache.putInCache(pageUniqueName, null);
            mTextCache.putInCache(pageUniqueName, null);
            mHistoryCache.putInCache(pageUniqueName, null);
            mNegCache.putInCache(pageUniqueName, pageName);
        }
    }


    /**
     * Moves a Wiki page to a new name.
     * 
     * @param from The old name of the page.
     * @param to The new name of the page; this page should not exist.
     */
    public void movePage( String from, String to ) throws ProviderException
    {
        // The provider move runs before the lock is taken; if it throws, the caches are untouched.
        mProvider.movePage( GalroToWikiContext.getProjectPath(), from, to );

        synchronized (this)
        {
            String fromPageUniqueName = getPageUniqueName(from);
            String toPageUniqueName = getPageUniqueName(to);

            // Nuke cases of _from_page and _to_page
            LOG.debug("Removing from page " + fromPageUniqueName + " from cache");
            mCache.putInCache(fromPageUniqueName, null);
            mTextCache.putInCache(fromPageUniqueName, null);
            mHistoryCache.putInCache(fromPageUniqueName, null);
            mNegCache.putInCache(fromPageUniqueName, from);

            LOG.debug("Removing to page " + toPageUniqueName + " from cache");
            mCache.removeEntry(toPageUniqueName);
            mTextCache.removeEntry(toPageUniqueName);
            mHistoryCache.removeEntry(toPageUniqueName);
            mNegCache.removeEntry(toPageUniqueName);
        }
    }

    /**
     * Collects all WikiPages present in the various caches
     * 
     */
    private static class CacheItemCollector implements CacheEntryEventListener
    {

        /**
         * Collection of WikiPages in the various caches sorted by the project
         * path
         */
        private Map<String,Map<String,WikiPage>> mAllItems = new Hashtable<String,Map<String,WikiPage>>();

        /**
         * Returns a new sorted copy, so callers can iterate it while the cache keeps changing. A
         * project with no collected pages gives an empty set.
         */
        public Set getAllItems( ProjectPath projectPath ) {
            String projectPathStr = projectPath.getPathString();
            Set<WikiPage> ret = new TreeSet<WikiPage>();
            Map<String,WikiPage> allItems = mAllItems.get(projectPathStr);
            if (allItems != null) {
                synchronized (allItems) {
                    ret.addAll(allItems.values());
                }
            }
            return ret;
        }

        /**
         * Additions and updates are handled alike, keyed by page name.
         */
        public void cacheEntryAdded(CacheEntryEvent entryEvent)
        {
            cacheEntryUpdated(entryEvent);
        }

        /**
         * Flushes leave the collected pages unchanged; only per-entry events change the
         * collection.
         */
        public void cachePatternFlushed(CachePatternEvent ev)
        {
            //
            //  Do nothing.
            //
        }

        public void cacheGroupFlushed(CacheGroupEvent ev)
        {
            //
            //  Do nothing.
            //
        }

        public void cacheFlushed(CachewideEvent ev)
        {
            //
            //  Do nothing
            //
        }

        /**
         * Flushing one entry is treated like removing it.
         */
        public void cacheEntryFlushed(CacheEntryEvent entryEvent)
        {
            cacheEntryRemoved(entryEvent);
        }

        public void cacheEntryRemoved(CacheEntryEvent entryEvent)
        {
            // Removal events without an entry are ignored.
            if (entryEvent.getEntry() != null)
            {
                WikiPage item = (WikiPage) entryEvent.getEntry().getContent();

                String projectPath = null;
                
                if ( item != null )
                {
                    projectPath = (String) item.getAttribute( "PROJECT_PATH" );
                } 
                else
                {
                    String key = entryEvent.getKey();
                    // With no page in the entry, the project is the part of the key before the
                    // first "~".
                    projectPath = key.substring( 0, key.indexOf( "~" ) );
                }
                
                Map<String, WikiPage> allItems = mAllItems.get( projectPath);

                if ( allItems == null )
                {
                    allItems = Collections.synchronizedMap(new HashMap<String, WikiPage>());
                    mAllItems.put( projectPath, allItems );
                }
                
                // Only a page carried by the removed entry is dropped from the project's map.
                if ( item != null )
                {
                    allItems.remove( item.getName() );
                }

            }
        }

        public void cacheEntryUpdated(CacheEntryEvent entryEvent)
        {
            WikiPage item = (WikiPage) entryEvent.getEntry().getContent();
            String projectPath = null;
            
            if ( item != null )
            {
                // Pages are grouped by their "PROJECT_PATH" attribute. It must equal the path
                // string getAllItems looks up, or the page lands under a different project.
                projectPath = (String) item.getAttribute( "PROJECT_PATH" );
            } else
            {
                String key = entryEvent.getKey();
                projectPath = key.substring( 0, key.indexOf( "~" ) );
            }
            
            Map<String, WikiPage> allItems = mAllItems.get( projectPath );
            
            if ( allItems == null )
            {
                allItems = Collections.synchronizedMap(new HashMap<String, WikiPage>());
                mAllItems.put( projectPath, allItems );
            }
            
            if ( item != null )
            {
                allItems.put( item.getName(), item );
            } else
            {
                // entries are keyed by page name, the cache key carries the project path prefix
                String key = entryEvent.getKey();
                // A null entry means the page is missing. Its name is the key after the first "~";
                // for example, "projects.p1~Main" removes "Main".
                allItems.remove( key.substring( key.indexOf( "~" ) + 1 ) );
            }
        }
    }

    /**
     * Invalidate provider cache upon wiki page creation, update and deletion.
     */
    public static class WikiPageCreateOrDeleteListener implements EventListener
    {
        public void notifyEvent(Event event) throws SfApplicationException
        {
            if (event instanceof ItemEvent)
            {
                ItemEvent itemEvent = (ItemEvent) event;

                String operation = itemEvent.getEventOperation();
                WikiPageDO wikiPage = null;
                String name = null;

                if (itemEvent.getUpdateDO() instanceof WikiPageDO)
                {
                    wikiPage = (WikiPageDO) itemEvent.getUpdateDO();
                    name = wikiPage.getName();
                }
                
                // Events arriving before any initialize, or for objects other than wiki pages, are
                // ignored.
                if ( smCachingProvider != null && wikiPage != null ) 
                {
                    ProjectPath projectPath = GalroToWikiContext.getProjectPath();
                    // getPageUniqueName reads the project path from GalroToWikiContext, so when
                    // the thread has none it is taken from the page's own path. It stays set on
                    // the context afterwards.
                    if ( projectPath == null )
                    {
                        projectPath = wikiPage.getPath().getProjectPath();
                        GalroToWikiContext.setProjectPath( projectPath );
                    }
                    
                    // Create and update only evict the page; delete marks it missing.
                    if ("update".equals( operation ) || "create".equals( operation )) {
                        try {
                            smCachingProvider.notifyPutPageText( name );
                        }
                        catch (ProviderException e) {
                            // not much we can do about this one, actually
                        }
                    } else if ("delete".equals( operation )) {
                        try {
                            smCachingProvider.notifyDeletePage( name );
                        }
                        catch (ProviderException e) {
                            // not much we can do about this one, actually
                        }
                    }
                }
            }
        }
    }

    /**
     * Pass through WikiPage create, update or delete event.
     */
    public static class WikiEventFilter implements EventFilter
    {

        public boolean filterPass(Event event) throws EventFilterException
        {
            if (event instanceof ItemEvent)
            {
                ItemEvent itemEvent = (ItemEvent) event;

                String operation = itemEvent.getEventOperation();
                boolean ret = false;

                ret = "update".equals( operation ) || 
                      "delete".equals( operation )  || 
                      "create".equals( operation );

                // Accepts the same three operations the listener handles, and only for wiki page
                // objects.
                return ret && itemEvent.getUpdateDO() instanceof WikiPageDO;
            }

            return false;
        }
    }

    private static CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }

}

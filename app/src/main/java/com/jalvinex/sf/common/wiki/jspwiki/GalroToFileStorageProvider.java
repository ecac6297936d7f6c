package com.jalvinex.sf.common.wiki.jspwiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.wiki.service.WikiService;
import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageListFilter;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 *  Provides JSPWiki access to the wiki pages stored in CTF.
 */
public class GalroToFileStorageProvider
{	
    private static final Logger smLogger = Logger.getLogger(GalroToFileStorageProvider.class);
    private WikiService mWiki;

    /**
     *  Creates a new GalroToFileStorageProvider object.
     */
    public GalroToFileStorageProvider ()
    {
    	// The wiki service is looked up once, when the provider is constructed.
    	mWiki = ServiceUtil.getWikiService();
    }
    
	/**
	 * Does nothing.
	 * @param projectPath
	 * @param page
	 * @throws ProviderException 
	 */
	public void deletePage(ProjectPath projectPath, String page) throws ProviderException
	{		
	}
	
	/**
	 * Currently, this throws ProviderException since delete of a version of the page is not
	 * implemented.
	 * @param projectPath
	 * @param page
	 * @param version
	 * @throws ProviderException 
	 */
	public void deleteVersion(ProjectPath projectPath, String page, int version) throws ProviderException
	{
		throw new ProviderException("Deleting a Wiki page's version is not implemented.");
	}

	/**
	 * Page search is not supported here; this always returns an empty list.
	 * @param projectPath
	 * @param query
	 * @return
	 */
	public Collection findPages(ProjectPath projectPath, QueryItem[] query)
	{
		return new ArrayList();		
	}
	
	/**
	 * Returns a list of all pages that have been changed / added after a certain date.
     * It returns all wiki pages for an existing project passed in projectPath.
	 * @param projectPath	ProjectPath
	 * @param date	Date
	 * @return Collection of WikiPage
	 */
	public Collection getAllChangedSince(ProjectPath projectPath, Date date)
	{
		try {
			// The date is ignored and every page is returned. Provider errors are logged and
			// turned into an empty list, so callers never see an exception.
			return getAllPages(projectPath);
		} catch (ProviderException e) {
			smLogger.error(e.getMessage(), e);
			return new ArrayList();
		}
	}
	
	/**
	 * Returns a list of all pages (in CTF) for a Project
	 * @param projectPath
	 * @return Collection
	 * @throws ProviderException
	 */
	public Collection getAllPages(ProjectPath projectPath) throws ProviderException
	{
		// A HashSet drops pages that are equal as WikiPage objects, and the order of the service
		// result is not kept.
		Set returnPages = new HashSet();
		// The "$ProjectHome" page is left out of the page list.
		StringFilter wikiPageFilter = StringFilter.newNotEqualsFilter(WikiPageListFilter.NAME,"$ProjectHome");
        
        try
        {
			Collection selectedColumns = getDefaultColumns();
			WikiPageList<WikiPageRow> wikiList = mWiki.listWikiPages(projectPath, 
                                                        selectedColumns, wikiPageFilter, 
                                                        true, true, true, 
                                                        new UserSessionKey[] {GalroToWikiContext.getSessionKey()});
            
			//Only the current versions of the pages are listed.
			for (WikiPageRow pageRow : wikiList )
			{				
				// mWikiEngine is null until initialize() has run.
				returnPages.add(GalroToWikiHelper.translateCTFWikiRowToJSPWiki(mWikiEngine, pageRow, pageRow.getName()));
			}	                                                      			
		}
        catch (RBACPermissionDeniedException e)
        {
            throw new ProviderException(e.getErrorMessage());
		} catch (SearchQuerySyntaxException e) {
			throw new ProviderException(e.getErrorMessage());
		}
    	catch (PermissionDeniedException pe)
        {
            throw new ProviderException(pe.getErrorMessage());
        }		
		
		return returnPages;
	}

    /**
     * Prepares a collection of the default columns used in various 
     * listWikiPage calls below.
     * @return  The collection of default columns.
     */
    private static Collection getDefaultColumns()
    {
        // A HashSet is used, so the repeated names "lastModifiedBy" and "dateLastModified"
        // collapse, leaving 9 distinct columns.
        Collection selectedColumns = new HashSet();
        selectedColumns.add("lastModifiedBy");
        selectedColumns.add("lastModifiedByFullName");
        selectedColumns.add("dateLastModified");
        selectedColumns.add("monitoringUserId");
        selectedColumns.add("dateCreated");
        selectedColumns.add("dateLastModified");
        selectedColumns.add("fileSize");
        selectedColumns.add("lastModifiedBy");
        selectedColumns.add("createdBy");
        selectedColumns.add("versionCreatedBy");
        selectedColumns.add("versionCreatedByFullname");
        return selectedColumns;
    }
	
	/**
     * Returns a count of all pages in this project.
     * @param projectPath    ProjectPath
     * @return the count of all pages
     * @throws ProviderException
     */
	public int getPageCount(ProjectPath projectPath) throws ProviderException 
	{
        try
        {
			Collection selectedColumns = getDefaultColumns();
			
            // The "$ProjectHome" page is left out of the count, as it is left out of the page
            // list.
            WikiPageList<WikiPageRow> wikiList = mWiki.listWikiPages(projectPath, 
                                                        selectedColumns, StringFilter.newNotEqualsFilter(WikiPageListFilter.NAME,"$ProjectHome")
                							, true, true, true, 
                                                        new UserSessionKey[] {GalroToWikiContext.getSessionKey()});
            return wikiList.getRowCount();
		}
        catch (RBACPermissionDeniedException e)
        {
            throw new ProviderException(e.getErrorMessage());
		} catch (SearchQuerySyntaxException e) {
			throw new ProviderException(e.getErrorMessage());
		}
    	catch (PermissionDeniedException pe)
        {
            throw new ProviderException(pe.getErrorMessage());
        }		
			
	}	

	/**
	 * Returns the page information that matches the page name and version.
	 * If the version is -1 then return information for the latest version.
	 * @param projectPath   ProjectPath for which the page belongs to
	 * @param page          Name of the WikiPage
	 * @param version       Version of the WikiPage ( -1 means latest version)
	 * @return	WikiPage object from JSPWiki, or null if not found
	 * @throws ProviderException
	 */
	public WikiPage getPageInfo(ProjectPath projectPath, String page, int version) throws ProviderException
	{
	    try
	    {
	        
	        // A PermissionDeniedException from this call arrives wrapped in an unchecked
	        // SfSystemException, so it is not caught here.
	        WikiPageRow wikiRow = getWikiPageRow(projectPath , page, version);
	        // This is null both when no row matches and when several rows match.
	        if (wikiRow == null)
	            return null;
	        
	        WikiPage jspWikiPage = GalroToWikiHelper.translateCTFWikiRowToJSPWiki(mWikiEngine, wikiRow, page);
			return jspWikiPage;
	    }
		catch (RBACPermissionDeniedException e)
		{
			throw new ProviderException(e.getMessage());
		}
		catch (SearchQuerySyntaxException e)
		{
			throw new ProviderException(e.getMessage());
		}
	}

    /**
     * Returns the Wiki Page as pageName.  Version is given as an argument to be specific.
     * If version is passed in as -1 then the latest version is retrieved.
     * @param projectPath    ProjectPath for which the page belongs to
     * @param pageName        Name of the WikiPage
     * @param versionNo        Version of the WikiPage ( -1 means latest version)
     * @return WikiPageRow from CTF, or null unless exactly one row matches
     *
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    private WikiPageRow getWikiPageRow(ProjectPath projectPath, String pageName, int versionNo)
                        throws RBACPermissionDeniedException, SearchQuerySyntaxException
    {
        WikiPageList<WikiPageRow> wikiList = getWikiPageRow(projectPath, new String[]{pageName}, versionNo);
        // Only an exact single match counts. Zero or several rows give null.
        if (wikiList.getRowCount() == 1) {
            return wikiList.get(0);
        } else {
            return null;
        }
    }
	
    /**
	 * This will return list of pages (normally only 1) that matches the pageName and versionNo.
	 * @param projectPath   ProjectPath for which the page belongs to
	 * @param pageNames     Name of the WikiPage
	 * @param versionNo     Version of the WikiPage ( -1 means latest version)
	 * @return WikiPageList<WikiPageRow>
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 */
	public WikiPageList<WikiPageRow> getWikiPageRow(ProjectPath projectPath, String[] pageNames, int versionNo) 
		throws RBACPermissionDeniedException, SearchQuerySyntaxException 
	{
        StringFilter wikiPageNameFilter = StringFilter.newInFilter(WikiPageListFilter.NAME, pageNames);
        // Only -1 means latest. Any other number, including 0 or other negatives, lists all
        // versions and filters them below.
        boolean currentVersionOnly = true;
        if (versionNo != -1)
            currentVersionOnly = false;
                
        
		Collection selectedColumns = getDefaultColumns();
                                                
        WikiPageList<WikiPageRow> wikiList = null;
		
		try {
			wikiList = mWiki.listWikiPages(projectPath, selectedColumns, wikiPageNameFilter, false, 
					currentVersionOnly, true, new UserSessionKey[] {GalroToWikiContext.getSessionKey()});
		} catch (PermissionDeniedException pe) {
			// The exception is wrapped unchecked because this method does not declare
			// PermissionDeniedException.
			throw new SfSystemException(pe);
		}
		
		if (currentVersionOnly)
			return wikiList;
		
		//If a specific versionNo is given, then return only that WikiPageRow
		WikiPageList<WikiPageRow> returnList = new WikiPageList<WikiPageRow>();									
		for (WikiPageRow wikiRow : wikiList)
		{
			// Versions are filtered in memory. If no row has versionNo, an empty list is returned.
			if (wikiRow.getVersionNumber() == versionNo)
			{
				returnList.add(wikiRow);
			}
		}
		
		return returnList;		
	}

	/**
     * Returns the Wiki Page text associated with the pageName.  Version is given to be specific.
     * If the page has no stored text and it is the HomePage requested from the wiki view page,
     * the default wiki page text is returned.
     * @param projectPath   Project for which the page belongs to
     * @param page          Name of the WikiPage
     * @param version       Version of the WikiPage ( -1 means latest version)
     * @return WikiPage string of the wiki
     * @throws ProviderException
     */
	public String getPageText(ProjectPath projectPath, String page, int version) throws ProviderException
	{
		WikiPage jspWikiPage = getPageInfo(projectPath, page, version);
		if (jspWikiPage != null)
		{
			// The requested version is stamped on the page, and it may be -1.
			jspWikiPage.setVersion(version); 
		}
		
        WikiPageDO wikiPage = GalroToWikiHelper.getCTFWikiPage(jspWikiPage);
		if (wikiPage != null)
		{
			String pageSource = WikiHelper.getWikiPageSource(GalroToWikiContext.getSessionKey(), wikiPage);
			// The default text is used only for "HomePage" on a wiki view URI. Any other page
			// without stored text returns null.
			if (pageSource == null) {
				boolean isHomePage = "HomePage".equals(wikiPage.getName());
				String uri = GalroToWikiContext.getRequestURI();
				if(isHomePage && GalroToWikiHelper.isWikiViewPage(uri)) {
				    // The camelCaseLinks setting comes from the properties given to initialize()
				    // and defaults to false.
				    pageSource = WikiHelper.getDefaultWikiPageText(
							GalroToWikiContext.getLocale(), TextUtil
							.getBooleanProperty(
									mProperties,
									"jspwiki.translatorReader.camelCaseLinks",
									false));
				}
			}
			return pageSource;
		}
		else
			return null;		
	}

	/**
	 * Returns a list of all pages (in CTF) that matches the pageName 
	 * specified.  In CTF, this just means all the versions of this 
	 * Wiki page.
	 *
	 * @param projectPath   Project for which the page belongs to.
	 * @param pageName        Name of the page to fetch versions of.
	 * @return The List of WikiPage objects.
	 * @throws ProviderException
	 */
	public List getVersionHistory(ProjectPath projectPath, String pageName) throws ProviderException
	{
		StringFilter wikiPageNameFilter = StringFilter.newEqualsFilter(WikiPageListFilter.NAME, pageName);
		UserSessionKey sessionKey = GalroToWikiContext.getSessionKey();		
        WikiPageList<WikiPageRow> versionList;
		try {
			Collection selectedColumns = getDefaultColumns();
			versionList = mWiki.listWikiPages(projectPath, 
                                            selectedColumns, wikiPageNameFilter, 
                                            false, false, true, new UserSessionKey[] {sessionKey});
		} catch (RBACPermissionDeniedException e) {
			throw new ProviderException(e.getMessage());
		} catch (SearchQuerySyntaxException e) {
			throw new ProviderException(e.getMessage());
		} catch (PermissionDeniedException pe) {
			throw new ProviderException(pe.getMessage());
		}
		//Convert versionList to List<WikiPage>.
		ArrayList<WikiPage> list = new ArrayList<WikiPage>();
		// Rows are handled in the order the service returns them.
		Iterator iterator = versionList.iterator();
		while (iterator.hasNext()) {
			WikiPageRow row = (WikiPageRow)iterator.next();
            
            // Version 0 is dropped and ends the history.
            if ( row.getVersionNumber() == 0 )
            {
                // This removes the row from the service's list itself. The break also skips every
                // row after version 0.
                iterator.remove();
                break;
            }
			WikiPage jspWikiPage = GalroToWikiHelper.translateCTFWikiRowToJSPWiki(mWikiEngine, row, pageName);
			list.add(jspWikiPage);
		}
		return list;
	}

	/**
     * Renaming a page is not implemented by CTF for now.
	 * @param projectPath   Project for which the page belongs to
	 * @param oldName       Old name of the Page
	 * @param newName       New name of the Page
	 * @throws ProviderException
	 */
	public void movePage(ProjectPath projectPath, String oldName, String newName) throws ProviderException
	{
		throw new ProviderException("Moving (or renaming) a Wiki page is not implemented yet.");
	}

	/**
     * Determines if a page exists in CTF or not.
	 * @param projectPath   Project for which the page belongs to
	 * @param pageName      Name of the page to check.
	 * @return boolean value, which is true if the page exists, or false if it does not.
	 */
	public boolean pageExists(ProjectPath projectPath, String pageName)
	{
		WikiPage wikiPage = null;
		try
		{
			// Not found and any ProviderException both yield false.
			wikiPage = getPageInfo(projectPath, pageName, -1);
		}
		catch (ProviderException e)
		{
			return false;
		}
		
		if(wikiPage != null)
			return true;
		else
			return false;
	}

	 /**
     * Determines if a page exists in CTF or not.
     * @param projectPath   Project for which the page belongs to
     * @param pageName      Name of the page to check.
     * @param version       Version of the WikiPage ( -1 means latest version)
     * @return boolean value, which is true if the page exists, or false if it does not.
     */
	public boolean pageExists(ProjectPath projectPath, String pageName, int version)
	{
		WikiPage wikiPage = null;
		try {
			wikiPage = getPageInfo(projectPath, pageName, version);
		}
		catch (ProviderException e) {
			return false;
		}
		
		if(wikiPage != null)
			return true;
		else
			return false;
	}	
	
	/**
     * Does nothing.
	 * @param projectPath    ProjectPath for which the page belongs to
	 * @param wikiPage       WikiPage object passed in from JSPWiki
	 * @param pageText       The page's text as a String
     * @throws ProviderException
	 */
	public void putPageText(ProjectPath projectPath, WikiPage wikiPage, String pageText) throws ProviderException {
	}
	
	/**
	 * Returns the provider description.
	 * @return
	 */
	public String getProviderInfo() 
	{
		return "GalroTo JSPWiki page provider";
	}

	/**
	 * Stores the wiki engine and its properties.
	 */
	public void initialize( WikiEngine engine, Properties properties ) 
		throws NoRequiredPropertyException, IOException 
	{
		this.mWikiEngine = engine;
		this.mProperties = properties;
	}
    
	private WikiEngine mWikiEngine = null;
	private Properties mProperties = null;
}

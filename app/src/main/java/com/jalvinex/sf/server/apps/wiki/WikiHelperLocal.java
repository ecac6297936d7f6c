package com.jalvinex.sf.server.apps.wiki;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.wiki.WikiException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.VersionedObject;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageVersionKey;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local helper EJB for the wiki application
 */
@Local public interface WikiHelperLocal {
    /**
     * Portable global JNDI name of the helper bean's local view. WikiApplicationManager and
     * WikiPageAssociationListener both look up this exact string. Renaming the application,
     * module, bean or interface means changing it here, or every lookup throws NamingException,
     * which callers turn into SfSystemException. Methods that do not declare checked exceptions
     * report failures only through unchecked exceptions.
     */
    String GLOBAL_JNDI_NAME = "java:global/teamforge/wiki/WikiHelperBean!com.jalvinex.sf.server.apps.wiki.WikiHelperLocal";
     

    /**
     * create wiki page
     */
    WikiPageDO createWikiPage(ProjectKey projectKey, String name, String title, String content, GuidKey itemTypeGuidKey,
            long permissionId, StoredFileDO[] attachments) throws NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * create wiki page
     */
    WikiPageDO createWikiPage(ProjectKey projectKey, String name, String title, String content, GuidKey itemTypeGuidKey,
            long permissionId, StoredFileKey[] attachments) throws NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * create wiki page
     */
    WikiPageDO createWikiPage(ProjectKey projectKey, String name, String title, String content, GuidKey itemTypeGuidKey,
            long permissionId, StoredFileKey[] attachments, boolean isPageIsTransient) throws NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * get wiki page data
     */
	WikiPageDO getWikiPageData(WikiPageKey wikiPageKey) throws NoSuchObjectException;
	
	/**
	 * get wiki page data
	 */
	WikiPageDO getWikiPageData(WikiPageKey wikiPageKey, int requestedVersionNumber) throws NoSuchObjectException, NoSuchVersionedObjectException;

	/**
	 * get wiki page data
	 */
	WikiPageDO getWikiPageData(WikiPageVersionKey wikiPageVersionKey) throws NoSuchObjectException;

    /**
     * get object key for a versioned object
     */
    ObjectKey getVersionedObjectKey(VersionedObject versionedObject) throws NoSuchVersionedObjectException;

    /**
     * get versioned object for an object key
     */
    VersionedObject getVersionedObject(ObjectKey objectKey) throws NoSuchObjectException;

    /**
     * set wiki page data
     */
	void setWikiPageData(WikiPageDO wikiPage, StoredFileDO[] attachments)  throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException;

    /**
     * set wiki page data
     */
	void setWikiPageData(WikiPageDO wikiPage, StoredFileKey[] attachments) throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException;
	
	/**
	 * add attachment to wiki page
	 */
	void addAttachment(WikiPageKey wikiPageKey, StoredFileDO attachment)  throws NoSuchObjectException;
	
	/**
	 * add attachments to wiki page
	 */
	void addAttachment(WikiPageKey wikiPageKey, StoredFileDO[] attachments)  throws NoSuchObjectException;

	/*
	 * throws exception if this wiki page version is not "current" ( meaning, do not permit comments to be added to out of date versions )
	 */
	void validateWikiPageVersion(WikiPageVersionKey wpvk) throws NoSuchObjectException;	
	
	/**
	 * Prepares the wiki application folder for deletion
	 */
	void prepareForDeleteWikiApp(FolderKey folderKey, boolean projectDeleteContext);

	/**
	 * Prepares a wiki page for deletion
	 */
	void prepareForDeleteWikiPage(IItem pageItem, boolean projectDeleteContext);

    /**
     * Initializes the wiki application, optionally creating the home page
     */
    void initialize(ProjectKey project, FolderKey folderKey, boolean createHomePage);

	/**
	 * Creates wiki links between wiki pages 
	 */
	void createWikiReference(WikiPageKey pageKey, String referencedPageName);
	
    /**
     * deletes wiki links between wiki pages
     */
	void deleteWikiReference(WikiPageKey pageKey, String referencedPageName);	

    /**
     * Gets referenced page names by wiki page key
     */
	Collection getReferencedPageNames(WikiPageKey pageKey);

    /**
     * Gets referenced existing page names by wiki page key
     */
    Collection getReferencedExistingPageNames(WikiPageKey pageKey);

    /**
	 * Gets referenced attachments by wiki page key
	 */
	Collection getReferencedPageAttachments(WikiPageKey pageKey);

	/**
	 * Gets all attachments belonging to a page
	 */
	Collection getAllPageAttachments(ProjectKey projectId, String workItemId);	
	
	/**
	 * Gets a list of the pages that reference this page via a wiki link.
	 */    
	WikiPageList getPageBackLinks(WikiPageKey pageKey);

    /**
     * Get cached wikiPageNames set by project key 
     */
    Set getCachedWikiPageNames(ProjectKey project);

    /**
     * Handles wiki page references when page is being saved
     */
	void processWikiPageReferences(WikiPageDO wikiPageDO) throws WikiException;
    
	/**
	 * Used by project templates
	 * Copies wiki pages
	 */
	public void copyApplicationItems(ProjectKey sourceProjectId, ProjectKey destProjectId) throws NoSuchObjectException,
	        RBACPermissionDeniedException, ObjectAlreadyExistsException, IOException;		
	
	/**
	 * Used by project templates
	 * Copies wiki application settings
	 */
	public void copyApplicationSettings(ProjectKey sourceProjectId, ProjectKey	destProjectId) throws NoSuchObjectException,
	        RBACPermissionDeniedException, ApplicationTemplatingException;	

    /**
     * Check if wiki home page exists
     */
    public boolean hasWikiHomePage(ProjectKey project) throws NoSuchObjectException;

}

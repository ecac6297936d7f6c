/*
 * Exposes wiki page operations as a singleton bean. Most public methods forward to the injected
 * wiki helper and drop the trailing session keys. A few add their own step first: create rejects
 * project groups, list adjusts a combined filter, delete turns a missing item into a system error,
 * and versioned-object lookup short-circuits keys that are not page versions. Startup runs in a
 * system-user transaction: it links the page monitoring template to monitoring for page updates,
 * then registers two event listeners. Bean-managed concurrency means the container does not
 * serialize calls, so several may run on this instance at once, while the event, messaging and
 * monitoring beans named in DependsOn are initialized before this one.
 */
package com.galroto.ctf.wiki.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.wiki.service.WikiService;
import com.galroto.ctf.wiki.service.WikiServiceRemote;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiPageCachingProvider;
import com.jalvinex.sf.server.apps.wiki.WikiHelperLocal;
import com.jalvinex.sf.server.apps.wiki.WikiPageAssociationListener;
import com.jalvinex.sf.server.apps.wiki.WikiPageListQuery;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageListFilter;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;
import com.jalvinex.sf.server.types.WikiPageVersionKey;
import com.jalvinex.sf.server.types.WikiPageVersionType;

import java.util.Collection;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Implementation for WikiService.
 *
 */
@Profiled
@Singleton
@Local(WikiService.class)
@Remote(WikiServiceRemote.class)
@Interceptors({ SessionInterceptor.class, LicenseInterceptor.class })
@DependsOn({ "events-impl.jar#EventServiceImpl", "core.jar#MessagingServiceImpl",
        "core.jar#MonitoringServiceImpl" })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes({ LicenseType.ALM, LicenseType.SCM, LicenseType.COLLABORATION })
public class WikiServiceImpl extends Service implements WikiService {

    // Helper that does the real work for nearly every public method; no session key is ever handed
    // to it, so any per-call identity must come from elsewhere.
    @EJB private WikiHelperLocal mWikiHelper;
    // Used for project path lookups in both create overloads, folder key resolution for orphaned
    // pages, and item deletion in deleteWikiPage.
    @EJB private CoreService coreService;
    // Used only during startup, to look up the page monitoring template that the monitoring
    // service is then linked to.
    @EJB private MessagingService messagingService;
    @EJB private MonitoringService monitoringService;
    @EJB private AuthenticationService authenticationService;
    // Used only during startup, to register the association listener and the page create-or-delete
    // listener.
    @EJB private EventService eventService;
    @Inject private Logger smLogger;

    // serviceInfo is not used.
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Declares SfApplicationException, but start() declares no checked exception, so only
        // unchecked exceptions can leave this method.
        this.start();
    }

    // This runs once after injection, and start(ServiceMetaData) runs it again, repeating the
    // template link and both listener registrations.
    @PostConstruct
    private void start() {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Wiki Service...");
        }

        // The return value is true only when this call opened the system-user transaction, so only
        // that case clears the context in the finally block and an outer transaction is left
        // untouched.
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();

        try {
            // A missing or disabled template is only logged, and startup goes on to register the
            // event listeners below; any other exception from these calls propagates out of
            // startup.
            MessagingTemplateDO template = messagingService.getMessagingTemplateData(
                    "wiki_page_monitoring_template", new UserSessionKey[0]);
            // The link listens for "update" events on the object type name prefixed with
            // "object.item.", and the cast requires the template id to be a MessagingTemplateKey.
            monitoringService.createMonitoringTemplateLink((MessagingTemplateKey) template.getId(), "update",
                    "object.item." + WikiPageType.getType().getObjectTypeName(),
                    new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            // Both catch blocks only log, differing only in message, so either failure leaves
            // monitoring without the template link while the service still starts.
            smLogger.error("Error while starting Wiki Service.", e);
        } catch (NoSuchObjectException e) {
            smLogger.error("No Object Found Exception during Wiki Service start up.", e);
        } finally {
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }

        // register event listener
        eventService.registerEventListener(new WikiPageAssociationListener(),
                new WikiPageAssociationListener.WikiEventFilter());

        // Both registrations run after the finally block, so they happen outside the system-user
        // transaction; they are skipped only if an uncaught exception escaped the try block above.
        // Each listener is paired with its own filter class.
        eventService.registerEventListener(new GalroToWikiPageCachingProvider.WikiPageCreateOrDeleteListener(),
                new GalroToWikiPageCachingProvider.WikiEventFilter());

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Wiki Service.");
        }
    }

    // This returns a fixed string and checks nothing.
    public String status(ServiceMetaData serviceInfo)
            throws SfApplicationException {
        return "Wiki service is working normally.";
    }

    // The project path lookup and group check run before the helper is called, so nothing is
    // created for a project group. This overload passes full StoredFileDO attachments.
    public WikiPageDO createWikiPage(ProjectKey projectId, String wikiPageName, String title, String versionComment, 
            GuidKey fileKey, long fileSize, StoredFileDO[] attachments, UserSessionKey... sessionKey) throws NoSuchObjectException, 
            ObjectAlreadyExistsException, PermissionDeniedException {
        // Project groups are reported with the same NoSuchObjectException as a missing project,
        // carrying the project's guid, so callers cannot tell the two apart.
        if (coreService.getProjectPath(projectId).isProjectGroup()) {
            throw new NoSuchObjectException(projectId.getGuid());
        }
        // The helper does the actual creation and returns the new page data; its exceptions reach
        // the caller unchanged.
        return mWikiHelper.createWikiPage(projectId, wikiPageName, title, versionComment, fileKey, fileSize, attachments);
    }

    // Unlike the first overload, attachments arrive as StoredFileKey references, and the template
    // flag is passed through to the helper as given.
    public WikiPageDO createWikiPage(ProjectKey projectId, String wikiPageName, String title, 
            String versionComment, GuidKey fileKey, long fileSize, StoredFileKey[] attachments, 
            boolean isOrFromTemplate, UserSessionKey... sessionKey) throws NoSuchObjectException, 
            ObjectAlreadyExistsException, PermissionDeniedException {
        // Same rule as the other overload: a project group is answered as if the project did not
        // exist.
        if (coreService.getProjectPath(projectId).isProjectGroup()) {
            throw new NoSuchObjectException(projectId.getGuid());
        }
        return mWikiHelper.createWikiPage(projectId, wikiPageName, title, versionComment, fileKey, fileSize, 
                attachments, isOrFromTemplate);
    }

    // Returns whatever page data the helper resolves for the key, with no version chosen here.
    public WikiPageDO getWikiPageData(WikiPageKey id, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
        return mWikiHelper.getWikiPageData(id);
    }

    // The version number is forwarded without a range check, so any bounds handling is left to the
    // helper.
    public WikiPageDO getWikiPageData(WikiPageKey id, int version, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        return mWikiHelper.getWikiPageData(id, version);
    }

    // Single-attachment form; the array overload below forwards the same way.
    public void addAttachment(WikiPageKey id, StoredFileDO attachment,
            UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
    	mWikiHelper.addAttachment(id, attachment);
    }

    public void addAttachment(WikiPageKey id, StoredFileDO[] attachment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
    	mWikiHelper.addAttachment(id, attachment);
    }

    // Nothing is caught here, so version mismatch, field length and username errors from the
    // helper reach the caller as declared.
    public void setWikiPageData(WikiPageDO wikiPageData, StoredFileDO[] attachments,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException,
            InvalidUsernameException, FieldValueLengthException, PermissionDeniedException {
    	mWikiHelper.setWikiPageData(wikiPageData, attachments);
    }

    // Only a FilterCombiner is adjusted before the query; the query itself runs for any filter.
    public WikiPageList listWikiPages(ProjectPath projectPath, Collection selectedColumns,
            Filter filter, boolean recursive, boolean currentVersions, boolean includeEmptyPages,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {

        // Apply the wiki's permission and search settings to a combined filter.
        if (filter instanceof FilterCombiner) {
            // The application folder path is derived from the project path and used only as the
            // RBAC folder parameter below.
            FolderPath wikiApplicationFolderPath = WikiApplication.getApplicationFolder(projectPath);
            
            // RBAC parameters the caller already set are kept, while the search object type and
            // the "id" key alias are always overwritten. A filter that is not a FilterCombiner,
            // including null, reaches the query unchanged.
            if (!((FilterCombiner) filter).hasRBACParameters()) {
                ((FilterCombiner) filter).setRBACParameters(wikiApplicationFolderPath, projectPath,
                        WikiPageType.CATEGORY_VIEW.VIEW, WikiPageListFilter.FOLDER_PATH_STRING,
                        WikiPageListFilter.PROJECT_PATH_STRING, true, false);
            }
            
            ((FilterCombiner) filter).setObjectTypeForSearchCommentAttachment(WikiPageType.getType());
            ((FilterCombiner) filter).setPkAliasForSearchCommentAttachment("id");
        }

        // The recursive, currentVersions and includeEmptyPages arguments come straight from the
        // caller, while the sixth argument is always true.
        return WikiPageListQuery.executeQuery(projectPath, selectedColumns, recursive,
                currentVersions, filter, true, includeEmptyPages);
    }

    // Resolves the project's wiki application folder to its key, then queries pages by that folder
    // key rather than by project path.
    public WikiPageList listOrphanedWikiPages(ProjectPath projectPath, UserSessionKey... sessionKey)
    		throws PermissionDeniedException {
        FolderPath folderPath = WikiApplication.getApplicationFolder(projectPath);
        // The cast requires the wiki application folder's key to be a WikiAppFolderKey.
        WikiAppFolderKey wikiAppId = (WikiAppFolderKey) coreService.getFolderKey(folderPath);
        // The query works on the application folder key alone, with no filter or column selection.
        return WikiPageListQuery.listOrphanedPages(wikiAppId);
    }

    // Names come from the helper's cache, not from a fresh query.
    public Set getWikiPageNames(ProjectKey projectId, UserSessionKey... sessionKey) throws PermissionDeniedException {
    	return mWikiHelper.getCachedWikiPageNames(projectId);
    }

    // Deletion goes through the core service's generic item delete, not the wiki helper.
    public void deleteWikiPage(WikiPageKey id, UserSessionKey... sessionKey) throws PermissionDeniedException {
        // A missing page becomes an unchecked SfSystemException, so callers see a system error
        // instead of a checked NoSuchObjectException.
        try {
            coreService.deleteItem(id);
        } catch (NoSuchObjectException e) {
            // The original exception is wrapped as the cause, so the missing-object detail is
            // still reachable from the system exception.
            throw new SfSystemException(e);
        }
    }

    @Override
    public ObjectKey getVersionedObjectKey(VersionedObject versionedObject, UserSessionKey... sessionKey)
    		throws NoSuchVersionedObjectException, PermissionDeniedException {
    	// Reverse of getVersionedObject: maps a versioned object back to its key through the
    	// helper.
    	return mWikiHelper.getVersionedObjectKey(versionedObject);
    }

    @Override
    public VersionedObject getVersionedObject(ObjectKey objectKey, UserSessionKey... sessionKey)
    		throws NoSuchObjectException, PermissionDeniedException {
    	// A null key fails here with a NullPointerException before any type check.
    	ObjectType objectType = objectKey.getObjectType();
        // Any key that is not a wiki page version is returned as version 0 without a helper
        // lookup, so other object types never fail here.
        if (!objectType.equals(WikiPageVersionType.getType())) {
            return new VersionedObject(objectKey, 0);
        }
        // Only keys whose object type equals the wiki page version type reach this cast, and the
        // helper builds the returned VersionedObject.
        WikiPageVersionKey wikiPageVersionKey = (WikiPageVersionKey) objectKey;
        return mWikiHelper.getVersionedObject(wikiPageVersionKey);
    }

    /**
     * Ensure the WikiPageVersionKey exists.
     */
    @Override
    public void validateWikiPageVersion(WikiPageVersionKey wikiPageVersionKey, UserSessionKey... sessionKey)
    		throws NoSuchObjectException, PermissionDeniedException {
        // Returns nothing on success; the helper signals an unknown version through the declared
        // NoSuchObjectException.
        mWikiHelper.validateWikiPageVersion(wikiPageVersionKey);
    }

    public Collection getReferencedExistingPageNames(WikiPageKey wikiPageKey, UserSessionKey... sessionKey) throws PermissionDeniedException {
    	// Forwards to the helper's existing-name lookup for pages this page references.
    	return mWikiHelper.getReferencedExistingPageNames(wikiPageKey);
    }

    public Collection getReferencedPageNames(WikiPageKey wikiPageKey, UserSessionKey... sessionKey) throws PermissionDeniedException {
    	// Separate helper call from the existing-names variant above; the distinction between the
    	// two lies in the helper.
    	return mWikiHelper.getReferencedPageNames(wikiPageKey);
    }

    public Collection getReferencedPageAttachments(WikiPageKey wikiPageKey, UserSessionKey... sessionKey)
            throws PermissionDeniedException {
    	// Attachment lookup for references found in the given page.
    	return mWikiHelper.getReferencedPageAttachments(wikiPageKey);
    }

    public Collection getAllPageAttachments(ProjectKey projectKey, String page, UserSessionKey... sessionKey)
            throws PermissionDeniedException {
    	// Identifies the page by project key and page name rather than by page key.
    	return mWikiHelper.getAllPageAttachments(projectKey, page);
    }

    public void initialize(ProjectKey projectId, FolderKey rootFolderId, boolean createWikiHomePage,
    		UserSessionKey... sessionKey) {
    	// Unlike the create methods, this declares no checked exceptions and does no project-group
    	// check before handing off to the helper.
    	mWikiHelper.initialize(projectId, rootFolderId, createWikiHomePage);
    }

    public WikiPageList getPageBackLinks(WikiPageKey wikiPageKey, UserSessionKey... sessionKey) throws PermissionDeniedException {
    	// Returns the helper's list of pages that link back to the given page.
    	return mWikiHelper.getPageBackLinks(wikiPageKey);
    }

    public void processWikiPageReferences(WikiPageDO wikiPageData, UserSessionKey... sessionKey)
    		throws WikiException, PermissionDeniedException {
    	// WikiException from reference processing reaches the caller unchanged.
    	mWikiHelper.processWikiPageReferences(wikiPageData);
    }

    public boolean hasWikiHomePage(ProjectKey projectKey, UserSessionKey... sessionKey)
    		throws NoSuchObjectException, PermissionDeniedException {
    	// The helper answers for the given project; a missing project is reported through the
    	// declared NoSuchObjectException.
    	return mWikiHelper.hasWikiHomePage(projectKey);
    }
}

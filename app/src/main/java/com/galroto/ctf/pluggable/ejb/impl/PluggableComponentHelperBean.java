/*
 * Manages integrated applications, whose remote side is reached through
 * IntegratedAppServiceHelper, and their links to projects. It registers, edits, enables, disables
 * and deletes them, and keeps each one's rows in step through the injected repositories: config
 * parameters and options, snippets, message resources, permissions, prefixes, categories and
 * project associations. Creation writes those rows first, then registers RBAC operations from the
 * stored permissions, then links the application to the root project and to every project group.
 * Several process-wide singletons are shared and updated alongside the database: the
 * PluggablePrefixUtil prefix set, IntegratedSnippetsCache, the PluggableLinkType operation
 * registry and UserDisplayPermissionCache. Remote failures are mostly turned into NamedValues
 * error maps or SfSystemException rather than escaping as RemoteException.
 */
package com.galroto.ctf.pluggable.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.ArrayUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.orchestrate.OrchestrateConstants;
import com.galroto.ctf.page.model.PageComponentSetting;
import com.galroto.ctf.page.repository.PageComponentSettingRepository;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.pluggable.model.IAConfigParam;
import com.galroto.ctf.pluggable.model.IAConfigParamOption;
import com.galroto.ctf.pluggable.model.IAConfigSnippet;
import com.galroto.ctf.pluggable.model.IAMessageResource;
import com.galroto.ctf.pluggable.model.IAPermission;
import com.galroto.ctf.pluggable.model.IAPrefixAssociation;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.galroto.ctf.pluggable.model.IntegratedAppCategory;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.ctf.pluggable.model.ToolMapping;
import com.galroto.ctf.pluggable.repository.IAConfigParamOptRepo;
import com.galroto.ctf.pluggable.repository.IAConfigParamRepo;
import com.galroto.ctf.pluggable.repository.IAConfigSnippetRepo;
import com.galroto.ctf.pluggable.repository.IAMessageResourceRepo;
import com.galroto.ctf.pluggable.repository.IAPermissionRepo;
import com.galroto.ctf.pluggable.repository.IAPrefixAssociationRepo;
import com.galroto.ctf.pluggable.repository.IAProjectAssociationRepo;
import com.galroto.ctf.pluggable.repository.IntegratedAppCategoryRepo;
import com.galroto.ctf.pluggable.repository.IntegratedApplicationRepo;
import com.galroto.ctf.pluggable.repository.ToolMappingRepo;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.OperationClusterUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.ParameterStoreUtil;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.server.api.pluggable.IntegratedSnippetsCache;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppApplicationProperties;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppDeploymentProperties;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppServiceHelper;
import com.jalvinex.sf.server.apps.pluggable.IntegratedApplicationDataUtil;
import com.jalvinex.sf.server.apps.pluggable.IntegratedApplicationParser;
import com.jalvinex.sf.server.apps.pluggable.IntegratedApplicationValidatorUtil;
import com.jalvinex.sf.server.apps.pluggable.InvalidApplicationProperties;
import com.jalvinex.sf.server.apps.pluggable.InvalidDeploymentProperties;
import com.jalvinex.sf.server.apps.pluggable.LinkPluggableDataComponentPostProcessor;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDefIF;
import com.jalvinex.sf.server.apps.sfmain.application.ObjectTypeDef;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppPreCommitResponse;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TransactionUtil;
import com.jalvinex.sf.server.fields.pluggable.LinkPluggableComponentFields;
import com.jalvinex.sf.server.fields.pluggable.PluggableComponentFields;
import com.jalvinex.sf.server.fields.pluggable.PluggablePrefixAssociationComponentFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.DetailedProjectRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.integrationdata.IntegrationDataConstants;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppPrefixAlreadyExistsException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppRemoteException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppSearchDataList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterValueDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentSnippetDO;
import com.jalvinex.sf.server.services.pluggable.PluggablePermissionDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.IntegratedAppCategoryKey;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dependent-scoped CDI bean with no mutable state of its own; every field is an injected
 * repository or service, so each injection point gets a fresh instance that only delegates to
 * them.
 */
@Dependent
public class PluggableComponentHelperBean  {


	/**
	 * Repository of the IntegratedApplication rows; their id is the guid carried by
	 * PluggableComponentKey throughout this class.
	 */
	@Inject
	IntegratedApplicationRepo iAppRepo;

	/**
	 * Prefix rows, each tied to one project association (link) id rather than directly to an
	 * application.
	 */
	@Inject
	IAPrefixAssociationRepo iAPrefixRepo;

	/**
	 * Project association rows; an association's id is the link id used for folders, page
	 * component settings, relationships and RBAC resource values.
	 */
	@Inject
	IAProjectAssociationRepo iAProjectRepo;

	/**
	 * Permission rows per application, including the default mapping and admin-tool flag read by
	 * the admin checks.
	 */
	@Inject
	IAPermissionRepo iAPermissionRepo;

	/**
	 * Config parameter rows; snippet parameters are stored here too, marked by the SNIPPET param
	 * type.
	 */
	@Inject
	IAConfigParamRepo iAConfigParamRepo;

	/**
	 * Option rows for SELECT and RADIO parameters, keyed by parameter id; they are removed before
	 * their parameter.
	 */
	@Inject
	IAConfigParamOptRepo iAConfigParamOptRepo;
	
	/**
	 * Snippet rows linking an app name and action to one config parameter id.
	 */
	@Inject
	IAConfigSnippetRepo iAConfigSnippetRepo;

	/**
	 * Localized message strings per application, locale and key.
	 */
	@Inject
	IAMessageResourceRepo iAMessageResourceRepo;
	
	/**
	 * Mapping rows between an id and a tool id; createToolMapping rejects a clash on either
	 * column.
	 */
	@Inject
	ToolMappingRepo toolMappingRepo;

	/**
	 * Category rows; "generic" is the fallback and is never removed by this class.
	 */
	@Inject
	IntegratedAppCategoryRepo iACategoryRepo;
	
	@EJB
	ApplicationRegistryService appRegistryService;
	
	/**
	 * Supplies the configuration whose hosted-mode flag blocks project enablement for
	 * non-site-admins.
	 */
	@Inject
	ConfigurationHelperBean configurationHelperBean;

	@EJB
	CoreService coreService;
	
	@EJB
	CacheService cacheService;
	
    /**
     * Page component settings whose value holds a link id; used to find page components to delete.
     */
    @Inject
	PageComponentSettingRepository pCSRepo;
	
	@EJB
	FileStorageService fileStorageService;
	
	@EJB
	PageService pageService;
	
	@EJB
	RelationshipService relationShipService;

	@EJB
	AuditingService auditingService;
	
	@EJB
	AccessControlService accessControlService;
	
	@EJB
	ScmService scmService;
	
	@EJB
	RBACService rBacService;
	
	@EJB
	UserService userService;
	
	/**
	 * Operation clusters are looked up per role and resource value when a project link is removed,
	 * and by name when a permission is dropped.
	 */
	@Inject
	OperationClusterRepository operationClusterRepo;
	
	@Inject
	RoleRepository roleRepository;
	
	@Inject
	RoleOperationRepository roleOpRepo;
	
    @EJB
	AuthenticationService authService;
    

    /**
     * Shared logger; many cleanup steps log and continue instead of failing.
     */
    @Inject
    private Logger smLogger;

	/**
	 * The IAF Service type to be used by default.
	 */
	private static final String DEFAULT_SERVICE_TYPE = "SOAP";

	/**
	 * Param type of parameters that belong to a snippet; validateConfigParams skips them and
	 * getPluggableComponentSnippetParameters accepts only them.
	 */
	private static final String  SNIPPET = "snippet" ;

	public void enableApplication(ProjectKey projectId, FolderKey rootFolderId) {
	 }

		/**
		 * Looks an application up by base URL; both an empty result and several matches become
		 * NoSuchObjectException carrying the URL, so callers cannot tell the two apart.
		 */
		public IntegratedApplication getPluggableHandle(String baseUrl) throws NoSuchObjectException {
		IntegratedApplication plug = null;
		
		try {
				plug = iAppRepo.findByPluggableComponentUrl(baseUrl);
			} catch (NoResultException e) {
				throw new NoSuchObjectException(baseUrl);
			} catch (NonUniqueResultException ex) {
				throw new NoSuchObjectException(baseUrl);
			}
 		
		return plug;
	}

	
	/**
	 * Delegates the prefix check to IntegratedApplicationValidatorUtil without touching this
	 * bean's repositories.
	 */
	public boolean isPrefixExists(String prefix) {
		return IntegratedApplicationValidatorUtil.isPrefixExists(prefix);
	}

	
	/**
	 * Delegates to the validator; the returned string lists the duplicates found, and
	 * copyApplicationSettings treats a non-empty result as a clash.
	 */
	public String findAllDuplicatePrefixes(String prefix) {
		return IntegratedApplicationValidatorUtil.findAllDuplicatePrefixes(prefix);
	}
	
	/**
	 * Convenience overload that runs both the disabled check and the per-project prefix check.
	 */
	public NamedValues enablePluggableComponent(Project project,
			PluggableComponentKey pcKey,
			PluggableComponentParameterDO[] plugCompParamDO, String prefix)
			throws RBACPermissionDeniedException, IntegratedAppDisabledException, NoSuchObjectException {
		return enablePluggableComponent(project, pcKey, plugCompParamDO, prefix, true, true);
	}
	
	/**
	 * Links an application to a project after checks and a remote call. Returns a NamedValues map
	 * from message text or parameter title to an error key; an empty map means the link was made
	 * or already existed. Steps: hosted-mode gate, optional disabled check, skip when already
	 * linked, validate parameters, optionally validate the project prefix, return early on errors,
	 * call the remote createProjectConfig, and only when no error came back write the association
	 * and prefixes.
	 */
	public NamedValues enablePluggableComponent( Project projectLocal ,
			PluggableComponentKey pcKey,
			PluggableComponentParameterDO[] plugCompParamDO, String prefix,
			boolean checkDisabled, boolean validateProjectPrefix) throws RBACPermissionDeniedException, IntegratedAppDisabledException,
			NoSuchObjectException {
		// Hosted mode allows this only for a super user; everyone else gets
		// RBACPermissionDeniedException before any lookup.
		boolean isSiteAdmin = authService.getCurrentUserPOJO().isSuperUser();
		boolean isHostedMode = configurationHelperBean.getConfiguration().getIsHostedMode();
		String integratedAppId = pcKey.getGuid();
		if (isHostedMode && !isSiteAdmin) {
		    throw new RBACPermissionDeniedException("Not supported in hosted mode");
		}
		// createIntegratedApplication passes checkDisabled false so a freshly created row can be
		// linked to the root project regardless of its enabled flag.
		if (checkDisabled && getPluggableHandle(pcKey).getEnabled() == false) {
			throw new IntegratedAppDisabledException(integratedAppId);
		}
		// When the application is already linked, this empty map is returned untouched, which
		// callers cannot tell apart from a successful new link.
		NamedValues errMap = new NamedValues();
		// Check to see if it is associated already with the project.
		if(IntegratedApplicationValidatorUtil.isAssociatedToProject(projectLocal, pcKey) == false) {

              errMap = validateConfigParams(plugCompParamDO);
              
              IntegratedApplication componentLocal = getPluggableHandle(pcKey);
     		// Check if integration provides prefix per project
     		if (componentLocal.getPrefixInXml().equals("true") && validateProjectPrefix) {
     			// prefixInXml is stored as a string and only the exact value "true" turns on
     			// per-project prefix validation; the validator adds its findings to errMap.
     			IntegratedApplicationValidatorUtil.validateProjectPrefix(errMap,
     					 projectLocal.getPath(), prefix)	;
     		}
              
                            // Returning before the remote call means the remote application never
                            // sees a configuration that failed local checks.
                            if (!errMap.isEmpty()) {
              		return errMap;
				}
              
              		// Call createProjectConfig API
              		IntegratedAppServiceHelper serviceHelper =
              						new IntegratedAppServiceHelper(componentLocal);
              		// Remote and fault errors are folded into the same map instead of propagating,
              		// so a remote rejection simply leaves the project unlinked.
              		try {
              			serviceHelper.callCreateProjectConfig(plugCompParamDO, projectLocal);
				} catch (RemoteException e) {
					errMap.putAll(getErrorMessage(e));
				} catch (IntegratedAppFault e) {
					errMap.putAll(getErrorMessage(e));
				}
              
                        // The association is written only after the remote side accepted the
                        // project config, so a failed remote call leaves no local rows behind.
                        if (errMap.isEmpty()) {
                			addPluggableComponentToProject(projectLocal, pcKey, prefix);
                		}
		}
		return errMap;
	}
	/**
	 * Turns a non-empty error map into one SfSystemException whose text joins the keys, not the
	 * values; for example keys "Port" and "Host" give "Port. Host." in the map's iteration order,
	 * with the trailing space trimmed. An empty map returns silently.
	 */
	private void checkErrors(NamedValues errMap) {
		if (!errMap.isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			for (Object msg : errMap.keySet()) {
				errMsg.append(msg.toString());
				errMsg.append(". ");
			}
			throw new SfSystemException(errMsg.toString().trim());
		}
		
	}

	/**
	 * Links an application to a project group with no parameter validation and no remote call;
	 * only the association and prefixes are written. A project that is not a group raises
	 * NoSuchObjectException with the project id, and an existing link is left as is.
	 */
	public void enablePluggableComponentToProjectGroup(
			Project projectLocal , PluggableComponentKey pcKey, String prefix) throws RBACPermissionDeniedException,
			NoSuchObjectException {
		boolean isSiteAdmin = authService.getCurrentUserPOJO().isSuperUser();
		boolean isHostedMode = configurationHelperBean.getConfiguration().getIsHostedMode();
		if (isHostedMode && !isSiteAdmin) {
		    throw new RBACPermissionDeniedException("Not supported in hosted mode");
		}
		// The group test uses the project's path, so the project must resolve through coreService.
		if(coreService.getProjectPath(projectLocal).isProjectGroup()) {
		// Check to see if it is associated already with the project.
		if(IntegratedApplicationValidatorUtil.isAssociatedToProject(projectLocal, pcKey) == false) {

                            addPluggableComponentToProject(projectLocal, pcKey, prefix);
		}
		} else {
			throw new NoSuchObjectException(projectLocal.getId());
		}
	}
	
	
	
	
	/**
	 * Writes the project association and its prefix rows, also registering each prefix in the
	 * shared PluggablePrefixUtil set. A comma-separated prefix such as "AB,CD" yields two prefix
	 * rows under the new link id; values are not trimmed. Any duplicate prefix on the link, or a
	 * NoResultException from the repositories, surfaces as SfSystemException.
	 */
	private IAProjectAssociation addPluggableComponentToProject(Project projectLocal ,
			PluggableComponentKey pcKey, String prefix) {
		IAProjectAssociation localComp = null;
		try {
			// The returned association id becomes the link id that every prefix row below refers
			// to.
			localComp = iAProjectRepo.create(new ProjectKey(projectLocal.getId()),pcKey);
            // Clear orchestrate integration data when the EventQ application is added
			try {
				 // Only for the application found under this fixed name are the
				 // ORCHESTRATE_NAMESPACES integration values cleared; when no such application
				 // exists the lookup throws and the miss is only logged.
				 if (getPlugIdByPlugName("EventQ").equals(pcKey.getGuid())) {
					 removeOrchIntegrationDataValueRecords(projectLocal.getId());
				 }
			} catch (NoSuchObjectException ex) {
				smLogger.info(ex.getMessage());
			}
			// Add the prefixes
			String[] prefixes = StringUtil.isEmpty(prefix) ? null : prefix.split(",");
			// An empty or null prefix means no prefix rows at all.
			if (prefixes != null) {
				for (String ePrefix : prefixes) {
					try {
						// Existence is tested by lookup: a found row means the prefix is already
						// on this link, while the NoResultException path is the normal case that
						// creates it.
						iAPrefixRepo.findByPluggablePrefixAssociationComponent(
								 new LinkPluggableComponentFolderKey(localComp.getId()).getGuid(), ePrefix);
						throw new ObjectAlreadyExistsException(ePrefix);
					} catch (NoResultException fe) {
				    	iAPrefixRepo.create(new LinkPluggableComponentFolderKey(localComp.getId()),
								ePrefix);
				    	// Every prefix written is also added to the process-wide associated-prefix
				    	// set, regardless of the application's prefixInXml flag.
				    	PluggablePrefixUtil.getInstance().addPrefixToAssociatedPrefixes(ePrefix);
					}
				}
			}
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		} catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		}
		
		return localComp;
	
	}
	

	
	/**
	 * Asks the remote application for its page component parameters; any exception, including
	 * NoSuchObjectException from the call, is wrapped in SfSystemException, while a missing
	 * application row raises NoSuchObjectException before the call.
	 */
	public String[] getPageComponentParameters(PluggableComponentKey plugCompKey, String projectId, String locale) throws NoSuchObjectException {

		    IntegratedApplication componentLocal = getPluggableHandle(plugCompKey);
		    
			IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(componentLocal);
			try {
				return serviceHelper.callGetPageComponentParameters(projectId, locale);
			} catch (Exception e) {
				throw new SfSystemException(e);
			}
	}

	/**
	 * Fetches rendered page component content from the remote application; only RemoteException
	 * and IntegratedAppFault are wrapped, other runtime exceptions pass through unchanged.
	 */
	public String getPageComponentContent(PluggableComponentKey plugCompKey,
			String projectLinkId, String inputParam, String projectId, int itemsPerPage, String locale) throws NoSuchObjectException {

		    IntegratedApplication componentLocal = getPluggableHandle(plugCompKey);
		    
			IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(componentLocal);
			try {
				return serviceHelper.callGetPageComponentContent(projectLinkId, inputParam, projectId, itemsPerPage, locale);
			} catch (RemoteException e) {
				throw new SfSystemException(e);
			} catch (IntegratedAppFault e) {
				throw new SfSystemException(e);
			}
	}

	 /**
	  * Normal removal path; isForceDelete false means the remote deleteProjectConfig call is
	  * attempted.
	  */
	 public void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey,
			 			Project projectLocal) throws NoSuchObjectException {
		 removeProjectIntegratedApplication(linkPlugCompKey, projectLocal, false);
	 }

	 /**
	  * Unlinks an application from a project and deletes what hangs off the link id:
	  * ORCHESTRATE_NAMESPACES data for the fixed-name application, prefix rows, remote project
	  * config unless forced, relationships, role operation clusters, the link's folder tree, page
	  * components, and finally the association itself. The association is removed last because the
	  * earlier steps read its id and application id. A missing association becomes
	  * NoSuchObjectException with the link id.
	  */
	 public void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey,
			 			Project projectLocal, boolean isForceDelete)
				throws NoSuchObjectException {
		 try {
			String linkId = linkPlugCompKey.getGuid();
			// The link id doubles as the association's primary key.
			IAProjectAssociation linkPlugLocal = iAProjectRepo.find(linkId);
			
			String plugId = linkPlugLocal.getPluggableId();
			PluggableComponentKey componentKey = new PluggableComponentKey(plugId);
		    IntegratedApplication componentLocal = getPluggableHandle(componentKey);
		    
		    // Clear orchestrate integration data when the EventQ application is removed
					try {
						// Same fixed-name check as when linking; a missing application of that
						// name is only logged.
						if (getPlugIdByPlugName("EventQ").equals(componentKey.getGuid())) {
							 removeOrchIntegrationDataValueRecords(projectLocal.getId());
						 }
					} catch (NoSuchObjectException ex) {
						smLogger.info(ex.getMessage());
					}
	        // Remove all the prefixes first
			Collection<IAPrefixAssociation> plugPrefixAssoList  = null;
			// All prefix rows of this link are gathered so they can be removed before the
			// association.
			try{
				plugPrefixAssoList = iAPrefixRepo.findAllPluggablePrefixAssociationComponentforIntegration(linkId);
			} catch (NoResultException e) {
				
			}
			Iterator<IAPrefixAssociation> itr = plugPrefixAssoList.iterator();
			while (itr.hasNext()) {
				
				final IAPrefixAssociation plugPrefixAssoRow = itr
						.next();
				// The shared prefix set is updated only for applications that declare per-project
				// prefixes; the prefix rows themselves are removed in every case.
				if (componentLocal.getPrefixInXml().equals("true")) {
					PluggablePrefixUtil.getInstance().removePrefixFromAssociatedPrefixes(plugPrefixAssoRow.getPrefix());
				}
				// Remove prefix
			    iAPrefixRepo.remove(plugPrefixAssoRow);
							
			}
			
		   
			// Force delete skips the remote call; otherwise failures from it, SfSystemException
			// included, are only logged so the local cleanup still runs.
			if(!isForceDelete) {
			try {
			// Parameter values are read for this project before anything config-related is
			// deleted, so the remote side receives the project's current values.
			PluggableComponentParameterDO[] plugCompParm = IntegratedApplicationDataUtil.getPluggableComponentParameterData(componentLocal, projectLocal.getId());
			IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(componentLocal);
			// Call deleteProjectConfig API
				serviceHelper.callDeleteProjectConfig(plugCompParm, projectLocal);
			} catch (RemoteException | SfSystemException | IntegratedAppFault e) {
				smLogger.error("Error in deleting project config", e);
				}
			}
			
			// remove the relationships associated with the pluggable app
			// (tracker link).
			try {
				// Relationship rows keyed by the link id, such as tracker links, are removed; a
				// missing link is logged and the removal continues.
				relationShipService.deleteRelationshipsForIAProjectLink(linkId);
			} catch (NoSuchObjectException e) {
				smLogger.error("Error in removing relationships for IAF", e);
				}
			
			// remove all operation clusters that contain permissions
			// associated with this plugin
			Collection roleCollection = roleRepository.findByProjectId(projectLocal.getId());
			// For each role of the project, clusters whose resource value equals the link id are
			// removed through RBACService; lookup failures for one role are logged at debug and
			// the next role is tried.
			if(roleCollection != null && !roleCollection.isEmpty()) {
				Iterator it = roleCollection.iterator();
				Role roleLocal = null;
	        	while(it.hasNext()) {
	        		roleLocal = (Role) it.next();
	        		if(roleLocal != null) {
						try {
							smLogger
									.debug("Removing operation clusters associated with pluggable app "
											+ linkPlugLocal.getPluggableId());
							// The resource value stored on these clusters is the association id,
							// which is how they are tied to this link.
							Collection<OperationCluster> operationClusters = operationClusterRepo.findByRoleAndResourceValue(roleLocal,linkPlugLocal.getId());
							for ( OperationCluster clusterLocal : operationClusters) {
								// Removal goes through rBacService with the cluster's own resource
								// name and value, rather than deleting the row directly.
								rBacService.removeCluster(new RoleKey(roleLocal.getId()),clusterLocal.getClusterName(), 
												new Resource(clusterLocal.getResourceName(),clusterLocal.getResourceValue()));
								}
							} catch (RoleNotFoundException e1) { 
						       smLogger.debug("RoleNotFoundException: " + e1.getMessage());
						    } catch (NoSuchOperationClusterException e2) {
						       smLogger.debug("NoSuchOperationClusterException: " + e2.getMessage());
						    } catch (NoResultException e3) {
						    	smLogger.debug("No Result Exception" + e3.getMessage());
		                    }
	        			}
				}
			}	
			// remove the associated folder hierarchy and it's contents.
			this.coreService.deleteFolder(coreService
					.getFolderKey(linkId));
			// remove the associated page components.
			Collection<PageComponentSetting> settings = pCSRepo.findBySettingValue(linkId);
			for (PageComponentSetting pageComponentSettingLocal : settings) {
				pageService.deletePageComponent(new PageComponentKey(
						pageComponentSettingLocal.getComponentId()));
			}
	
			// finally delete the Project Plugin
			iAProjectRepo.remove(linkPlugLocal);
      } catch (NoResultException e) {
			// Only a missing association or application row ends here; failures inside the logged
			// steps above do not.
			throw new NoSuchObjectException(linkPlugCompKey.getGuid(), e);
		}
	}
	 
	 
	
	/**
	 * Clears integration data for every tracker and repository of the project under the
	 * ORCHESTRATE_NAMESPACES keys; only resolving the namespaces can throw, and per-item failures
	 * are logged.
	 */
	private void removeOrchIntegrationDataValueRecords(String projectId) throws NoSuchObjectException {
		 
	     // Resolved once and shared by both removal passes.
	     Map<String,IntegrationDataNamespaceKey> intgnDataNSMap = getIntegrationDataNS();
	    // Remove tracker records from integration data table
	    removeIntegrationDataValuesForTracker(projectId,intgnDataNSMap);
	    // Remove repository records from integration data table
	    removeIntegrationDataValuesForRepository(projectId,intgnDataNSMap);
	 }
	
	 /**
	  * Maps each ORCHESTRATE_NAMESPACES name to its namespace key, leaving out names whose key is
	  * null or has an empty guid, so later lookups may get null for a missing namespace.
	  */
	 private Map<String,IntegrationDataNamespaceKey> getIntegrationDataNS() throws NoSuchObjectException {
		   Map<String,IntegrationDataNamespaceKey> intgnDataNSMap = new HashMap<String,IntegrationDataNamespaceKey>();
		    for (String orchName : IntegrationDataConstants.ORCHESTRATE_NAMESPACES) {
		    	IntegrationDataNamespaceKey intgnNSKey =
		                  	ServiceUtil.getIntegrationDataService()
		                			.getNamespaceId(orchName);
		    	 // Skipped namespaces are simply absent from the map rather than signalled.
		    	 if(intgnNSKey !=  null  && !intgnNSKey.getGuid().isEmpty()) {
		    		 intgnDataNSMap.put(orchName, intgnNSKey);
		    	 } 
		    }
		  return intgnDataNSMap;
	  }
     
	 /**
	  * Removes the queue detail values the system user holds under the "orchestrate_work_item"
	  * namespace; any failure, including a missing namespace, is logged at info and swallowed.
	  */
	 private void removeOrchQueueRecsFromIntegratedDataValue() {
		 try {
			 Map<String,IntegrationDataNamespaceKey> intgnDataNSMap = getIntegrationDataNS();
			 // The queue data is stored against the system user's id, not against a project
			 // object.
			 UserDO systemUser = ServiceUtil.getUserService().getSystemUserData();
			 NamedValues integrationDataValue = ServiceUtil.getIntegrationDataService().
					                            getData(intgnDataNSMap.get("orchestrate_work_item"),systemUser.getId());
			
			 // removeData is called only when some value exists, so an empty namespace is left
			 // alone.
			 if (integrationDataValue != null && !integrationDataValue.isEmpty()) {
				 ServiceUtil.getIntegrationDataService().removeData(intgnDataNSMap.get("orchestrate_work_item"),
						 systemUser.getId(),OrchestrateConstants.ORCHESTRATE_QUEUE_DETAILS_ARRAY);
			 }
		 } catch(Exception exp) {
			 // Errors here never stop deleteIntegratedApplication, which calls this before
			 // removing the application row.
			 smLogger.info("Problem while deleting orchestrate queue records from integration data value table :" , exp);
		 }
		 
	 }
	 
	 /**
	  * Clears per-tracker values in the first ORCHESTRATE_NAMESPACES namespace for every tracker
	  * of the project; the tracker list is read without permission checks.
	  */
	 private void removeIntegrationDataValuesForTracker(String projectId ,final  Map intgnDataNSMap) {
		 
		 List<TrackerData> trackersList = null;
		 try {
			 // A failure to list trackers is logged and ends this pass without touching anything.
			 trackersList = ServiceUtil.getTrackerService().listTrackersIgnorePermissionCheck(new ProjectKey(projectId));
		 } catch (Exception ex) {
			 smLogger.info("Problem while fetching the trackers or repository list for project :" + projectId);
			 smLogger.info(ex.getMessage());
			 return;
		 }
	    // Each tracker is handled in its own try block so one failing tracker does not stop the
	    // others.
	    for (TrackerData tracker : trackersList) {
	      try {
	    	  // Index 0 of ORCHESTRATE_NAMESPACES is the tracker namespace here; repositories use
	    	  // index 1.
	    	  NamedValues integrationDataValueForTracker =	ServiceUtil.getIntegrationDataService().
	    			  getData((IntegrationDataNamespaceKey) intgnDataNSMap.get(IntegrationDataConstants.ORCHESTRATE_NAMESPACES[0]),
	    			  		   new TrackerKey(tracker.getId()));
	    	  
	    	  if (integrationDataValueForTracker != null && !integrationDataValueForTracker.isEmpty()) {
	    		  ServiceUtil.getIntegrationDataService().
	    		              removeData((IntegrationDataNamespaceKey) intgnDataNSMap.get(IntegrationDataConstants.ORCHESTRATE_NAMESPACES[0]), 
	    		              new TrackerKey(tracker.getId()),IntegrationDataConstants.ORCHESTRATE_DATA_NAMES);
	    	  }
			} catch(Exception exp) {
				smLogger.info("Problem while deleting tracker records from integration data value table :" , exp);
			}
	      }
	 }
	 
	/**
	 * Same pattern as the tracker pass, for every repository of the project under the second
	 * ORCHESTRATE_NAMESPACES namespace, with per-repository failures logged.
	 */
	private void removeIntegrationDataValuesForRepository(String projectId ,final Map intgnDataNSMap) {
		RepositoryList<RepositoryRow> repositoryList = null;
		 try {
			 
			 // Repositories are listed by project path, which is resolved from the id first, and
			 // without permission checks.
			 repositoryList = ServiceUtil.getScmService().listRepositoriesIgnorePermissionCheck(this.coreService.getProjectPath(
					 							 new ProjectKey(projectId)));
		 } catch(Exception ex) {
			 smLogger.info("Problem while fetching the trackers or repository list for project :" + projectId);
			 smLogger.info(ex.getMessage());
			 return;
		 }
		for(RepositoryRow repo : repositoryList) {
			try {
			// The repository id is passed directly as the data owner key.
			NamedValues integrationDataValueForRepo = ServiceUtil.getIntegrationDataService().
					getData((IntegrationDataNamespaceKey) intgnDataNSMap.get(IntegrationDataConstants.ORCHESTRATE_NAMESPACES[1]), repo.getId());
					if (integrationDataValueForRepo != null && !integrationDataValueForRepo.isEmpty()) {
						ServiceUtil.getIntegrationDataService().
						 removeData((IntegrationDataNamespaceKey) intgnDataNSMap.get(IntegrationDataConstants.ORCHESTRATE_NAMESPACES[1]),
							           repo.getId(),IntegrationDataConstants.ORCHESTRATE_DATA_NAMES);
					}
		} catch (Exception exp) {
			smLogger.info("Problem while deleting repository records from integration data value table :" , exp);
		}
		}
	}
   
	/**
	 * Loads an application by the guid in the key; a NoResultException becomes
	 * NoSuchObjectException carrying that guid. Most public methods here start from this lookup.
	 */
	public IntegratedApplication getPluggableHandle(PluggableComponentKey pckey) throws NoSuchObjectException {
		try {
		IntegratedApplication plug = iAppRepo.find(pckey.getGuid());
		
		return plug;
		} catch (NoResultException e) {
				throw new NoSuchObjectException(pckey.getGuid());
			}
		
	}

	
	/**
	 * Runs both descriptor validations first, so an invalid descriptor throws before any row is
	 * written, then creates the application.
	 */
	public PluggableComponentDO validateAndCreateIntegratedApplication(PluggableComponentDO pluggableComponentDO) throws InvalidDeploymentProperties, InvalidApplicationProperties,
			ObjectAlreadyExistsException 
	{
		// first validate.
		IntegratedApplicationValidatorUtil.validate(IntegratedApplicationDataUtil.getDeploymentProperties(pluggableComponentDO),
				IntegratedApplicationDataUtil.getApplicationProperties(pluggableComponentDO));
		
		// now create if all validations are okay
		return this.createIntegratedApplication(pluggableComponentDO);
	}
	/**
	 * The icon is stored before validation; its key is put on the DO so the created row points at
	 * it.
	 */
	public PluggableComponentDO validateAndCreateIntegratedApplication(PluggableComponentDO pluggableComponentDO, 
			GuidKey iconFileKey, String iconFileName, String iconMimeType, long iconFileSize) 
		    throws InvalidDeploymentProperties, InvalidApplicationProperties, ObjectAlreadyExistsException {
		// Store Icon File, and set icon key accordingly
		pluggableComponentDO.setIconKey(storeIconFile(iconFileKey, iconFileName, 
				iconMimeType, iconFileSize));
		// now create
		return this.validateAndCreateIntegratedApplication(pluggableComponentDO);
	}

	/**
	 * Creates an application and everything attached to it. Blank admin URL becomes null, blank
	 * service type becomes "SOAP" and blank category becomes "generic"; the category row is found
	 * or created. Parameters, permissions with their operation clusters, snippets and resource
	 * bundles are inserted, operations registered, and the application linked to the root project
	 * and then to each project group. On any exception the snippet cache entries for its snippet
	 * parameters are dropped and the error is rethrown as SfSystemException, so even
	 * ObjectAlreadyExistsException reaches callers wrapped.
	 */
	public PluggableComponentDO createIntegratedApplication(PluggableComponentDO pluggableComponentDO) throws ObjectAlreadyExistsException {

		IntegratedApplication plugAppLocal = null;
		try {
			String adminUrl = pluggableComponentDO.getAdminurl();
			String serviceType = pluggableComponentDO.getServiceType();
			String category = pluggableComponentDO.getCategory();
			// Only an exactly empty admin URL is cleared; whitespace is kept as given.
			if (adminUrl != null && adminUrl.equals(""))
			    adminUrl = null;
			// A whitespace-only service type also falls back to the default.
			if (serviceType == null || serviceType.trim().length() == 0)
			    serviceType = DEFAULT_SERVICE_TYPE;
			
			// The chosen category is used only to resolve the category row; it is not written back
			// to the DO.
			if (StringUtil.isEmptyContents(category)) {
			  category = "generic";
			}

			// Normalized values are written back so the repository create stores them.
			pluggableComponentDO.setAdminurl(adminUrl);
			pluggableComponentDO.setServiceType(serviceType);
			
			// getOrCreateCategory trims and lowercases, so "Build " and "build" land in the same
			// category row.
			plugAppLocal = iAppRepo.create(pluggableComponentDO, new IntegratedAppCategoryKey(getOrCreateCategory(category).getId()));
			
			
			// Global parameters go in first, then project-level ones, both under the new
			// application's key.
			insertIntegratedAppConfigParameters(pluggableComponentDO.getGlobalConfigParameters(),new PluggableComponentKey(plugAppLocal.getId()));
			insertIntegratedAppConfigParameters(pluggableComponentDO.getConfigParameters(),new PluggableComponentKey(plugAppLocal.getId()));
			// Each permission also gets an operation cluster, and permissions whose name or
			// default mapping already exist are skipped.
			insertIntegratedAppPermission(pluggableComponentDO.getPermissions(), plugAppLocal.getId());
			insertInteratedAppConfigSnippets(
					pluggableComponentDO.getSnippetParameters(), new PluggableComponentKey(plugAppLocal.getId()));
			insertIntegratedAppResourceBundles(
					pluggableComponentDO.getResourceBundles(), new PluggableComponentKey(plugAppLocal.getId()));
			// Must follow the permission insert, because operation definitions are built from the
			// permission rows just stored.
			createOperationDefs(plugAppLocal.getId());
			
			// The DO is rebuilt from the stored row so its key and values reflect what was
			// persisted.
			pluggableComponentDO = IntegratedApplicationDataUtil.getPluggableComponentDO(plugAppLocal);
			
			// Associate the new component to the root project.
			ProjectDO baseProject = this.coreService.getProjectData(
			coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH));
					
		    // Neither the disabled check nor per-project prefix validation is applied to the root
		    // project.
		    NamedValues errMap = this.enablePluggableComponent(this.coreService.getProjectLocal(baseProject.key()), pluggableComponentDO.key(),
					pluggableComponentDO.getConfigParameters(), pluggableComponentDO.getPrefix(), false, false);
		    // Any validation or remote error from linking the root project aborts creation through
		    // the catch block below.
		    checkErrors(errMap);

					smLogger.info("Integrated Application: "
							+ pluggableComponentDO.getId()
							+ " has been successfully added to the base project: "
							+ baseProject.key());
				
		    // Associate the new component to every project group.
		    DetailedProjectList detailedProjectList =
		    			this.coreService.listProjectGroups(null);
		    // Every project group returned by listProjectGroups gets a link without a remote call.
		    DetailedProjectRow projectRow;
		    Iterator rowIt = detailedProjectList.iterator();
		    while (rowIt.hasNext()) {
		    	projectRow = (DetailedProjectRow)rowIt.next();
		    	// Groups that already have the link are skipped inside the called method.
		    	this.enablePluggableComponentToProjectGroup(
		    				this.coreService.getProjectLocal(projectRow.getId()),
		    				pluggableComponentDO.key(), pluggableComponentDO
							.getPrefix());
		    	smLogger.info("Integrated Application: "
						+ pluggableComponentDO.getId()
						+ " has been successfully added to the  project Group: "
						+ projectRow.getId());

		    }
			return pluggableComponentDO;
		} catch(Exception e) {
			// If any exception occurs, remove the snippet data
			// which was added to the snippet cache.
			try {
			// Snippet parameters were added to the shared snippet cache during insert; removing
			// them by parameter id keeps the cache from referring to a failed creation. A
			// NoResultException here is ignored.
			if(plugAppLocal != null ) {
					Collection<IAConfigParam> paramLocal = iAConfigParamRepo.findSnippetConfigParameters(plugAppLocal.getId());
					for(IAConfigParam l : paramLocal ) {
						IntegratedSnippetsCache.getInstance().deleteSnippetToCache(l.getId());
					}
			  }
			} catch(NoResultException fe) {
				
			}
			
			// Existing SfSystemException instances keep their own message; everything else is
			// wrapped.
			if (e instanceof SfSystemException) {
				throw (SfSystemException) e;
			}
			else {
				throw new SfSystemException(e);
			}
		}
	}
	
	/**
	 * Stores the icon, puts its key on the DO and creates the application without descriptor
	 * validation.
	 */
	public PluggableComponentDO createIntegratedApplication(PluggableComponentDO pluggableComponentDO, 
			GuidKey iconFileKey, String iconFileName, String iconMimeType, long iconFileSize) 
		    throws ObjectAlreadyExistsException {
		// Store Icon File, and set icon key accordingly
		pluggableComponentDO.setIconKey(storeIconFile(iconFileKey, iconFileName, 
				iconMimeType, iconFileSize));
		// now create
		return this.createIntegratedApplication(pluggableComponentDO);
	}
	
	/**
	 * Replaces an application's icon: the new file is stored first and, only when a file was
	 * stored, the previous file is deleted and the row points at the new one. A null file key
	 * leaves the icon unchanged.
	 */
	public void setIntegratedApplicationIcon(String integratedAppId, 
			GuidKey iconFileKey, String iconFileName, String iconMimeType, long iconFileSize) 
			throws NoSuchObjectException {
			IntegratedApplication local = getPluggableHandle(new PluggableComponentKey(integratedAppId));
			StoredFileKey fileKey = storeIconFile(iconFileKey, iconFileName, 
					iconMimeType, iconFileSize);
			if (fileKey != null) {
				String oldFileKey = local.getIconId();
				// The old stored file is deleted only if one was set, so a first icon needs no
				// deletion.
				if (oldFileKey != null) {
					fileStorageService.deleteFile(new StoredFileKey(oldFileKey));
				}
				local.setIconId(fileKey.getGuid());
			}
	}
	
	/**
	 * Turns an uploaded file key into a stored file; a null key returns null, and a clash in the
	 * file store becomes SfSystemException.
	 */
	private StoredFileKey storeIconFile(GuidKey iconFileKey, String iconFileName, 
			String iconMimeType, long iconFileSize) {
		StoredFileDO storedFileDO = null;
		StoredFileKey storedFileKey = null;
		if (iconFileKey != null) {
			try {
				storedFileDO = this.fileStorageService.createStoredFile(iconFileKey, 
						iconFileName,
						iconMimeType, iconFileSize);
			} catch (ObjectAlreadyExistsException e) {
				throw new SfSystemException(e);
			}
			storedFileKey = storedFileDO.getId();
		}
		return storedFileKey;
	}
	/**
	 * Registers RBAC operation definitions for an application's permissions. The "Pluggable"
	 * application definition is fetched, after mapping the PluggableLinkType object type to it if
	 * it was not yet known, and its "PluggableLink" object type is reused or created with prefix
	 * "prpl". Each permission is read into it and added to PluggableLinkType under the application
	 * id, and the object type is put back into the definition map.
	 */
	public void createOperationDefs( String intAppId) throws NoSuchObjectException {

		ApplicationDefIF appDef = appRegistryService
				.getApplicationDef("Pluggable");
		// When the definition is missing, the object type is mapped to "Pluggable" in the registry
		// and the definition is fetched again.
		if (appDef == null) {
			appRegistryService.getObjectTypeApplicationMap().put(
					PluggableLinkType.getObjectType(), "Pluggable");
			appDef = appRegistryService.getApplicationDef("Pluggable");
		}
		// The "PluggableLink" object type definition is shared by all applications, so each call
		// adds this application's operations to it.
		ObjectTypeDef objDef = appDef.getObjectTypeDef("PluggableLink");

		if (objDef == null) {
			objDef = new ObjectTypeDef();
			objDef.setObjectTypePrefix("prpl");
			objDef.setObjectTypeName("PluggableLink");
		}

		try {
			// A NoResultException from this lookup becomes NoSuchObjectException with the
			// application id.
			Collection<IAPermission> permissions = iAPermissionRepo.findAllPermissions(intAppId);
	        for(IAPermission p : permissions) {
				objDef.readObjectTypeDefFromDb(p.getPermission(), "", "");
				// PluggableLinkType keeps a process-wide list of operations per application id;
				// updateIntegratedAppPermissions clears it before calling here again.
				PluggableLinkType.addOperation(intAppId, p.getPermission());
			}
			objDef.setApplicationDef(appDef);
			// The put replaces whatever object type definition was stored under "PluggableLink"
			// with the one updated above.
			appDef.getObjectTypeDefs().put("PluggableLink", objDef);
		} catch (NoResultException e) {
			throw new NoSuchObjectException(intAppId);
		}
	}
	
	/**
	 * Lists every application without admin-permission filtering.
	 */
	public PluggableComponentList listPluggableComponents() throws RBACPermissionDeniedException {
		return listPluggableComponents(false);
	}

	/**
	 * Lists applications of one category, ordered by name. The name is trimmed and lowercased;
	 * "generic" matches rows in that category OR any base application, while every other category
	 * matches only its non-base applications. For example " Build " selects category "build" with
	 * isBaseApp false. With checkPermission the list is filtered by admin permission and an empty
	 * result throws RBACPermissionDeniedException.
	 */
	public PluggableComponentList listPluggableComponents(String categoryName, boolean checkPermission) throws RBACPermissionDeniedException {
		PluggableComponentFields fields = new PluggableComponentFields();
		Query query = PluggableComponentList.getBaseQuery(fields);

		String category = categoryName.trim().toLowerCase();
		// Base applications are shown under "generic" whatever their stored category.
		if ("generic".equals(category)) {
			OrCombiner orCombiner = new OrCombiner();
			orCombiner.add(new EqualityClause((query
					.getFieldElement("category")),
					EqualityClause.EQUALS, category));
			orCombiner.add(new EqualityClause((query
					.getFieldElement("isBaseApp")),
					EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
			query.addWhere(orCombiner);
		} else {
			query.addWhere(new EqualityClause((query
					.getFieldElement("category")),
					EqualityClause.EQUALS, category));
			query.addWhere(new EqualityClause((query
					.getFieldElement("isBaseApp")),
					EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		}

		// Results are sorted by name whichever branch built the filter.
		query.addOrderByColumn(query.getFieldElement("name"));
		PluggableComponentList list = (PluggableComponentList) query
				.execute(new PluggableComponentList());
		if (checkPermission) {
			return listPluggablesWithAdminPermission(list);
		}
		return list;
	}
	
	/**
	 * Collects every prefix in use: the comma-separated prefixes on all applications plus every
	 * prefix row on project links. The Set removes duplicates; with upperCase, "ab,Cd" on an
	 * application and "ab" on a link give {"AB","CD"}.
	 */
	public Set<String> listAllPrefixes(boolean upperCase) {
		Set<String> allPrefixes = new HashSet<String>();
		
		// The unfiltered listing is used; a permission denial here is only logged and the project
		// prefixes are still collected.
		try {
		PluggableComponentList<PluggableComponentRow> plugList = listPluggableComponents();
		for (PluggableComponentRow pluggableComponentRow : plugList) {
			if (upperCase) {
				Collections.addAll(allPrefixes, pluggableComponentRow.getPrefix().toUpperCase().split(","));
			} else {
				Collections.addAll(allPrefixes, pluggableComponentRow.getPrefix().split(","));
			}
		}} catch (@SuppressWarnings("unused") RBACPermissionDeniedException e) {			
			smLogger.debug("RBACPermissionDeniedException when obtaining prefix for listAllPrefixes()");			
		}
		
		// Selects the prefix column of all prefix association rows with no filter.
		PluggablePrefixAssociationComponentFields prefixFields = new PluggablePrefixAssociationComponentFields();
		Query query = new Query();
        FieldElement prefixField = query.addMember(prefixFields.prefix(), "linkprefix");      
		query.addSelect(prefixField);
		// selectSingle returns the single selected column as a list of strings.
		List<String> projPrefixList = query.selectSingle(null);
		for (String projPrefix : projPrefixList) {
			if (upperCase) {
				allPrefixes.add(projPrefix.toUpperCase());
			} else {
				allPrefixes.add(projPrefix);
			}
		}
		return allPrefixes;
	}
	
	/**
	 * Lists every project link with no project filter or permission check; the post-processor
	 * fills in link data on each row.
	 */
	public LinkPluggableComponentList listProjectPluggableComponents() throws RBACPermissionDeniedException {
		LinkPluggableComponentFields fields = new LinkPluggableComponentFields();
		Query query = LinkPluggableComponentList.getBaseQuery(fields);
		
		PostProcessor postProcessor = null;
		// The post-processor runs on the executed rows, after the query fetches them.
		query.addPostProcessor(new LinkPluggableDataComponentPostProcessor());
		return (LinkPluggableComponentList) query.execute(new LinkPluggableComponentList());
	}

	/**
	 * Lists the application links of one project. The project must resolve to a path, otherwise
	 * NoSuchObjectException with the key's guid. A view-permission check is added to the query
	 * unless ignoreCheck is set or the project is the projects branch itself.
	 */
	public LinkPluggableComponentList listPluggableComponents(
			ProjectKey projectKey,
			boolean ignoreCheck) throws RBACPermissionDeniedException, NoSuchObjectException {
		ProjectPath projectPath = null;
		try {
			projectPath = this.coreService.getProjectPath(projectKey);
		} catch (NoSuchObjectException e) {
			throw new NoSuchObjectException(projectKey.getGuid(), e);
		}
		LinkPluggableComponentFields linkPlugCompFields = new LinkPluggableComponentFields();
		Query query =LinkPluggableComponentList.getBaseQuery(linkPlugCompFields);
				

		FieldElement projectId = query.getFieldElement("project");
		query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS,projectKey.getGuid()));
		ProjectKey sitePluggable = coreService.getProjectKey(
				ProjectPath.PROJECTS_BRANCH);
		// The projects branch project is never permission-filtered here, even when ignoreCheck is
		// false.
		if (!ignoreCheck && !sitePluggable.equals(projectKey)) {
			accessControlService.addPermissionCheckToQuery(query, linkPlugCompFields.project(), query.getFieldElement("projectPathString"), projectPath, ProjectType.CATEGORY_VIEW.VIEW);
		}
		query.addPostProcessor(new LinkPluggableDataComponentPostProcessor());
		return (LinkPluggableComponentList) query.execute(new LinkPluggableComponentList());	
	}
	
	/**
	 * Applies the view-permission check.
	 */
	public LinkPluggableComponentList listPluggableComponents(
			ProjectKey projectKey) throws RBACPermissionDeniedException, NoSuchObjectException {
		return listPluggableComponents(projectKey, false);
	}
		
	
	/**
	 * Resolves a prefix to its first project link, then that link's application; the DO is built
	 * without a project id, so no project-specific values are included.
	 */
	public PluggableComponentDO getPluggableAppData(String prefix) throws NoSuchObjectException {
		
		IAProjectAssociation local = getLinkPluggableComponentLocal(prefix);
		IntegratedApplication pluggableLocal;
		
		pluggableLocal = getPluggableHandle(new PluggableComponentKey(local.getPluggableId()));
		
		return IntegratedApplicationDataUtil.getPluggableComponentDO(pluggableLocal, null);
	}
	
	/**
	 * Builds the DO with the given project id, so project-level parameter values are included.
	 */
	public PluggableComponentDO getPluggableAppData(PluggableComponentKey pluggableAppKey,  String projectId) throws NoSuchObjectException {
		
				    
		IntegratedApplication pluggableAppLocal;
		try {
			pluggableAppLocal = iAppRepo.find(pluggableAppKey.getGuid());
		} catch (NoResultException e) {
			throw new NoSuchObjectException(pluggableAppKey.getGuid());
		}
		return IntegratedApplicationDataUtil.getPluggableComponentDO(
							pluggableAppLocal, projectId);
     }
	
	
	
  /**
   * Finds a permission by application id and permission name; a miss becomes NoSuchObjectException
   * naming both.
   */
  public PluggablePermissionDO getPluggablePermissionAppData(String plugId, String permission) throws NoSuchObjectException {
		
	  
		IAPermission local = null;
		try {
		local = iAPermissionRepo.findByPluggableIdAndPermission(plugId, permission);
		} catch (NoResultException fe) {
			throw new NoSuchObjectException("Cannot get Permission for plugid:" + plugId + " and permission: "+ permission , fe);
		}
		return IntegratedApplicationDataUtil.getPluggablePermissionDO(local);
	}
  
  /**
   * Finds a permission by its own id.
   */
  public PluggablePermissionDO getPluggablePermissionAppData(String permissionId) throws NoSuchObjectException {

	  IAPermission local = null;
	  try {
		local = iAPermissionRepo.find(permissionId);
	  } catch (NoResultException fe) {
		throw new NoSuchObjectException("Cannot get Permission for permissionId:" + permissionId , fe);
      }
	  return IntegratedApplicationDataUtil.getPluggablePermissionDO(local);
  }
  
  /**
   * Keys of the incoming map are application ids; its values are ignored. Each id maps to a
   * one-element list holding a TreeMap from permission id to permission name, sorted by id; for
   * example id "p1" with permission "a" named "View" gives {"p1": [{"a": "View"}]}. An application
   * whose lookup throws NoResultException is left out, while one with an empty collection maps to
   * an empty map.
   */
  public Map getPlugPermissionByKey(HashMap plugMap) throws NoSuchObjectException{
	  
      String plugId = null;
	  Map plugList = new HashMap();
	  for (Iterator it =plugMap.keySet().iterator();it.hasNext();) {
		  // A fresh TreeMap per application keeps each application's permissions separate and
		  // ordered by id.
		  Map<String,String> permissions = new TreeMap<String,String>();
    	   ArrayList list = null;   
          try {
		         plugId = (String) it.next();
		         Collection<IAPermission> c = iAPermissionRepo.findByPluggableComponentId(plugId);
		         for (Iterator ite = c.iterator();ite.hasNext();) {
			          IAPermission plug = (IAPermission)ite.next();
			          permissions.put(plug.getId() , plug.getPermission());
		}
		      list = new ArrayList();
		      list.add(permissions);
		      plugList.put(plugId,list);
	   }catch (NoResultException e) {
	       }
   }
    return plugList;
}
  
  /**
   * Same shape as getPlugPermissionByKey but with admin permissions only; applications whose admin
   * map is empty are left out, and a NoResultException becomes NoSuchObjectException naming that
   * application id.
   */
  public Map getAdminPlugPermissionByKey(HashMap plugAppMap) throws NoSuchObjectException {
	    
	  	String plugId = null;
	  	Map plugAppPermissionMap = new HashMap();
		
	  Iterator it = plugAppMap.keySet().iterator();
    		while (it.hasNext()) {
	  	    Map<String, String> permissions = new TreeMap<String,String>();
	  	    ArrayList list = null;   
	  		    try {
	  	    		plugId = (String) it.next();
	  	    		Collection<IAPermission> c = iAPermissionRepo.findAdminPermissionByPluggableComponentId(plugId);
	  	    		for (Iterator ite = c.iterator();ite.hasNext();) {
	  		      		IAPermission plug = (IAPermission)ite.next();
	  		      		permissions.put(plug.getId() , plug.getPermission());
	  	    		}
	  	    		list = new ArrayList();
	  	    		list.add(permissions);
	  	    		// An application without admin permissions gets no entry instead of an empty
	  	    		// list.
	  	    		if(!permissions.isEmpty()) {
	  		      	plugAppPermissionMap.put(plugId,list);
	  		    }
	  	    	} catch (NoResultException e) {
	  	    		throw new NoSuchObjectException(plugId);
	  	    	}
	  			}
	  	    return plugAppPermissionMap;
}
  
  /**
   * The application of the first project link found for any of the comma-separated prefixes.
   */
  public String getPlugIdByPrefix(String prefix) throws NoSuchObjectException {
		
		return getLinkPluggableComponentLocal(prefix).getPluggableId();
}
  
  /**
   * Returns the link id joining a project and an application, or NoSuchObjectException when they
   * are not linked; several callers use this purely as an association test.
   */
  public   String getLinkPluggableComponent(String projectId, String plugId) throws NoSuchObjectException {

		IAProjectAssociation linkPlugLocal=null;
		try {
			
			linkPlugLocal = iAProjectRepo.findByLinkPluggableComponent(projectId, plugId);

		} catch (NoResultException e) {
			throw new NoSuchObjectException("Integrated application '" + plugId
					+ "' is not associated to project '" + projectId + "'");
		} 
		return linkPlugLocal.getId();
	}
  
  /**
   * Returns the project id of a link, or null when the link does not exist, logging the miss as an
   * error.
   */
  public 	String getProjectIdByLinkPlugID(String id) {

	  IAProjectAssociation linkPlugLocal = null;
		try {
			linkPlugLocal = iAProjectRepo.find(id);
		} catch (NoResultException e) {
			smLogger.error(e.getMessage(), e);
		}
		return linkPlugLocal == null ? null : linkPlugLocal.getProject();
  }
  
  /**
   * Returns the base URL of the first application found with the name; an empty result throws
   * NoSuchObjectException.
   */
  public String getBaseUrlByPlugName(String plugName) throws NoSuchObjectException {

		Collection<IntegratedApplication> local ;
		local = iAppRepo.findByPluggableComponentName(plugName);
		for (Iterator iterator = local.iterator(); iterator.hasNext();) {

			IntegratedApplication ia = (IntegratedApplication) iterator.next();
			return ia.getBaseurl();
		}
		throw new NoSuchObjectException(plugName);

	}
  
  /**
   * Probes only the first application with the name by fetching its parameter data, which needs
   * the remote side to answer; an SfSystemException from that means false. No application with the
   * name throws NoSuchObjectException.
   */
  public boolean isPluggableComponentAccessible(String plugName) throws NoSuchObjectException {

		Collection<IntegratedApplication> local ;
		try {
			local = iAppRepo.findByPluggableComponentName(plugName);
			for (Iterator iterator = local.iterator(); iterator.hasNext();) {

				IntegratedApplication ia = (IntegratedApplication) iterator.next();
				// try to get config parameter data to make sure service is alive and we can talk with IAF
				try{
					// The result is discarded; only whether the call succeeds matters.
					IntegratedApplicationDataUtil.getPluggableComponentParameterData(ia, null);
					return true;
				} catch (SfSystemException e) {
					return false;
				}
			}
		} catch (@SuppressWarnings("unused") NoResultException e){

		}
		throw new NoSuchObjectException(plugName);


	}  
  
  /**
   * Follows a link to its application and returns the base URL.
   */
  public String getBaseUrlByLinkId(String linkId) throws NoSuchObjectException {
	  	
		IAProjectAssociation linkPlugLocal=null;
		IntegratedApplication plug;
		try {
			linkPlugLocal = iAProjectRepo.find(linkId);
			
			plug = iAppRepo.findById(linkPlugLocal.getPluggableId());
			 
		} catch (NoResultException e) {
			// The exception names the link id when the link itself is missing, and the application
			// id when only the application is missing.
			throw new NoSuchObjectException(linkPlugLocal == null ? linkId : linkPlugLocal.getPluggableId());
		}

		return plug.getBaseurl();

	}
  
  /**
   * For each application with the name, in repository order, looks for its link in the given
   * project and returns the first link id found. A NoResultException from either lookup becomes
   * NoSuchObjectException with the name.
   */
  public String getLinkIdByPlugName(String projectKey , String plugName) throws NoSuchObjectException {

		Collection<IntegratedApplication> local ;
		IAProjectAssociation linkPlugLocal=null;
		try {
			  local = iAppRepo.findByPluggableComponentName(plugName);
			  for(Iterator it = local.iterator();it.hasNext();) {
				 
				  IntegratedApplication  plugLocal = (IntegratedApplication)it.next();
				  if(plugLocal!= null) {
					  
					  linkPlugLocal = iAProjectRepo.findByLinkPluggableComponent(projectKey, plugLocal.getId());
					  
					  if(linkPlugLocal != null )
						  return linkPlugLocal.getId();
				  }
			  }
		} catch (NoResultException e) {
			throw new NoSuchObjectException(plugName);
		}  
	  
		if(linkPlugLocal == null)
			throw new NoSuchObjectException(plugName);
		else
		 return null;
	}

  /**
   * Returns the stored file data of the application's icon, or null when no icon id is set.
   */
  public StoredFileDO getPluggableApplicationIconData(PluggableComponentKey pluggableComponentKey)
		    throws NoSuchObjectException {
		IntegratedApplication iApp = getPluggableHandle(pluggableComponentKey);
		StoredFileKey iconKey = getIconKey(iApp);
		if (iconKey == null) {
			return null;
		}
		StoredFileDO storedFile = fileStorageService.getStoredFileData(iconKey);
	    return storedFile;
	}
  
	/**
	 * Follows a link to its application and returns the parameter data for the link's own project,
	 * which may differ from any project id the caller holds.
	 */
	public PluggableComponentParameterDO[] getProjectConfigParameterData(LinkPluggableComponentFolderKey linkPlugKey) throws NoSuchObjectException {
		
		IAProjectAssociation linkPluglocal;
		try {
			linkPluglocal = iAProjectRepo.find(linkPlugKey.getGuid());
		} catch (NoResultException e) {
			throw new NoSuchObjectException(linkPlugKey.getGuid(), e);
		}
		
		String plugId = linkPluglocal.getPluggableId();
		IntegratedApplication plugCompLocal;
		try {
			plugCompLocal = iAppRepo.find(plugId);
		} catch (NoResultException e) {
			throw new NoSuchObjectException(plugId, e);
		}
		
		
		return IntegratedApplicationDataUtil.getPluggableComponentParameterData(plugCompLocal, linkPluglocal.getProject());
	}

	
	/**
	 * Validates submitted project parameters and, when they pass and an application id is given,
	 * forwards them to the remote editProjectConfig. Returns the error map; local errors stop
	 * before the remote call.
	 */
	public NamedValues editProjectConfigurationParameters(
			PluggableComponentParameterDO[] plugCompParamDO,	String plugId, Project project) throws NoSuchObjectException {
		
		NamedValues errMap = new NamedValues();
		
		// A new map is assigned here, so anything added to the earlier one would be discarded.
		errMap = validateConfigParams(plugCompParamDO);
		
		if (!errMap.isEmpty())
			return errMap;
		
		 
		// A null application id yields the empty map without a remote call.
		if (plugId == null)
			return errMap;
		IntegratedAppServiceHelper serviceHelper =
							new IntegratedAppServiceHelper(getPluggableHandle(new PluggableComponentKey(plugId)));
		try {
			// The helper receives errMap and may add entries itself; transport and fault errors
			// are added here through getErrorMessage.
			serviceHelper.callEditProjectConfig(plugCompParamDO, project, errMap);
		} catch (RemoteException e) {
			errMap.putAll(getErrorMessage(e));
		} catch (IntegratedAppFault e) {
			errMap.putAll(getErrorMessage(e));
		}
		
		return errMap;
	}

	/**
	 * Follows a link to its application's name; a miss on either row reports the link guid.
	 */
	public String getProjectIntegratedAppName(LinkPluggableComponentFolderKey key)
			throws NoSuchObjectException {
		IAProjectAssociation linkPlugCompLocal;
		try {
			linkPlugCompLocal = iAProjectRepo.find(key.getGuid());
			return iAppRepo
					.find(linkPlugCompLocal.getPluggableId()).getName();

		} catch (NoResultException e) {
			throw new NoSuchObjectException(key.getGuid(), e);
		}
	}
	
	/**
	 * Parses all provided values and checks the format of each param value. If
	 * an error is encountered, the name of that param is stored along with the
	 * corresponding error and is returned in a NamedValues object.
	 * 
	 * @param paramDO the parameters to check
	 * 
	 * @return the parameter titles mapped to their error keys
	 */
	private NamedValues validateConfigParams(
			PluggableComponentParameterDO[] paramDO) {
		NamedValues errMap = new NamedValues();
		// Null or empty input means nothing to check.
		if ((paramDO == null) || (paramDO.length == 0)) {
			return errMap;
		}
		String emptyValueKey = "error.required";
		String invalidValueKey = "error.invalid";
		String exceedMaxLengthKey = "error.exceed.maxlength";
		for (int i = 0; i < paramDO.length; i++) {
			// snippet parameters are within a namespace, and hence don't need these checks 
			if (SNIPPET.equals(paramDO[i].getParamType())) {
				continue;
			}
			String title = paramDO[i].getTitle();
			String valueType = paramDO[i].getValueType();
			// The submitted value travels in defaultValue and is trimmed before checks.
			String value = paramDO[i].getDefaultValue().trim();
			// A blank value records "error.required" under the parameter title and skips type
			// checks.
			if ("".equals(value)) {
				errMap.put(title, emptyValueKey);
				continue;
			}
			try {
				// Integer and Long both parse as long, so "3000000000" passes for an Integer
				// parameter.
				if (valueType.equals("Integer") || valueType.equals("Long")) {
					Long.parseLong(value);
				} else if (valueType.equals("Float")) {
					// Float.parseFloat also accepts forms such as "1e3" or "NaN".
					Float.parseFloat(value);
				} else {
					// Every other value type is checked only when the display type is TEXT, and
					// only for length; with maxLength 5, "abcdef" records
					// "error.exceed.maxlength".
					if (paramDO[i].getDisplayType()
							.equalsIgnoreCase("TEXT")) {
						if (value.length() > paramDO[i].getMaxLength()) {
							errMap.put(title, exceedMaxLengthKey);							
						}
					}
				}
			} catch (NumberFormatException nfe) {
				// A parse failure records "error.invalid"; because the map is keyed by title, two
				// parameters sharing a title share one entry.
				errMap.put(title, invalidValueKey);
			}
		}
		return errMap;

	}	
  
  	/**
  	 * The project of the first link found for the prefix.
  	 */
  	public String getProjectIdByPrefix(String prefix) throws NoSuchObjectException {

		
		return getLinkPluggableComponentLocal(prefix).getProject();
	}	
  
  	/**
  	 * Joins all prefixes on a link with commas, for example rows "AB" and "CD" give "AB,CD"; no
  	 * rows give an empty string, and a NoResultException becomes NoSuchObjectException with the
  	 * link id.
  	 */
  	public String getPrefixByLinkId(String linkId) throws NoSuchObjectException {
  	  	ArrayList prefixList  = new ArrayList();
  	try {
  		Collection plugPrefixAssoList  = iAPrefixRepo.findAllPluggablePrefixAssociationComponentforIntegration(linkId);
  		Iterator itr = plugPrefixAssoList.iterator();
		while (itr.hasNext()) {
	
			IAPrefixAssociation plugPrefixAssoRow = (IAPrefixAssociation) itr
					.next();
			prefixList.add(plugPrefixAssoRow.getPrefix());
  
		}
  	   } catch (NoResultException e) {
		 throw new NoSuchObjectException(linkId);
		}		
  
		return StringUtils.join(prefixList,',');
	}	
  
  /**
   * Returns the id of the first application found with the name; none, or a NoResultException,
   * throws NoSuchObjectException with the name.
   */
  public String getPlugIdByPlugName(String plugName) throws NoSuchObjectException {

	  Collection<IntegratedApplication> local ;
	  IntegratedApplication  plugLocal=null;
		try {
			  local = iAppRepo.findByPluggableComponentName(plugName);
			  for(Iterator it = local.iterator();it.hasNext();) {
			  plugLocal = (IntegratedApplication)it.next();
			  if(plugLocal != null )
				  return plugLocal.getId();
			  }
		} catch (NoResultException e) {
			throw new NoSuchObjectException(plugName);
		}  
	  
		if(plugLocal == null)
			throw new NoSuchObjectException(plugName);
		else
		 return null;
	}




	/**
	 * Deletes every page component whose setting value is the link id of any link of this
	 * application, across all projects.
	 */
	private void deleteIntegratedAppPCE(String integratedAppId) throws NoSuchObjectException  {
		
		 Collection<IAProjectAssociation> linkLocals = iAProjectRepo.findAllProjectsByPluggableComponentId(integratedAppId);
		
		 for (IAProjectAssociation associationLocal : linkLocals) {
			Collection<PageComponentSetting> settings = pCSRepo.findBySettingValue(associationLocal.getId());
			 
			 for (PageComponentSetting pageComponentSettingLocal:settings) {
				 pageService.deletePageComponent(
						 new PageComponentKey(pageComponentSettingLocal.getComponentId()));
			}
		 }
	}


	/**
	 * Removes all config parameter rows of the application, snippet parameters included; options
	 * of SELECT and RADIO parameters are removed first so none are left pointing at a deleted
	 * parameter.
	 */
	private void deleteIntegratedAppConfigParameters(String integratedAppId) throws EJBException  {
		List<String> paramIds = new ArrayList<String>();
		Collection<IAConfigParam> pluggableComponentParameters = iAConfigParamRepo.findPluggableComponentParameters(integratedAppId);
		for(IAConfigParam paramLocal: pluggableComponentParameters) {
			paramIds.add(paramLocal.getId());
			// Only these two display types carry option rows.
			if ("SELECT".equals(paramLocal.getDisplayType())|| "RADIO".equals(paramLocal.getDisplayType())) { 
			  // Remove values for the parameter
			  Collection<IAConfigParamOption> paramValue = iAConfigParamOptRepo.findPluggableComponentParameterValues(paramLocal.getId());
			  for(IAConfigParamOption paramValueLocal : paramValue) {
				  iAConfigParamOptRepo.remove(paramValueLocal);
			  }
			}
			
  		    iAConfigParamRepo.remove(paramLocal);
		}
	}


	/**
	 * Stores permissions that are new for this application: a permission is skipped when its name,
	 * or its default mapping, already exists for the application. A blank admin-tool flag is
	 * stored as "false", and each stored permission also gets an operation cluster.
	 */
	private void insertIntegratedAppPermission(
			PluggablePermissionDO[] permissionDOs, String plugId)
			throws NoSuchObjectException {
		if (permissionDOs != null) {
			for (PluggablePermissionDO permissionDO : permissionDOs) {
				String permission = permissionDO.getPermission();
				String dapMappedTo = permissionDO.getDapMappedTo();
				String isToolAdmin = permissionDO.getIsAdminTool();
				if (!IntegratedApplicationValidatorUtil.isPermissionExists(plugId, permission) &&
						!IntegratedApplicationValidatorUtil.isDefaultPermissionExists(plugId, dapMappedTo)) {
					// For example an admin flag of "  " or null is stored as "false"; any other
					// text is stored as given.
					isToolAdmin = (isToolAdmin == null || isToolAdmin.trim().length() == 0) ? "false"
							: isToolAdmin;
					iAPermissionRepo.create(plugId, permission, dapMappedTo,
							isToolAdmin);
					// Must come after the create, since addOperationCluster reads the stored
					// permission back to get its id.
					addOperationCluster(plugId, permission);
				}
			}
		}
	}



	/**
	 * Inserts parameter rows and, for each, its option rows keyed by the new parameter's id; null
	 * or empty input does nothing.
	 */
	private void insertIntegratedAppConfigParameters(
			PluggableComponentParameterDO[] plugCompParamDO, PluggableComponentKey key) {
		
		if ((plugCompParamDO == null) || (plugCompParamDO.length == 0)) {
				 return ;
		 }
		
		for (int i = 0; i < plugCompParamDO.length; i++) {
				PluggableComponentParameterDO paramDO = plugCompParamDO[i];
				// Every field is copied from the DO as is, including the param type that marks
				// snippet parameters.
				IAConfigParam param = iAConfigParamRepo.create(key, paramDO.getTitle(),
						paramDO.getName(), paramDO.getDescription(), paramDO
						.getDisplayType(), paramDO.getValueType(),
						paramDO.getMaxLength(), paramDO
						.getDefaultValue(), paramDO.getEditable(), paramDO
						.getParamType());

				// Options are written only when the parameter carries a non-empty option array.
				if ((paramDO.getOptions() != null)
						&& (paramDO.getOptions().length > 0)) {
					PluggableComponentParameterValueDO[] options = paramDO
					.getOptions();
					for (int j = 0; j < options.length; j++) {
						PluggableComponentParameterValueDO option = options[j];
						
						iAConfigParamOptRepo.create(
								new PluggableComponentParameterKey(param.getId()), 
								option.getName(), option.getValue());
					}
				}

			}
			
	}

	/**
	 * Removes snippet rows and their entries in the shared snippet cache, which is keyed by
	 * parameter id; the snippet parameters themselves are removed by
	 * deleteIntegratedAppConfigParameters.
	 */
	private void deleteIntegratedAppConfigSnippets(String integratedAppId)
			throws EJBException {
		Collection<IAConfigSnippet> configSnippet = iAConfigSnippetRepo.findPluggableComponentSnippets(integratedAppId);
	
		IntegratedSnippetsCache snippetsCache = IntegratedSnippetsCache.getInstance();
		for (IAConfigSnippet snippetLocal : configSnippet) {
			 // The cache entry goes first, so the cache stops offering the snippet before its row
			 // disappears.
			 snippetsCache.deleteSnippetToCache(snippetLocal.getPluggableComponentParameterId());
			 iAConfigSnippetRepo.remove(snippetLocal);
		 }
	}
	
	/**
	 * Each parameter of each snippet is stored as a config parameter, with options, then tied to
	 * the snippet's app name and action by its own snippet row, then added to the shared snippet
	 * cache under that app name, action and parameter id.
	 */
	private void insertInteratedAppConfigSnippets(
			PluggableComponentSnippetDO[] snippets,
			PluggableComponentKey key) {
		if (snippets != null) {
			for (PluggableComponentSnippetDO snip : snippets) {
				PluggableComponentParameterDO[] paramDO = snip.getConfigParams();
				for (int i = 0; i < paramDO.length; i++) {
					PluggableComponentParameterDO parameterDO = paramDO[i];
					// Snippet parameters use the same parameter table as ordinary ones; only their
					// param type sets them apart.
					IAConfigParam param = iAConfigParamRepo.create(key, parameterDO
							.getTitle(), parameterDO.getName(), parameterDO
							.getDescription(), parameterDO.getDisplayType(),
							parameterDO.getValueType(), parameterDO.getMaxLength(),
							parameterDO.getDefaultValue(), parameterDO
									.getEditable(), parameterDO.getParamType());
					if ((parameterDO.getOptions() != null)
							&& (parameterDO.getOptions().length > 0)) {
						PluggableComponentParameterValueDO[] options = parameterDO
								.getOptions();
						for (int j = 0; j < options.length; j++) {
							PluggableComponentParameterValueDO option = options[j];
							iAConfigParamOptRepo.create(new PluggableComponentParameterKey(
									param.getId()), option.getName(), option
									.getValue());
						}
					}
					// One snippet row per parameter, so a snippet with three parameters yields
					// three snippet rows.
					iAConfigSnippetRepo.create(key, snip.getAppName(),
							snip.getAction(), new PluggableComponentParameterKey(
									param.getId()));
					// Add snippet data to the snippet cache
					 IntegratedSnippetsCache.getInstance().addSnippetToCache(snip.getAppName(), snip.getAction(),
							 new PluggableComponentParameterKey(param.getId()).getGuid());
					 
				}
			}
		}
	}


	/**
	 * Removes every message resource row of the application.
	 */
	private void deleteIntegratedAppResourceBundles(String integratedAppId) throws EJBException {
	
		 Collection<IAMessageResource> messageResource = iAMessageResourceRepo.findMessageResourceStringsByIntegratedApplication(integratedAppId);
		 for (IAMessageResource appMessageLocal : messageResource) {
			 iAMessageResourceRepo.remove(appMessageLocal);
		 }
	}

	
	/**
	 * One row per locale and key of each bundle; a null array does nothing.
	 */
	private void insertIntegratedAppResourceBundles(
			IntegratedAppResourceBundleDO[] bundleDO, PluggableComponentKey componentKey) {
		if (bundleDO != null) {
			for (IntegratedAppResourceBundleDO b : bundleDO) {
				// The resources are expected to be a HashMap; other Map types fail this cast.
				HashMap<String, String> messageResources = (HashMap<String, String>)b.getResources();
				
				for (String key : messageResources.keySet()) {
					iAMessageResourceRepo.create(componentKey, b.getLocale(), key, messageResources
							.get(key));
				}
			}
		}
	}

	
	
	/**
	 * Reconciles stored permissions with the submitted list by permission name, and does nothing
	 * when that list is null. Matching pairs update the stored row in place and drop out of both
	 * lists; leftover stored permissions lose their clusters, role operations and row; leftover
	 * new ones are created with clusters. For example stored {View, Edit} and new {View, Admin}:
	 * View is updated, Edit deleted, Admin created. Operation definitions are then rebuilt from
	 * scratch.
	 */
	private void updateIntegratedAppPermissions(PluggablePermissionDO[] permissionDO,
				String integratedAppId) throws EJBException, NoSuchObjectException {
		if (permissionDO != null) {
			// Cached display permissions are dropped first so later reads see the new permission
			// set.
			UserDisplayPermissionCache.clear();
			Collection<IAPermission> permissions = iAPermissionRepo.findAllPermissions(integratedAppId);
			// existing permissions (those that have not changed) will cancel
			// with the
			// same passed-in permissionVO entry and be removed when done.
			// Remaining existing permission values will be deleted and the
			// remaining
			// permission VOs
			// will be created.
			ArrayList<PluggablePermissionDO> newPermissions = new ArrayList(Arrays.asList(permissionDO));
			// Removal goes through the iterators so both lists can shrink while being walked.
			for (Iterator<PluggablePermissionDO> itNewPermissions = newPermissions.iterator(); itNewPermissions.hasNext();) {
				final PluggablePermissionDO newPermission = itNewPermissions
						.next();
				for (Iterator<IAPermission> permIter = permissions.iterator(); permIter.hasNext();) {
					final IAPermission permissionLocal = permIter.next();
					if (permissionLocal.getPermission().equals(
							newPermission.getPermission())) {
						String dapMappedTo = newPermission.getDapMappedTo();
						// A blank default mapping keeps the stored one, while the admin flag below
						// is always overwritten.
						if (dapMappedTo != null && !dapMappedTo.equals("")) {
						  permissionLocal.setDapMappedTo(newPermission.getDapMappedTo());
						}
						permissionLocal.setIsToolAdmin(newPermission.getIsAdminTool());
						// found a matching permission: cancel the two
						permIter.remove();
						itNewPermissions.remove();
						// iterator has moved to the next permission - get out
						break;
					}
				}
			}
			// for all remaining old permissions...
			for ( IAPermission permissionLocal : permissions) {
					// find and delete any corresponding operation clusters that contain permissions (as operations)
					// associated with this plugin
				
					try {
						// Cluster names follow the "pluggable_" plus permission id form that
						// addOperationCluster uses, so only this permission's clusters are found.
						Collection<OperationCluster> operationClusters = operationClusterRepo.findDefaultByName("pluggable_"+permissionLocal.getId());
						for(OperationCluster operationClusterLocal: operationClusters) {
							// Role operations are read per role of each cluster and removed when
							// both their name and category equal the permission name.
							Collection<RoleOperation> roleOperations = roleOpRepo.findByRole(operationClusterLocal.getRole().getId()); 
							for(RoleOperation roleOperation: roleOperations) {
								if(roleOperation.getOperationName().equals(permissionLocal.getPermission())&& roleOperation.getOperationCategory().equals(permissionLocal.getPermission()))
								  roleOpRepo.remove(roleOperation);
							}
							
							// The cluster is removed after its matching role operations.
							operationClusterRepo.remove(operationClusterLocal);
						}
					} catch(NoResultException e) {
						
					}
				
				// The permission row goes last, after everything that referred to it.
				iAPermissionRepo.remove(permissionLocal);
			}
			// for the remaining new permissions...
			for (Iterator ite = newPermissions.iterator(); ite
					.hasNext();) {
				final PluggablePermissionDO newPermission = (PluggablePermissionDO) ite
						.next();
				String isToolAdmin = newPermission.getIsAdminTool();
				// Same blank-to-"false" rule for the admin flag as in
				// insertIntegratedAppPermission.
				isToolAdmin = (isToolAdmin == null || isToolAdmin.trim()
						.length() == 0) ? "false" : isToolAdmin;
				iAPermissionRepo.create(integratedAppId, newPermission.getPermission(),
						newPermission.getDapMappedTo(), isToolAdmin);
				addOperationCluster(integratedAppId, newPermission
						.getPermission());
			}			
			// The registry is cleared for this application and refilled from the current rows, so
			// removed permissions no longer show up as operations.
			PluggableLinkType.removeAllOperations(integratedAppId);
			createOperationDefs(integratedAppId);
		}


	}


	/**
	 * Adds each given prefix as a prefix row on every existing link of the application; nothing
	 * checks for a row already there at this point.
	 */
	private void addPrefixesToProject(List<String> newPrefixes, IntegratedApplication componentLocal)
						throws ObjectAlreadyExistsException {
		
			    
				Collection currentLinkPluggableComponents  = iAProjectRepo.findAllProjectsByPluggableComponentId(componentLocal.getId());
				for(Iterator itt = currentLinkPluggableComponents.iterator();itt.hasNext();) {
					
					IAProjectAssociation linkPlugLocal = (IAProjectAssociation)itt.next();
					
					// Every new prefix goes to every link, so three links and two new prefixes
					// give six rows.
					for (String prefix : newPrefixes) {
					    iAPrefixRepo.create(new LinkPluggableComponentFolderKey(linkPlugLocal.getId()),
											prefix);
					}
				}
	}


	/**
	 * Registers an operation cluster for one stored permission. The permission row is read back to
	 * get its id, the operation uses the permission name as both name and category under the
	 * application id, and the cluster is named "pluggable_" plus the permission id.
	 */
	public void addOperationCluster(String plugId, String permission) throws NoSuchObjectException {
		
		    PluggablePermissionDO ppermDO = getPluggablePermissionAppData(plugId, permission);
		    ObjectType objType = new PluggableLinkType();
			Operation thisOp = new Operation(objType,
					permission, permission,
					"Pluggable Applications Permission",
					"Pluggable Applications Permission.", plugId);

			OperationClusterUtil.addCluster(
					"pluggable_" + ppermDO.getId().getGuid(),
					new Operation[] { thisOp });
	}


	/**
	 * Validates the descriptor data against the existing application before editing it.
	 */
	public void validateAndEditIntegratedApplication(PluggableComponentDO plugCompDO)
			throws NoSuchObjectException, IntegratedAppDisabledException, InvalidDeploymentProperties,
			InvalidApplicationProperties {
		
       IntegratedApplication local = getPluggableHandle(plugCompDO.key());
       IntegratedApplicationValidatorUtil.validate(IntegratedApplicationDataUtil.getDeploymentProperties(plugCompDO),
       			IntegratedApplicationDataUtil.getApplicationProperties(plugCompDO), local);		   
       
       editIntegratedApplication(plugCompDO,local);
	}

	
	/**
	 * Edits without descriptor validation.
	 */
	public void editIntegratedApplication(PluggableComponentDO plugCompDO) throws NoSuchObjectException, IntegratedAppDisabledException {
		   
		IntegratedApplication local = getPluggableHandle(plugCompDO.key());
		 
		editIntegratedApplication(plugCompDO,local);
	}
	
	/**
	 * Applies a submitted DO to an existing application. Disabled applications are rejected.
	 * Scalar fields are copied and the category reconciled; page components are deleted when they
	 * stop being required; parameters, snippets and resource bundles are deleted and recreated
	 * from the DO; permissions are reconciled; added prefixes are put on every link; and the
	 * remote editProjectConfig is called for the root project. Repository and lookup failures
	 * become SfSystemException.
	 */
	private void editIntegratedApplication(PluggableComponentDO plugCompDO, IntegratedApplication componentLocal)
			throws NoSuchObjectException, IntegratedAppDisabledException {
		if(componentLocal.getEnabled() == false)
	       throw new IntegratedAppDisabledException(componentLocal.getId()); 
		// Boolean.valueOf treats only "true", in any case, as true, so null or any other text
		// counts as false.
		boolean oldPCERequired = Boolean.valueOf(componentLocal.getIsPageComponentRequired()).booleanValue();
		boolean newPCERequired = Boolean.valueOf(plugCompDO.getIsPageComponentRequired()).booleanValue();
		
		String integratedAppId = componentLocal.getId();
		
		String adminUrl = plugCompDO.getAdminurl();
		if (adminUrl != null && adminUrl.equals(""))
		    adminUrl = null;
		String serviceType = plugCompDO.getServiceType();
		if (serviceType == null || serviceType.trim().length() == 0)
		    serviceType = DEFAULT_SERVICE_TYPE;
		
		// Must run before setPrefix below, which overwrites the old prefix it compares against.
		List<String> addedPrefixList = getAddedPrefixes(componentLocal.getPrefix(), plugCompDO.getPrefix());
		componentLocal.setBaseurl(plugCompDO.getBaseurl());
		componentLocal.setAdminUrl(adminUrl);
		componentLocal.setDescription(plugCompDO.getDescription());
		componentLocal.setEndPoint(plugCompDO.getEndpoint());
		componentLocal.setGoUrl(plugCompDO.getGourl());
		componentLocal.setPrefixInXml(plugCompDO.getPrefixinxml());
		componentLocal.setIsScmRequired(plugCompDO.getIsScmRequired());
		// The application is always left enabled after an edit; disabled ones were rejected above.
		componentLocal.setEnabled(true);
		componentLocal.setPrefix(plugCompDO.getPrefix());
		componentLocal.setIsPageComponentRequired(plugCompDO.getIsPageComponentRequired());
		componentLocal.setPceInputType(plugCompDO.getPceInputType());
		componentLocal.setPceDescription(plugCompDO.getPceDescription());
		componentLocal.setPceResultFormat(plugCompDO.getPceResultFormat());
		componentLocal.setPceTitle(plugCompDO.getPceTitle());
		componentLocal.setIdPattern(plugCompDO.getIdPattern());
		// A null icon key on the DO clears the stored icon id.
		setIconKey(plugCompDO.getIconKey(), componentLocal);
		componentLocal.setServiceType(serviceType);
		componentLocal.setIsBaseApp(plugCompDO.getIsBaseApp());
		componentLocal.setIsSearchSupported(plugCompDO.getIsSearchSupported());
		componentLocal.setLicense(plugCompDO.getLicense());
		
		try {
			// Takes the current category id and the new category name; the helper decides whether
			// to reuse, rename, delete or create a category row.
			IntegratedAppCategory iAppCat = validateToGetOrCreateCategory(componentLocal.getCategory(), plugCompDO.getCategory());
			componentLocal.setCategory(new IntegratedAppCategoryKey(iAppCat.getId()).getGuid());
			// Page components are deleted only on a change from required to not required.
			if (oldPCERequired != newPCERequired && !newPCERequired) {
				deleteIntegratedAppPCE(integratedAppId);
			}
			// edits of the DO are the new versions and therefore will 
			// overwrite the old versions.  This keeps us from having to do
			// any complicated matching up of existing vs. modified vs. new
			// parameter values.  All old versions are deleted and then 
			// every parameter value is recreated from the DO.

			// Delete old values
			// a) Delete any related values
			deleteIntegratedAppConfigParameters(integratedAppId);
			// Global parameters first, then project-level ones, mirroring creation.
			insertIntegratedAppConfigParameters(plugCompDO.getGlobalConfigParameters(),
					new PluggableComponentKey(componentLocal.getId()));
			insertIntegratedAppConfigParameters(plugCompDO.getConfigParameters(),
					new PluggableComponentKey(componentLocal.getId()));

			// Do the same for ConfigSnippets...
			// a) Delete any joined ConfigParams
			deleteIntegratedAppConfigSnippets(integratedAppId);
			// Parameters are deleted before snippets, and both are recreated from the DO.
			insertInteratedAppConfigSnippets(
					plugCompDO.getSnippetParameters(),
					new PluggableComponentKey(componentLocal.getId()));
			// Do the same for ResourceBundles...
			// a) Delete any joined ResourceStrings
			deleteIntegratedAppResourceBundles(integratedAppId);
			insertIntegratedAppResourceBundles(
					plugCompDO.getResourceBundles(), new PluggableComponentKey(componentLocal.getId()));
			// Do the same for Permissions
			updateIntegratedAppPermissions(plugCompDO.getPermissions(), integratedAppId);
			
			// Adds only prefixes that were not in the old prefix string; removed prefixes are not
			// taken off existing links here.
			addPrefixesToProject(addedPrefixList, componentLocal);
			// The current prefix value is removed and re-added in the shared prefix set.
			PluggablePrefixUtil.getInstance().removePrefixFromAssociatedPrefixes(componentLocal.getPrefix());
			PluggablePrefixUtil.getInstance().addPrefixToAssociatedPrefixes(componentLocal.getPrefix());
			
			NamedValues errMap = new NamedValues();
            // The remote side is told about the new application-level settings through the root
            // project's config.
            Project projectLocal = this.coreService.getProjectLocal(coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH));
            
            //Call edit project Config since we updated pluggable level settings
            IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(componentLocal);
            // Remote errors and faults are ignored, and errMap is never read, so the edit stands
            // whatever the remote side answers.
            try {
           	  serviceHelper.callEditProjectConfig(IntegratedApplicationDataUtil.getPluggableComponentParameterData(componentLocal, projectLocal.getId()), projectLocal, errMap);
            } catch(@SuppressWarnings("unused") RemoteException e) {
          
            } catch (@SuppressWarnings("unused") IntegratedAppFault fault) {
            }
		} catch (EJBException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}  catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
			
		}
	}


	/**
	 * Splits both comma lists and returns the new entries not in the old list, in new-list order;
	 * for example old "AB,CD" and new "CD,EF" give ["EF"].
	 */
	private List<String> getAddedPrefixes(String oldPrefix, String newPrefix) {
		List<String> oldList =  new ArrayList<String>();
		oldList.addAll(Arrays.asList(oldPrefix.split(",")));
		List<String> newList =  new ArrayList<String>();
		newList.addAll(Arrays.asList(newPrefix.split(",")));
		newList.removeAll(oldList);
		return newList;
	}


	/**
	 * Returns the application id of a link, or NoSuchObjectException with the link id.
	 */
	public String findIntegratedAppIdByLinkId(String linkId) throws NoSuchObjectException {
		try {
			IAProjectAssociation local = iAProjectRepo.find(linkId);
			return local.getPluggableId();

		} catch (NoResultException e) {
			throw new NoSuchObjectException(linkId);
		}
	}


	/**
	 * Returns the project ids of the application's links, duplicates kept. A null application id,
	 * or one with no links, returns null rather than an empty list.
	 */
	public List getProjectsByIntegratedAppId(String integratedAppId)
			throws NoSuchObjectException {

		IAProjectAssociation linkLocal = null;
		List projList = null;
		try {

			if (integratedAppId != null) {
				Collection<IAProjectAssociation> projLocal = iAProjectRepo.findByProjectsPluggableComponentId(integratedAppId);
				for(Iterator itt = projLocal.iterator();itt.hasNext();) {
					linkLocal = (IAProjectAssociation)itt.next();
					if (linkLocal != null) {
						// The list is created lazily on the first non-null link.
						if (projList == null) {
							projList = new ArrayList();
						}
						
						projList.add(linkLocal.getProject());
					}
				}
			}

			return projList;

		} catch (NoResultException e) {
			throw new NoSuchObjectException("Integrated AppId : "
					+ integratedAppId, e);
		}
	}

    /**
     * Returns the page component input type of the first application with the name.
     */
    public String getPCEInputTypeByPlugName(String plugName) throws NoSuchObjectException {

		 
		Collection<IntegratedApplication> local ;
		IntegratedApplication  plugLocal=null;
		try {
			local = iAppRepo.findByPluggableComponentName(plugName);
			for(Iterator it = local.iterator();it.hasNext();) {
				 
					  plugLocal = (IntegratedApplication)it.next();
					  if(plugLocal != null )
						  return  plugLocal.getPceInputType();
			}
		} catch (NoResultException e) {
			throw new NoSuchObjectException(plugName);
		}  	  

    	// With no application found the result is a single space, not null or an exception.
    	return " ";

    }
      
    /**
     * A null or empty default mapping returns null without a lookup; otherwise the matching
     * permission name, or NoSuchObjectException.
     */
    public String getPermissionByDefaultMappedTo(String plugId, String dapMappedTo) throws NoSuchObjectException {
    	try {
    		if (dapMappedTo == null || dapMappedTo.equals("")) {
				return null;
			} else 
    		return iAPermissionRepo.findByPlugIdAndDefaultPerm(plugId, dapMappedTo).getPermission();
			
		} catch (NoResultException e) {
		  throw new NoSuchObjectException("IntegratedApp Id not found"+plugId);
		}
    	
    }
    
    /**
     * Switches an application's enabled flag and records an audit entry with old and new status as
     * "Enabled" or "Disabled". Asking for the current state writes nothing and no audit entry.
     */
    public void enableOrDisableAnIntegratedApplication(String plugId, boolean isEnable) throws NoSuchObjectException{
    	try {
    		IntegratedApplication local = iAppRepo.find(plugId);
    		if(local.getEnabled() != isEnable) {
    		  // Both strings are computed from the current flag before setEnabled changes it; for
    		  // an enabled row being disabled they are "Enabled" then "Disabled".
    		  String oldStatus =  local.getEnabled() ? "Enabled" : "Disabled";
    		  String newStatus = local.getEnabled() ? "Disabled" : "Enabled";
    		  AuditChange change = new AuditChange("status",
    					AuditingPropertyType.STRING, oldStatus, newStatus);
    		  final Collection auditChanges = new ArrayList();
    		  auditChanges.add(change);
    		  local.setEnabled(isEnable);
    		  // The audit entry is keyed by the application id with operation name
    		  // "updateIntegratedApp".
    		  auditingService.createAuditEntry(new PluggableComponentKey(local.getId()), "updateIntegratedApp",
    					auditChanges, "changed status of the integrated application",
    					AuditChangeStatus.SET);
    		  }
    		
    	} catch(NoResultException e) {
    		throw new NoSuchObjectException(plugId, e);
    	}
    }
	

	/**
	 * Removes an application without forcing, so each link's remote project config is deleted too.
	 */
	public void deleteIntegratedApplication(String plugId) throws NoSuchObjectException {
		deleteIntegratedApplication(plugId, false);
	}

	/**
	 * Deletes an application and everything tied to it, in order: parameters, snippets,
	 * permissions, resource bundles, every project link via removeProjectIntegratedApplication,
	 * queue data for the fixed-name application, its prefixes in the shared set, its category when
	 * no other application uses it and it is not "generic", and finally the application row.
	 */
	public void deleteIntegratedApplication(String plugId, boolean isForceDelete) throws NoSuchObjectException {
		// Parameters go before snippets, matching the pattern of the edit path.
		deleteIntegratedAppConfigParameters(plugId);
		deleteIntegratedAppConfigSnippets(plugId);

		// Permission rows are removed directly here, without touching operation clusters or the
		// PluggableLinkType registry.
		Collection<IAPermission> permissions = iAPermissionRepo.findAllPermissions(plugId);
		for (final IAPermission permissionLocal : permissions) {
			iAPermissionRepo.remove(permissionLocal);
		}
		deleteIntegratedAppResourceBundles(plugId);
		
		// isForceDelete is passed through to every link removal.
		Collection<IAProjectAssociation> projectAssociation = iAProjectRepo.findAllProjectsByPluggableComponentId(plugId);
		for (IAProjectAssociation associationLocal : projectAssociation) {
			removeProjectIntegratedApplication(new LinkPluggableComponentFolderKey(associationLocal.getId()), 
					 		(Project)coreService.getProjectHandle(new ProjectKey(associationLocal.getProject())), isForceDelete);
		}
	
			//remove data from integration data table
			try {
			// Only the fixed-name application's removal clears the system user's queue records.
			if (getPlugIdByPlugName("EventQ").equals(plugId)) {
		        removeOrchQueueRecsFromIntegratedDataValue();
		      }
	    } catch (NoSuchObjectException ex) {
		   smLogger.info(ex.getMessage());
        }
		// Read after the links are gone, because only its prefix and category are still needed.
		IntegratedApplication intApplication = iAppRepo.find(plugId);
		// Splitter keeps empty pieces, so "AB,,CD" also tries to remove an empty prefix.
		List<String> prefixList = Lists.newArrayList(Splitter.on(",").split(intApplication.getPrefix()));
				
		for (String prefix: prefixList) {
			PluggablePrefixUtil.getInstance().removePrefixFromAssociatedPrefixes(prefix);
		}
		Collection integratedAppCollection = iAppRepo.findByPluggableComponentByCategory(intApplication.getCategory());
		// A count of one means this application, not yet removed, is the category's only member.
		if (integratedAppCollection != null && integratedAppCollection.size() == 1) {
			 IntegratedAppCategory categoryLocal = iACategoryRepo.find(intApplication.getCategory());
			 if (!"generic".equals(categoryLocal.getCategory())) {
			   iACategoryRepo.remove(categoryLocal);
			 }
		}
 	    // The application row is removed last, after everything that referred to it.
 	    iAppRepo.remove(intApplication);
	}

	/**
	 * Copies a source project's application links to a target project. Source links are listed
	 * without a permission check, and only enabled applications are copied. A target under the
	 * templates branch gets a remote template creation followed by a normal enable; any other
	 * target takes parameters and prefix from the template parameter store, is checked for
	 * duplicate prefixes and remote validity, and is enabled in a new transaction.
	 */
	public void copyApplicationSettings(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws NoSuchObjectException,
			RBACPermissionDeniedException, SfSystemException,
			IntegratedAppDisabledException, IntegratedAppRemoteException,
			IntegratedAppPrefixAlreadyExistsException {

		// A null list means nothing to copy; an empty list simply skips the loop.
		LinkPluggableComponentList linkPlugCompList = listPluggableComponents(
				sourceProjectKey, true);
		if (linkPlugCompList == null) {
			return;
		}
		// The project path decides which of the two copy modes applies.
		Project projectLocal = (Project) coreService.getProjectHandle(targetProjectKey);
		// get template name from target project
		String projectPath = coreService.getProjectPath(projectLocal).getPathString();

		String currentUserId;
		PluggableComponentKey plugKey;
		String linkId;
		IntegratedApplication plugCompLocal;
		PluggableComponentParameterDO[] plugCompParamDO;
		DataListIterator iter = linkPlugCompList.getListIterator();
		// The row iterator advances through next() and yields column data by name; the "id" column
		// holds the application key.
		while (iter.next()) {
			plugKey = (PluggableComponentKey) iter.getColumnData("id");

			plugCompLocal = getPluggableHandle(plugKey);
			
			// get linkId for given pluggable-id and source project id
			linkId = getLinkPluggableComponent(sourceProjectKey.getGuid(), plugKey
					.getGuid());
			
			// get configuration parameters
			plugCompParamDO = getProjectConfigParameterData(
					new LinkPluggableComponentFolderKey(linkId));

			// The helper is built for every link, though it is used only for enabled applications.
			final IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(
					plugCompLocal);

			// Disabled applications are skipped silently.
			if (plugCompLocal.getEnabled()) {
				// Template targets are recognized by their path starting with the templates
				// branch.
				if (projectPath
						.startsWith(ProjectPath.TEMPLATES_BRANCH.toString())) {
					try {
						// The current user id is passed so the remote side knows who created the
						// template.
						currentUserId = authService.getCurrentUserPOJO().getId();
						serviceHelper.callCreateTemplate(sourceProjectKey
								.getGuid(), targetProjectKey.getGuid(),
								projectLocal.getTitle(), currentUserId);
			
						// Enable pluggable in the target project
						checkErrors(enablePluggableComponent(projectLocal, plugKey,
								plugCompParamDO, plugCompLocal.getPrefix()));
					} catch (Exception e) {
						// Errors with message "Not Found", or with the fixed "createTemplate not
						// supported" text, are ignored so copying goes on; any other error aborts
						// as SfSystemException carrying only the message.
						if (!e.getMessage().equalsIgnoreCase("Not Found") && !e.getMessage().contains("IAF Dummy Service createTemplate not supported")) {
							throw new SfSystemException(e.getMessage());
						}
					}
				} else {
					// Get template parameters
					String projectPrefix = plugCompLocal.getPrefix();
					// Template parameters come from the parameter store, which may return null, in
					// which case the source project's values are used unchanged.
					Map<String, String> params = ParameterStoreUtil
							.getTemplateParameters();
					if (params != null) {
						// When a request key is present, the whole parameter map is replaced by
						// the integrated application parameters stored on that project request.
						if (params.containsKey("requestKey")) {
							String requestKey = params.get("requestKey");
							ProjectRequestDO projectRequestDO = coreService
									.getProjectRequestData(new RequestKey(
											requestKey));
							params = projectRequestDO.getIntegratedAppParams();
						}
						Map<String, String> iaParams = new HashMap<String, String>();
						for (String key:params.keySet()) {
							// Keys starting "_ia_plug" name a prefix: "_ia_plugA_x" splits into
							// ["", "ia", "plugA", "x"], and when the third field equals the
							// application guid, "plugA" here, its value becomes the project
							// prefix.
							if (key.startsWith("_ia_plug")) {
								String[] values = key.split("_", 4);
								if (plugKey.getGuid().equals(values[2])) {
									projectPrefix = params.get(key);
								}
								continue;
							} else if (key.startsWith("ia_plug")) {
								// Keys starting "ia_plug" carry parameter values: "ia_plugA_port"
								// splits into ["ia", "plugA", "port"], so with guid "plugA" the
								// parameter "port" gets that value.
								String[] values = key.split("_", 3);
								if (plugKey.getGuid().equals(values[1])) {
									iaParams.put(values[2], params
											.get(key));
								}
								continue;
							}
						}
						// Only applications with per-project prefixes check the chosen prefix
						// against prefixes already in use.
						if (plugCompLocal.getPrefixInXml().equals("true")) {
							String dupPrefix = IntegratedApplicationValidatorUtil
									.findAllDuplicatePrefixes(projectPrefix);
							if (!StringUtil.isEmpty(dupPrefix)) {
								throw new IntegratedAppPrefixAlreadyExistsException(
										dupPrefix);
							}
						}
						// The remote side validates the collected values before any local change;
						// a failure becomes IntegratedAppRemoteException.
						try {
							serviceHelper
									.callValidateParametersForTemplatizedProject(iaParams);
						} catch (Exception e) {
							throw new IntegratedAppRemoteException(e
									.getMessage(), e);
						}
						PluggableComponentParameterDO p; 
						String paramName;
						// Matching parameters get the template value as their submitted value;
						// others keep the source project's value.
						for (int i = 0; i < plugCompParamDO.length; i++) {
							p = plugCompParamDO[i];
							paramName = p.getName();
							if (iaParams.containsKey(paramName)) {
								p.setDefaultValue(iaParams
										.get(paramName));
							}
						}
					}
					try {
					    // The current session key is captured here and handed to the new
					    // transaction that does the enabling.
					    final SessionKey currentSessionKey = authService.getCurrentSessionKey();	
						enableTemplatedPluggableComponent(projectLocal,
								plugKey, plugCompParamDO, projectPrefix,
								sourceProjectKey.getGuid() , currentSessionKey);
					} catch (Exception ex) {
						// Errors from enabling, error maps aside, become
						// IntegratedAppRemoteException.
						throw new IntegratedAppRemoteException(ex.getMessage(), ex);
					}
				}
			}
		}
	}

	/**
	 * Asks the remote application to validate template parameters; any error becomes
	 * IntegratedAppRemoteException.
	 */
	public void validateParametersForTemplatizedProject(PluggableComponentKey pcKey,
			Map configParams) throws IntegratedAppRemoteException, NoSuchObjectException {
		IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(
				getPluggableHandle(pcKey));
		try {
			serviceHelper
					.callValidateParametersForTemplatizedProject(configParams);
		} catch (Exception e) {
			throw new IntegratedAppRemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Enables an application on a project created from a template, inside a new transaction bound
	 * to the given session. Returns an error map, empty on success or when already linked. After
	 * local validation the remote side creates the config from the source project; on success the
	 * link is written and a non-super-user project creator is made admin of the application on
	 * that link.
	 */
	public NamedValues enableTemplatedPluggableComponent(
			Project project, 
			PluggableComponentKey pcKey,
			PluggableComponentParameterDO[] plugCompParamDO, String prefix,
			String sourceProjectId, SessionKey userSessionKey) throws RBACPermissionDeniedException,
			NoSuchObjectException {
		try {
			// The context is always cleared in the finally block, whatever path the method leaves
			// by.
			new TransactionUtil().setContextInNewTransaction(userSessionKey);
			
			boolean isSiteAdmin = authService.getCurrentUserPOJO().isSuperUser();
			boolean isHostedMode = configurationHelperBean.getConfiguration().getIsHostedMode();
			if (isHostedMode && !isSiteAdmin) {
			    throw new RBACPermissionDeniedException("Not supported in hosted mode");
			}
			
			NamedValues errMap = new NamedValues();

		    // Check to see if it is associated already with the project.
			if (IntegratedApplicationValidatorUtil.isAssociatedToProject(project, pcKey) == true) {
				// Already linked: nothing is done and an empty map is returned.
				return errMap;
			}
			// Validation errors stay in the map and skip the remote call and link below.
			errMap = validateConfigParams(plugCompParamDO);
			
            IntegratedApplication componentLocal = getPluggableHandle(pcKey);
        	// Only the exact "true" value turns on per-project prefix validation.
        	if (componentLocal.getPrefixInXml().equals("true")) {
        			IntegratedApplicationValidatorUtil.validateProjectPrefix(
        					errMap, project.getPath(), prefix);
        	}
            if (errMap.isEmpty()) {
            	try {
            		IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(
            				componentLocal);
            		// The source project id lets the remote side copy that project's
            		// configuration.
            		serviceHelper.callCreateTemplatizedProjectConfig(project, plugCompParamDO, sourceProjectId);
            		
            	} catch (Exception e) {
            		String error = e.getMessage();
            		smLogger.error(error);
            		// Exception text is cut after these markers so the user sees the remote
            		// message; for example "java.rmi.RemoteException: bad host" adds "bad host" as
            		// an entry.
            		String remoteException = "java.rmi.RemoteException: ";
            		String intAppFault = "com.galroto.teamforge.ia.IntegratedAppFault: ";
            		// When the RemoteException marker is found, the text after it becomes a key
            		// with "error.notrailingmessage".
            		if (error.indexOf(remoteException) != -1) {
            			error = error.substring(error.indexOf(remoteException) + remoteException.length());
            			errMap.put(error, "error.notrailingmessage");
            		}
            		// The fault marker is searched in the already shortened text; without it the
            		// full original message is also added with "error.invalid", so a
            		// RemoteException-only message yields two entries.
            		if (error.indexOf(intAppFault) != -1) {
            			error = error.substring(error.indexOf(intAppFault) + intAppFault.length());
            			errMap.put(error, "error.notrailingmessage");
            		} else {
            			errMap.put(e.getMessage(), "error.invalid");
            		}
            	}
            	// The link is written only when the remote side raised no error.
            	if (errMap.isEmpty()) {
            		IAProjectAssociation linkLocal = addPluggableComponentToProject(
            				project, pcKey, prefix);

            		// Add the project creator to the pluggable Admin
            		try {
            			// The creator is read from the project's createdBy field, through the user
            			// cache.
            			User currentUser = userService.getUserPOJOFromIdUsingCache(
            					project.getCreatedBy());
            			// Super users are skipped, since they are not given this admin role.
            			if (!currentUser.isSuperUser()) {
            				accessControlService.makeIntegratedAppAdmin(currentUser
            						.getUsername(), coreService.getProjectPath(project), 
            						pcKey.getGuid(), linkLocal.getId());
            			}
            		} catch (InvalidUsernameException ex) {
            		} catch (ObjectAlreadyExistsException ex) {
            		} catch (NoSuchObjectException e) {
            			// An invalid username or an existing admin grant is ignored; a missing
            			// object aborts as SfSystemException.
            			throw new SfSystemException(e);
            		}
            	}
            	return errMap;
            }
            return errMap;
		}
		finally {
			new TransactionUtil().clearNewTransaction();
		}
	}

	/**
	 * Collects remote template content per application name for the listed rows; the projectId
	 * argument is not used. Errors with message "Not Found" are skipped; any other error becomes
	 * SfSystemException with the message only. Disabled applications are queried too.
	 */
	public Map getTemplateContentDetail(ArrayList pluggableComponentList, String projectId,
			String templateName, String locale) throws NoSuchObjectException, SfSystemException {
		Map<String, Map> detailMap = new HashMap<String, Map>();
		if (pluggableComponentList != null && pluggableComponentList.size() > 0) {
			IntegratedAppServiceHelper serviceHelper = null;
			for (int i = 0; i < pluggableComponentList.size(); i++) {
				PluggableComponentRow plugRow = (PluggableComponentRow) pluggableComponentList.get(i);
				IntegratedApplication plugCompLocal = getPluggableHandle(plugRow.getId());
				try {
				   serviceHelper = new IntegratedAppServiceHelper(plugCompLocal);
				   // Two rows for applications with the same name share one key, the later one
				   // winning.
				   detailMap.put(plugCompLocal.getName(), serviceHelper.callGetTemplateContent(templateName, locale));
				}
				catch (Exception e) {
					if (!e.getMessage().equalsIgnoreCase("Not Found")) {
						throw new SfSystemException(e.getMessage());					
					}
				}
			}
		}
		return detailMap;
	}	


	/**
	 * Collects template metadata per application name, querying enabled applications only and
	 * keeping only non-empty results; "Not Found" errors are skipped and others become
	 * SfSystemException.
	 */
	public Map getTemplateContentTypes(ArrayList pluggableComponentList, String projectId,
			String locale) throws NoSuchObjectException, SfSystemException {
		Map<String, Map> detailMap = new HashMap<String, Map>();
		if (pluggableComponentList != null && pluggableComponentList.size() > 0) {
				IntegratedAppServiceHelper serviceHelper = null;
				for (int i = 0; i < pluggableComponentList.size(); i++) {
					PluggableComponentRow plugRow = (PluggableComponentRow) pluggableComponentList.get(i);
					IntegratedApplication plugCompLocal = getPluggableHandle(plugRow.getId());
					serviceHelper = new IntegratedAppServiceHelper(plugCompLocal);
					if (plugCompLocal.getEnabled()) {
					    try {
						    Map plugCompDetailMap = serviceHelper.callGetTemplateMetadata(locale);
						    // Null or empty metadata leaves the application out of the result.
						    if (plugCompDetailMap != null && !plugCompDetailMap.isEmpty()) {
						    	detailMap.put(plugCompLocal.getName(), plugCompDetailMap);						    	
						    }
					    }
					    catch (Exception e) {
						   if (!e.getMessage().equalsIgnoreCase("Not Found")) {
								throw new SfSystemException(e.getMessage());					   
						   }
					    }
					}
				}
		}
		return detailMap;
	}

	/**
	 * Follows a link to its application and returns the application's id, which also confirms the
	 * application row exists.
	 */
	public String getPlugIdByLinkId(String linkId) throws NoSuchObjectException {
		
		IAProjectAssociation linkPlugLocal = null;
		IntegratedApplication plug;
		try {
			linkPlugLocal = iAProjectRepo.find(linkId);
		 
			 
			plug = iAppRepo.find(linkPlugLocal.getPluggableId());
		} catch (NoResultException e) {
			throw new NoSuchObjectException(linkPlugLocal == null ? linkId : linkPlugLocal.getPluggableId());
		}

		return plug.getId();

	}

    /**
     * Returns the snippet parameters for the given ids, in order. A missing id, or one whose param
     * type is not SNIPPET, throws NoSuchObjectException naming that id.
     */
    public PluggableComponentParameterDO[] getPluggableComponentSnippetParameters(final List<String> paramIds) throws NoSuchObjectException {
       IAConfigParam paramLocal;
    	// Sized to the id list; a slot whose conversion fails is only logged, and because the
    	// index advances only on success, unused slots stay null at the end.
    	PluggableComponentParameterDO[] toReturn = new PluggableComponentParameterDO[paramIds.size()];
    	int index = 0;
    	for(final String key:paramIds) {
		   try {
    		  paramLocal = iAConfigParamRepo.find(key);
    		  // The nested exception carries the reason text, while the outer one carries the id.
    		  if(paramLocal.getParamType().equals(SNIPPET) == false) {
    		   throw new NoSuchObjectException(key, new NoSuchObjectException("parameter " +key + " is not a snippet")); 
    		  }
    
    		} catch (NoResultException e) {
    			throw new NoSuchObjectException(key, e);
		}
    	 try {
    	  toReturn[index++] = IntegratedApplicationDataUtil.getPluggableComponentParameterDO(paramLocal );
    	 } catch(NoSuchObjectException e) {
    		 smLogger.warn( "Component Parameter Data not found (Impossible) but just logging: " , e);
    	 }
    	}
    	return toReturn;
	}

	/**
	 * True when one of the application's snippets has both the given action and app name; a
	 * NoResultException means false.
	 */
	public boolean snippetExists(String plugId, String appName, String action) {
		Collection<IAConfigSnippet> snippets;

		try {
			snippets = iAConfigSnippetRepo.findPluggableComponentSnippets(plugId);
		} catch (NoResultException ex) {
			return false;
		}
		boolean hasSnippet = false;
		for (IAConfigSnippet snippetLocal : snippets) {
			if (snippetLocal.getAction().equals(action) &&
					snippetLocal.getAppName().equals(appName)) {
				hasSnippet = true;
			    break;
			}
		}
		return hasSnippet;
	}

	/**
	 * Looks up a message in the requested locale, then in English, then falls back to the key
	 * itself. For locale "de" with no German row, the English row is used if present, otherwise
	 * the key. An English request that misses returns the key without a second lookup.
	 */
	public String getLocalizedString(String plugId, String key, String locale) {
		String message;
		IAMessageResource local;

		try {
			local = iAMessageResourceRepo.findByPlugIdResourceKeyAndLocale(plugId, key, locale);
			message = local.getValue();

		} catch (NoResultException e) {
			// A Locale built from "en" or "EN" equals Locale.ENGLISH, since the language part is
			// lowercased; "en_US" as one string does not.
			Locale l = new Locale(locale);
			if (l.equals(Locale.ENGLISH)) {
				message = key;
			} else {
				try {
					// The fallback queries by the language code of Locale.ENGLISH.
					local = iAMessageResourceRepo.findByPlugIdResourceKeyAndLocale(plugId, key, Locale.ENGLISH.getLanguage());
					message = local.getValue();
				} catch (NoResultException e1) {
					message = key;
				}				
			}
		}
		return message;
	}

	/**
	 * Updates the value of an existing message row, or creates it when none exists; a failure to
	 * create is logged with locale, key and value and rethrown as SfSystemException.
	 */
	public void setPluggableAppMessageResource(String plugId, String locale,
			String key, String value) {
		try {
			IAMessageResource resource = iAMessageResourceRepo.findByPlugIdResourceKeyAndLocale(plugId, key, locale);
			resource.setValue(value);
		} catch (NoResultException e) {
			try {
				// Reached only when the lookup found no row.
				iAMessageResourceRepo.create(new PluggableComponentKey(plugId), locale, key, value);
			} catch (Exception e1) {
				smLogger.error(
						"Error creating pluggable Message Resource ["
								+ locale + " : " + key + " : " + value
								+ "] for component " + plugId);
				throw new SfSystemException(e1);
			}
		}
	}

	/**
	 * Finds one snippet parameter of the application by name; a miss reports the parameter name.
	 */
	public PluggableComponentParameterDO getPluggableComponentSnippetParameters(
			String integratedAppId, String configParamName) throws NoSuchObjectException {
			
			try {
				final IAConfigParam local = iAConfigParamRepo.findSnippetConfigParameters(integratedAppId, configParamName);
								
				return IntegratedApplicationDataUtil.getPluggableComponentParameterDO(local);
			} catch (NoResultException e) {
				throw new NoSuchObjectException(configParamName);
			}
	}
	
	/**
	 * Returns the permission whose default mapping is "View"; none raises NoSuchObjectException
	 * with the application id.
	 */
	public PluggablePermissionDO getDefaultAccessPermissionView(
			String integratedApplicationId) throws NoSuchObjectException {
		try {
			IAPermission permissionLocal = iAPermissionRepo.findByPlugIdAndDefaultPerm(integratedApplicationId, "View");
			return IntegratedApplicationDataUtil.getPluggablePermissionDO(permissionLocal);
		} catch (NoResultException e) {
			throw new NoSuchObjectException(integratedApplicationId);
		}
	}
	
	/**
	 * Returns the link ids of every project link of the application.
	 */
	public List<String> findIntegratedAppProjectAssociations(
			String integratedAppId) throws NoSuchObjectException {
		try {
			Collection<IAProjectAssociation> iaProjectAssociations = iAProjectRepo.findAllProjectsByPluggableComponentId(integratedAppId);
			List<String> projectIntegratedAppIds = new ArrayList<String>();
			for (IAProjectAssociation local : iaProjectAssociations) {
				projectIntegratedAppIds.add(local.getId());
			}
    		return projectIntegratedAppIds; 			
		} catch (NoResultException e) {
			throw new NoSuchObjectException(integratedAppId);
		}
	}

	/**
	 * Parses both descriptors, validates them against the existing application, and returns a DO
	 * carrying that application's key, ready for an edit.
	 */
	public PluggableComponentDO parseDescriptor(InputStream inDep,
			InputStream inApp, PluggableComponentKey componentKey)
			throws InvalidApplicationProperties,
			InvalidDeploymentProperties, IOException, NoSuchObjectException {

		IntegratedAppApplicationProperties applicationProperties = parseApplicationDescriptor(inApp);
		IntegratedAppDeploymentProperties deploymentProperties = parseDeploymentDescriptor(inDep);

		// Validation against the existing row lets checks compare with the stored values, for
		// example its own prefixes.
		IntegratedApplicationValidatorUtil.validate(deploymentProperties,
				applicationProperties, getPluggableHandle(componentKey));

		PluggableComponentDO pluggableComponentDO = IntegratedApplicationDataUtil
				.getPluggableComponentDO(applicationProperties,
						deploymentProperties);
		// The parsed DO has no id of its own until it is set here.
		pluggableComponentDO.setId(componentKey);
		return pluggableComponentDO;
	}

	/**
	 * Parses and validates both descriptors for a new application; the DO has no id.
	 */
	public PluggableComponentDO parseDescriptor(InputStream inDep,
			InputStream inApp) throws InvalidApplicationProperties,
			InvalidDeploymentProperties, IOException {

		IntegratedAppApplicationProperties applicationProperties = parseApplicationDescriptor(inApp);
		IntegratedAppDeploymentProperties deploymentProperties = parseDeploymentDescriptor(inDep);

		IntegratedApplicationValidatorUtil.validate(deploymentProperties,
				applicationProperties);

		return IntegratedApplicationDataUtil
				.getPluggableComponentDO(applicationProperties, deploymentProperties);
	    	  
	}

	/**
	 * Parses the deployment descriptor; a SAXException becomes InvalidDeploymentProperties whose
	 * arguments are the parser message, with double quotes turned into single quotes, and the text
	 * "dtd link".
	 */
	private IntegratedAppDeploymentProperties parseDeploymentDescriptor(InputStream inDep) throws 
		InvalidDeploymentProperties, IOException  {
		try {
			return new IntegratedApplicationParser()
					.parseDeploymentDescriptor(inDep);
		} catch (SAXException e) {
			// Quotes are replaced so the message can be embedded where double quotes would clash.
			throw new InvalidDeploymentProperties("error.invalid.data", new Object[] {e.getMessage().replaceAll("\"", "'"), "dtd link"});
		}
	
	}
	
	private IntegratedAppApplicationProperties parseApplicationDescriptor(InputStream inApp) throws 
		InvalidApplicationProperties, IOException  {
		try {
			return new IntegratedApplicationParser()
					.parseApplicationDescriptor(inApp);
		} catch (SAXException e) {
			throw new InvalidApplicationProperties("error.invalid.data", new Object[] {e.getMessage().replaceAll("\"", "'"), "dtd link"});
		}
	}

	/**
	 * Gets a one-time token, turning an invalid session into RemoteException.
	 */
	private String getOneTimeToken() throws RemoteException {
		try {
			return authService.getOneTimeToken();
		} catch (InvalidSessionKeyException invalidSessionKeyException) {
			throw new RemoteException("Error while generating onetimetoken in ", invalidSessionKeyException);		
		} 
	}

	/**
	 * Resolves a prefix to its first link, then that link's application, and returns its id
	 * pattern.
	 */
	public String getIdPatternByPrefix(String prefix) throws NoSuchObjectException 
	{
		IAProjectAssociation plug;
		IntegratedApplication plugLocal;
		try {
			plug = getLinkPluggableComponentLocal(prefix);
			plugLocal = iAppRepo.find(plug.getPluggableId());
			return plugLocal.getIdPattern();
		} catch (NoResultException e) {
			throw new NoSuchObjectException(prefix);
		}
	}

	/**
	 * Splits a comma-separated prefix string and returns the first link found for the prefixes
	 * tried in order; for example "AB,CD" with no link for "AB" tries "CD". A NoResultException
	 * from any lookup throws NoSuchObjectException at once without trying the rest, and no match
	 * at all also throws it.
	 */
	private IAProjectAssociation getLinkPluggableComponentLocal(String prefix) throws NoSuchObjectException 
	{
		IAProjectAssociation plug = null;
		try {

			Collection<IAProjectAssociation> local = null;
			// A string without commas is a single prefix.
			String[] prefixes = prefix.split(",");
			for (int i=0;i<prefixes.length;i++) {
				 // The repository may return several links for one prefix; the first non-null one
				 // wins.
				 local = iAProjectRepo.findByLinkPluggableComponentPrefix(prefixes[i]);
				 for(Iterator it = local.iterator();it.hasNext();) {
					 	plug = (IAProjectAssociation)it.next();
						if (plug != null)  
							 return plug;

				}
			}
			if (plug == null)
				throw new NoSuchObjectException(prefix);
			else
				return null;
		} catch (NoResultException e) {
			// The exception carries the full prefix string as given.
			throw new NoSuchObjectException(prefix);
		}
	}

	/**
	 * Object ids take the form prefix, underscore, remote id: "AB_123" gives prefix "AB" and
	 * remote id "123". Ids without an underscore, and any remote failure, raise
	 * NoSuchObjectException with the full id.
	 */
	public String getIntegratedAppObjectTitle(String intAppObjectId) throws NoSuchObjectException {

		// The limit of 2 keeps later underscores in the remote id, so "AB_12_3" gives "12_3".
		String[] idElements = intAppObjectId.split("_", 2);
		if (idElements.length != 2) {
			throw new NoSuchObjectException(intAppObjectId);
		}
		String title = null;
		// getPlugIdByPrefix throws when the prefix is unknown, so an empty id is the only way to
		// skip the call below and return null.
		String intAppId = this.getPlugIdByPrefix(idElements[0]);
		if (StringUtils.isNotEmpty(intAppId)) {
			IntegratedApplication local = getPluggableHandle(new PluggableComponentKey(intAppId));
			IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(local);
			try {
				// The remote application turns its own id into a title.
				title = serviceHelper.callGetObjectTitle(idElements[1]);
			} catch (Exception e) {
				throw new NoSuchObjectException(intAppObjectId);
			}
		}
		return title;
	}
	
	/**
	 * Resolves the project owning an application object. Per-project-prefix applications answer
	 * from the prefix's link; others ask the remote side with the part after the first underscore.
	 */
	public String getProjectIdByIntegratedAppObjectId(String intAppObjectId) 
		throws NoSuchObjectException {
		String[] idElements = intAppObjectId.split("_", 2);
		if (idElements.length != 2) {
			throw new NoSuchObjectException(intAppObjectId);
		}		
		String projectId = null;
		String intAppId = this.getPlugIdByPrefix(idElements[0]);		
		if (StringUtils.isNotEmpty(intAppId)) {
			IntegratedApplication local = getPluggableHandle(new PluggableComponentKey(intAppId));
			// The prefix tells the project directly only when each project has its own prefix.
			boolean isPerProjectPrefix = local.getPrefixInXml().equalsIgnoreCase("true");
			if (isPerProjectPrefix) {
				projectId = this.getProjectIdByPrefix(idElements[0]);
			} else {
				IntegratedAppServiceHelper appServiceHelper = new IntegratedAppServiceHelper(local);
				try {
					// Any remote failure becomes NoSuchObjectException with the full object id.
					projectId = appServiceHelper.callFindProjectIdForObject(idElements[1]);
				} catch(Exception e) {
					throw new NoSuchObjectException(intAppObjectId);
				}
			}
		}		
		return projectId;
	}	
	
	/**
	 * Runs a search in the named application and parses the XML it returns; a null XML yields
	 * null, and any failure during the remote call or parsing becomes SfSystemException.
	 */
	public IntegratedAppSearchDataList getIntegratedAppSearchResults (SearchInfo searchInfo, String locale) 
		throws NoSuchObjectException {
		String plugId = this.getPlugIdByPlugName(searchInfo.getPlugAppName());
	    // getPlugIdByPlugName throws on a missing name; a blank id also ends in
	    // NoSuchObjectException.
	    if (plugId.trim().isEmpty()) {
	    	throw new NoSuchObjectException(searchInfo.getPlugAppName());
	    }
		IntegratedApplication local = getPluggableHandle(new PluggableComponentKey(plugId));		
		IntegratedAppSearchDataList searchDataList = null;
		try {
			IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(local);
			String searchResultsXML = serviceHelper.callGetSearchResults(searchInfo, locale);
			// Only a non-null result is parsed.
			if (searchResultsXML != null)	{
				searchDataList = parseIntegratedAppSearchResultsXML(local, searchResultsXML);
			}
		} catch (Exception e) {
			throw new SfSystemException(e);
		}
		return searchDataList;
	}

    /**
     * Turns remote search XML into rows of [project title, link value, other columns joined by
     * commas]. The header's children give the column names; "ProjectName" and "IntegratedAppLink"
     * are taken out into fixed slots, the rest become other columns. Rows missing a project, link
     * or absoluteUrl attribute, or whose project cannot be loaded, are removed from the DOM and
     * the root count attribute is lowered by one for each.
     */
    private IntegratedAppSearchDataList parseIntegratedAppSearchResultsXML(IntegratedApplication local, String searchResultsXML) {
    	try {
    		// Validation is off and external entities, external DTDs and XInclude are disabled, so
    		// the parser reads only the returned text.
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setValidating(false);
    		// Do not resolve external entities or DTDs referenced by the returned XML
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		factory.setXIncludeAware(false);
    		DocumentBuilder docBuilder = factory.newDocumentBuilder();
    		// First get the DOM Object from the XML
    		Document document = docBuilder.parse(new InputSource (new StringReader(searchResultsXML)));
    		Element rootElement = document.getDocumentElement();
    		IntegratedAppSearchDataList searchDataList = new IntegratedAppSearchDataList();
    		// First get the column Header
    		Node columnHeader = rootElement.getElementsByTagName("columnHeader").item(0);

    		// Only element children of columnHeader are counted as columns; text and whitespace
    		// nodes are skipped.
    		Node childNode;
    		NamedNodeMap  columnAttributes;
    		List<String> allColumnNames = new ArrayList<String>();
    		String columnName = null;
    		for (childNode = columnHeader.getFirstChild(); 
    			 childNode != null; 
    			 childNode = childNode.getNextSibling()) {
    			if (childNode.getNodeType() != Node.ELEMENT_NODE) {
    				continue;
    			}
    			columnAttributes = childNode.getAttributes();
    			columnName = null;
    			// A column element must have a "name" attribute; without it the lookup returns
    			// null and the dereference fails into the outer catch.
    			if (columnAttributes != null) {
    				columnName = columnAttributes.getNamedItem("name").getNodeValue();
    			} 
    			// An empty name is kept as "" so column positions stay aligned with the header.
    			if (!StringUtil.isEmpty(columnName)) {
    				allColumnNames.add(columnName);
    			} else {
    				// A header child without attributes keeps its place as an empty name, so the
    				// column list stays aligned with the header.
    				allColumnNames.add("");
    			}
    		}
    		int index = 0;
    		// Sized as total columns minus the two fixed ones, so the header is expected to list
    		// both "ProjectName" and "IntegratedAppLink"; for example five header columns give
    		// three other columns.
    		String[] otherColumnNames = new String[allColumnNames.size() - 2];
    		for (String cName : allColumnNames) {
    			if (!cName.equals("ProjectName") && !cName.equals("IntegratedAppLink")) {
    				otherColumnNames[index++] = cName;
    			}
    		}
    		searchDataList.setOtherColumns(otherColumnNames);
    		searchDataList.setColumnNames(allColumnNames.toArray(new String[allColumnNames.size()]));
    		// Only the first rowset element is read; its "type" attribute becomes the result type.
    		Node rowSet = rootElement.getElementsByTagName("rowset").item(0);
    		NamedNodeMap rowsetAttr = rowSet.getAttributes();
    		String integratedAppResultType = rowsetAttr.getNamedItem("type").getNodeValue();
    		searchDataList.setIntegratedAppResultType(integratedAppResultType);
    		// Create the rows
    		NodeList rowList = rowSet.getChildNodes();
    		// The child list is live, so removing a row shifts later rows down; the loop steps
    		// back one index after each removal so none is skipped.
    		for (int i = 0; i < rowList.getLength(); i++) {
    			Node row = rowList.item(i);
    			if (row.getNodeType() != Node.ELEMENT_NODE) {
    				continue;
    			}
    		    Node projectNode = null;
    		    Node iaLinkNode = null;
    		    Node urlNode = null; 
    		    String[] rowCount = new String[3];
    			NodeList rowChildList = row.getChildNodes();
        		List<String> otherRowValue = new ArrayList<String>(rowChildList.getLength());
    			for (int j = 0; j < rowChildList.getLength(); j++) {
    				Node rowChild = rowChildList.item(j);
    				if (rowChild.getNodeType() != Node.ELEMENT_NODE) {
    					continue;
    				}
    				// The text child of ProjectName holds a project id, replaced below by the
    				// project's title.
    				if (rowChild.getNodeName().equals("ProjectName")) {
    					projectNode = rowChild.getFirstChild();
    				} else if (rowChild.getNodeName().equals("IntegratedAppLink")) {
    					iaLinkNode = rowChild.getFirstChild();
    					NamedNodeMap nodeMap = rowChild.getAttributes();
    					// absoluteUrl "false" means the link value is a bare id that needs the
    					// project's prefix in front.
    					urlNode = nodeMap.getNamedItem("absoluteUrl");
    				} else {
    					// Every other element must have a text child; values are taken from it
    					// directly.
    					String value = rowChild.getFirstChild().getNodeValue();
    					if (!StringUtil.isEmpty(value)) {
    					    // Commas inside values become "~^" because the values are joined with
    					    // commas below; "a,b" and "c" give "a~^b,c".
    					    value = value.replace(",", "~^");
    					} else {
    					    value="";	
    					}
        				otherRowValue.add(value);
    				}
    			}
    			// A row lacking any of the three parts is dropped and the reported count lowered
    			// to match.
    			if (projectNode == null || iaLinkNode == null || urlNode == null) {
    				/**
    				 * We should remove this row from the result because it is invalid
    				 * */
    				rowSet.removeChild(row);
    				// reset i because we removed one node
    				i--;
    				// Have to modify the count value in result XML set before return
    				NamedNodeMap rowNodeMap = rootElement.getAttributes();
    				this.subtractSearchResultsCount(rowNodeMap);
    			} else {
    				// The node value is replaced with the title, so the updated XML and the
    				// returned row show the same title.
    				String projectId = projectNode.getNodeValue();
    				ProjectDO projectDO=null;
    				try {
    					projectDO = coreService.getProjectData(new ProjectKey(projectId));
    					projectNode.setNodeValue(projectDO.getTitle());
        				// For example link value "123" with prefix "AB" becomes "AB_123", the same
        				// form getIntegratedAppObjectTitle splits.
        				if (urlNode.getNodeValue().equals("false")) {
        					String linkId = getLinkIdByPlugName(projectId, local.getName());
        					String prefix = getPrefixByLinkId(linkId);
        					if (prefix != null) {
        						// The IntegratedAppLink has the id value and we need to get 
        						//    the prefix using the linkId and then append the prefix
        						iaLinkNode.setNodeValue(prefix + "_" + iaLinkNode.getNodeValue());
        					}
        				}
    				} catch (NoSuchObjectException e) {
    					// An unknown project, or an application not linked to it, drops the row in
    					// the same way as an incomplete one.
    					smLogger.info(e.getMessage());
        				rowSet.removeChild(row);
        				// reset i because we removed one node
        				i--;
        				// Have to modify the count value in result XML set before return
        				NamedNodeMap rowNodeMap = rootElement.getAttributes();
        				this.subtractSearchResultsCount(rowNodeMap);
        				continue;
    				}
    				// Each row keeps three slots: title, link value, and the joined other values.
    				searchDataList.addRow(new String[] {projectDO.getTitle(), iaLinkNode.getNodeValue(), 
    						ArrayUtil.arrayToString(otherRowValue.toArray(new String[0]), ",")});
    			}
    		}
    		return searchDataList;
    	} catch (Exception e) {
    		// Any parsing or DOM error is logged and wrapped, so callers see one exception type.
    		smLogger.error("Exception when parsing search results", e);    		
    		throw new SfSystemException(e);
    	}
    }
    
    /**
     * Lowers the root "count" attribute by one, for example "10" to "9"; a missing or non-numeric
     * count fails here.
     */
    private void subtractSearchResultsCount(NamedNodeMap rowNodeMap) {
    	String xmlCount = rowNodeMap.getNamedItem("count").getNodeValue();
    	// Reset count to original value less 1
    	rowNodeMap.getNamedItem("count").setNodeValue(Integer.toString(Integer.parseInt(xmlCount) - 1));
    }
    
    /**
     * Strips everything up to and including the RemoteException marker, so "x
     * java.rmi.RemoteException: timeout" gives "timeout", stored as a key with
     * "error.notrailingmessage". Without the marker the whole message is the key.
     */
    private Map<String, String> getErrorMessage(RemoteException remoteException){
		Map<String, String> errorMap = new HashMap<String, String>();
		String error = remoteException.getMessage();
		// indexOf finds the first marker, so nested remote messages keep any later markers.
		int i = error.indexOf("java.rmi.RemoteException: ");
		if (i >= 0)
			error = error.substring(i + "java.rmi.RemoteException: ".length());
		errorMap.put(error, "error.notrailingmessage");
		return errorMap;
	}
    
    /**
     * The fault's message becomes the key with "error.invalid".
     */
    private Map<String, String> getErrorMessage(
			IntegratedAppFault integratedAppFault) {
		Map<String, String> errorMap = new HashMap<String, String>();
		String error = integratedAppFault.getMessage();
		errorMap.put(error, "error.invalid");
		return errorMap;
	}

	/**
	 * Asks the named application whether a commit may proceed. The response starts as a valid
	 * commit and is returned unchanged when the application is not linked to the commit's project
	 * or when the remote call fails, so those cases allow the commit. Otherwise the remote
	 * response is returned.
	 */
	public IntegratedAppPreCommitResponse detailedSCMPreCommit(
			String integratedAppName, DetailedSCMPreCommitDO detailedSCMPreCommitDO)
			throws NoSuchObjectException, IntegratedAppRemoteException {
		String plugId = this.getPlugIdByPlugName(integratedAppName);
		IntegratedApplication local = getPluggableHandle(new PluggableComponentKey(plugId));
		String projectId = detailedSCMPreCommitDO.getProjectId();
		IntegratedAppPreCommitResponse preCommitResponse = 
			new IntegratedAppPreCommitResponse();
		// The default is to allow the commit.
		preCommitResponse.setValidCommit(true);
		try {
			// Used only as a link test; the returned link id is discarded.
			this.getLinkPluggableComponent(projectId, local.getId());
		} catch (NoSuchObjectException e) {
			smLogger.debug("Integrated Application " + local.getId() + 
					" is not associated to project " + projectId);
			return preCommitResponse;
		}		
		
		try {			
			IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(local);			
			// The repository name passed on is the last path segment of the repository path.
			return serviceHelper.callDetailedScmPreCommit(local.getId(),
							projectId, detailedSCMPreCommitDO.getUserName(),
							detailedSCMPreCommitDO.getRepositoryId().toString(),
							PluggableComponentHelperBean.getRepositoryNameFromPath(detailedSCMPreCommitDO.getRepositoryPath()),
							detailedSCMPreCommitDO.getCommitMessage());
		} catch (Exception e) {
			
			smLogger.error("Error when validating detailed scm commit for integrated application" +
							integratedAppName,e);
			// A remote failure is logged and the commit allowed.
			return preCommitResponse;
		}		
	}
	
	/**
	 * Tells the named application about a finished commit when it is linked to the commit's
	 * project; unlinked applications are skipped. A missing repository becomes SfSystemException,
	 * while remote errors are only logged.
	 */
	public void detailedSCMPostCommit(String integratedAppName, 
			CommitDO commitDO, RepositoryKey mRepositoryKey, String commitMessage, List<String> associationsCreated) throws NoSuchObjectException, IntegratedAppRemoteException {
		String plugId = this.getPlugIdByPlugName(integratedAppName);
		IntegratedApplication local = getPluggableHandle(new PluggableComponentKey(plugId));
		String projectId = commitDO.getProjectId().toString();
		try {
			this.getLinkPluggableComponent(projectId, local.getId());
		} catch (NoSuchObjectException e) {
			smLogger.debug("Integrated Application " + local.getId() + 
					" is not associated to project " + projectId);
			return;
		}		
		
		IntegratedAppServiceHelper serviceHelper = new IntegratedAppServiceHelper(local);
		// First get the RepositoryDO from the RepositoryKey
		RepositoryDO repository = null;
		try {
			// Repository data supplies the system id, id and path sent to the remote side.
			repository = scmService.getRepositoryData(mRepositoryKey);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		try {
			// The repository name again comes from the last path segment.
			serviceHelper.callDetailedScmPostCommit(local.getId(), projectId,
				commitDO.getCreatedBy(), repository.getSystemId().toString(), repository.getId().toString(),
				PluggableComponentHelperBean.getRepositoryNameFromPath(repository.getRepositoryPath()),
				commitDO.getId().toString(), commitMessage, associationsCreated, commitDO.getFiles(),
				commitDO.getLastModifiedDate());
		} catch (Exception e) {
			smLogger.error("Error while accessing the integrated application "+ integratedAppName + " for detailed scm post commit", e);			
		}
	}
	
	/**
	 * Empties the project parameter cache so later reads fetch current values.
	 */
	public void clearIAFCache() {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Cleared the ProjectIdToPlugConfigParamDO Cache (IAF Cache).");
		}
		cacheService.clearCache("ProjectIdToPlugConfigParamDOCache");
	}

	/**
	 * Returns the text after the last slash, or the whole path when there is none:
	 * "/svn/repos/main" gives "main", and a trailing slash gives "".
	 */
	public static String getRepositoryNameFromPath(String repositoryPath) {		
		String repoName = repositoryPath;
		int lastSlash = repositoryPath.lastIndexOf('/');
		if (lastSlash >= 0)
			repoName = repositoryPath.substring(lastSlash + 1);
		return repoName;
	}
	
	/**
	 * Maps each category name, in the order findAll returns them, to its application count.
	 * "generic" is always kept, even at zero; other categories appear only with a non-zero count.
	 * With checkPermission, a category whose filtered list is denied counts as zero. A
	 * NoResultException leaves at least {"generic": 0}.
	 */
	public Map<String, Integer>getCategoryAndPageSizeMap(boolean checkPermission) {
		   Map<String , Integer>categoryMap = new LinkedHashMap<String, Integer>();
		   try {
		   Collection allCategory = iACategoryRepo.findAll();
		   Iterator it = allCategory.iterator();
		   while (it.hasNext()) {
			 IntegratedAppCategory local = (IntegratedAppCategory)it.next();  
			 String category = local.getCategory();
			 // Each category runs its own list query, so the cost grows with the number of
			 // categories.
			 int size = getPluggableComponentCount(checkPermission,category);
			 if("generic".equals(category) || size != 0)
				 categoryMap.put(category, size);
		   }
		   } catch (NoResultException e) {
			   smLogger.error("Error occured when retrieving integrated application category",e);
			   if (categoryMap.isEmpty()) {
				   categoryMap.put("generic", 0);
			   }
		   }
		   return categoryMap;
	}
	
	/**
	 * Creates a category under its trimmed, lowercased name; any error is wrapped in
	 * SfSystemException.
	 */
	public IntegratedAppCategory createIafCategory(String categoryName) {
		try {
		 String category = categoryName.trim().toLowerCase();
		 return iACategoryRepo.create(category);
		} catch (Exception e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Looks the trimmed, lowercased name up; a null result or a NoResultException means it does
	 * not exist.
	 */
	public boolean categoryExist(String categoryName)  {
		try {
		 String category = categoryName.trim().toLowerCase();
		 IntegratedAppCategory local = iACategoryRepo.findByCategory(category);
		 return local != null;
		} catch (NoResultException e) {
			return false;
		}
	}

	/**
	 * Returns the category with this name, creating it when the lookup fails.
	 */
	private IntegratedAppCategory getOrCreateCategory(String categoryName) {
		IntegratedAppCategory categoryLocal = null;
		try {
		  categoryLocal = getCategoryLocalByName(categoryName);	
		}catch(NoSuchObjectException e) {
		  if(categoryLocal == null) {
			categoryLocal = createIafCategory(categoryName);
		  }
		}
		return categoryLocal;
		
	}
	
    
	/**
	 * Decides which category an edited application ends up in, given its current category id and
	 * the requested name (null means "generic"). Both non-generic and different: rename the
	 * category in place if this is its only application, otherwise use or create the new one.
	 * Current non-generic, new generic: delete the current category when it has a single
	 * application, then use "generic". Current generic, new non-generic: use or create the new
	 * one. Same name, or both generic: keep the current row. An unknown current id creates the new
	 * category.
	 */
	private IntegratedAppCategory validateToGetOrCreateCategory(String categoryId, String categoryName)throws EJBException{
		IntegratedAppCategory categoryLocal = null;
		Collection integratedApps = null;
		// Names are compared trimmed and lowercased.
		String category = categoryName != null ? categoryName.trim().toLowerCase() : "generic";
		try {
			categoryLocal = iACategoryRepo.find(categoryId);
			if(categoryLocal == null) return categoryLocal;
			try {
			    // No applications listed in the current category means the requested category is
			    // found or created.
			    integratedApps = iAppRepo.findByPluggableComponentByCategory(new IntegratedAppCategoryKey(categoryLocal.getId()).getGuid());
			}catch (NoResultException e) {
				if( integratedApps == null)
					return getOrCreateCategory(category);
			}
			
			boolean isCategoryLocalGeneric = "generic".equals(categoryLocal.getCategory());
			boolean isCategoryNameGeneric = "generic".equals(category);
			if(integratedApps == null) return categoryLocal;
			
			if(!(isCategoryLocalGeneric) && !(isCategoryNameGeneric) && !(categoryLocal.getCategory().equals(category))) {
			   // With a single application the category row itself is renamed, for example "build"
			   // becomes "deploy".
			   if(integratedApps.size() == 1) {
				  categoryLocal.setCategory(category);
			   }else if (integratedApps.size() > 1) {
				  return getOrCreateCategory(category);
			   } 
			}else if (!(isCategoryLocalGeneric) && (isCategoryNameGeneric)) {
				// A category used only by this application is deleted before switching it to
				// "generic".
				if(integratedApps.size() == 1) {
					iACategoryRepo.remove(categoryLocal);
				}
    			return getOrCreateCategory(category);
			}else if (isCategoryLocalGeneric && !(isCategoryNameGeneric)) {
    			// Moving out of "generic" leaves the generic row in place.
    			return getOrCreateCategory(category);
			}
		}catch (NoResultException e) {
		 // An unknown current category id leads straight to creating the requested one.
		 return	createIafCategory(category);
		}
		return categoryLocal;
		
	}
	
	/**
	 * Finds a category by its trimmed, lowercased name, or throws NoSuchObjectException.
	 */
	private IntegratedAppCategory getCategoryLocalByName(String categoryName) throws NoSuchObjectException {
	   try {	
         String category = categoryName.trim().toLowerCase();
	     return iACategoryRepo.findByCategory(category);	
	   }catch (NoResultException e ) {
		throw new NoSuchObjectException("Can't find the given categoryName",e);
	  } 
		
	}
	
	/**
	 * A null icon id on the row means no icon.
	 */
	private StoredFileKey getIconKey(IntegratedApplication iApp) {
		if (iApp.getIconId() == null) {
			return null;
		}
		return new StoredFileKey(iApp.getIconId());
	}
	
	/**
	 * A null key clears the icon id; otherwise the key's guid is stored.
	 */
	private void setIconKey(StoredFileKey iconKey, IntegratedApplication iApp) {
		if (iconKey == null) {
			iApp.setIconId(null);
		} else {
			iApp.setIconId(iconKey.getGuid());
		}
	}
	
	/**
	 * Keeps only applications the current user administers; an empty result throws
	 * RBACPermissionDeniedException rather than returning an empty list.
	 */
	private PluggableComponentList listPluggablesWithAdminPermission(PluggableComponentList plugList) 
	        throws RBACPermissionDeniedException {
		PluggableComponentList newList = new PluggableComponentList();
		for (int i = 0; i < plugList.size(); i++) {
			PluggableComponentRow row = (PluggableComponentRow) plugList
					.get(i);

			if (this.hasAdminPermission(row.getId().getGuid())) {
				newList.add(row);
			}
		}
		// An empty input list also ends in the exception.
		if (newList.isEmpty()) {
			throw new RBACPermissionDeniedException(
					"Need Permission to list integrated application");
		}
		return newList;
	}

	
    
    /**
     * True only when the application has admin permissions, is linked to the root project, and the
     * user holds general permission for at least one admin operation on that link's folder. The
     * operation name is application id, permission, permission joined by dots, for example
     * "p1.Admin.Admin". toReturn stays true, so !toReturn is false and !(!toReturn) is true.
     */
    public boolean hasAdminPermission(String plugId) {
  	  
  	  boolean toReturn = true;
  	  
  	  List<String> adminPermList = getAdminPermissionForPlugId(plugId);
  	  
  	   
  	  String prplId = getLinkIdSetToRootProject(plugId);
  	  // Without a root-project link or any admin permission the answer is false without a
  	  // permission check.
  	  if(prplId == null || adminPermList.isEmpty())
  		 return !toReturn;
  	  
  	  if (prplId != null) {
  		  for(final String perm : adminPermList) {
  	          PluggableLinkType plt = new PluggableLinkType();
  	          final Operation op = plt.findOperationByName(plugId+ "."+perm+"."+perm);
  	          // The folder path is the root project plus the root link id, matching the folder
  	          // created for that link.
  	          final FolderPath folderPath = new FolderPath(ProjectPath.ROOT_PROJECT_PATH,
  	            		prplId);
  	          // The first admin operation the user holds ends the search with true.
  	          if(accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, op, folderPath)) {
  	          return !(!toReturn);
  	          }
  	     }
  	  }
  	  return !toReturn;
    
    }
    
 


	/**
	 * Returns the names of the application's admin permissions, or an empty list on
	 * NoResultException.
	 */
	private List<String> getAdminPermissionForPlugId(String plugId) {
		List<String> permissionList = new ArrayList<String>();
		try {
			Collection c = iAPermissionRepo.findAdminPermissionByPluggableComponentId(plugId);
			for (Iterator ite = c.iterator(); ite.hasNext();) {
				IAPermission plug = (IAPermission) ite.next();
				permissionList.add(plug.getPermission());
			}
		} catch (NoResultException e) {

		}
		return permissionList;
	}
    
	/**
	 * Returns the link id joining the application to the root project, or null when they are not
	 * linked.
	 */
	private String getLinkIdSetToRootProject(String plugId) {
		String prpl = null;
		try {
			prpl = getLinkPluggableComponent(coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH).getGuid(), plugId);
		} 
		catch (NoSuchObjectException e) {
	 	 }
		return prpl;
	}

	/**
	 * A permission denial counts as zero applications.
	 */
	private int getPluggableComponentCount(boolean checkPermission, String category) {
		int count = 0;
		try {
			count = listPluggableComponents(category,checkPermission).size();
		}
		catch (RBACPermissionDeniedException e) {
		}
		return count;
	}

	/**
	 * Lists every application ordered by name, with optional admin-permission filtering that
	 * throws on an empty result.
	 */
	public PluggableComponentList listPluggableComponents(boolean checkPermission)
			throws RBACPermissionDeniedException {
		PluggableComponentFields fields = new PluggableComponentFields();
		Query query = PluggableComponentList.getBaseQuery(fields);

		query.addOrderByColumn(query
				.getFieldElement("name"));
		PluggableComponentList list = (PluggableComponentList) query
				.execute(new PluggableComponentList());
		if (checkPermission) {
			return listPluggablesWithAdminPermission(list);
		}
		return list;
	}

	/** 
	 * Finds a Collection of IAProjectAssociation by prefix and projectId
	 * 
	 *
	 * @return the matching project associations
	 * @throws NoSuchObjectException if none is found.
	 */
	
	public Collection<IAProjectAssociation> findByLinkPluggableComponentPrefixAndProject(String prefix, String projectId) 
		throws NoSuchObjectException
	{
		Collection<IAProjectAssociation> iAProjectAssociation= null;
			
		try {
			// The exception carries the project id, not the prefix.
			iAProjectAssociation = iAProjectRepo.findByLinkPluggableComponentPrefixAndProject(prefix, projectId);
		} catch (NoResultException nre) {
			throw new NoSuchObjectException(projectId, nre);
		}
		return iAProjectAssociation;
	}
	/**
	 * Finds Pluggable Component by id.
	 *
	 * @return the useful data of PluggableComponent .
	 * @throws NoSuchObjectException if Pluggable Component does not exist.
	 */
	
	public IntegratedApplication  findByIntegratedApplicationId(final String id)
		throws NoSuchObjectException {
		IntegratedApplication iApp= null;
	
		try {	
			// NoResultException is the only lookup failure turned into NoSuchObjectException here.
			iApp = iAppRepo.find(id);
		} catch (NoResultException nre) {
			throw new NoSuchObjectException(id, nre);
		}
	    return iApp;
	}
	
	/**
	 * Finds a project association of an integrated application by id.
	 *
	 * @return the project association.
	 * @throws NoSuchObjectException if the project association does not exist.
	 */
	
	public IAProjectAssociation getIAProjectAssociation(final String id)
		throws NoSuchObjectException {
		IAProjectAssociation iAProjectAssociation= null;
	
		try {	
			iAProjectAssociation = iAProjectRepo.find(id);
		} catch (NoResultException nre) {
			throw new NoSuchObjectException(id, nre);
		}
	    return iAProjectAssociation;
	}
	/**
	 * Finds Pluggable Component by Url.
	 *
	 * @return the useful data of PluggableComponent .
	 * @throws NoSuchObjectException if Pluggable Component does not exist.
	 */
	
	public IntegratedApplication  findByPluggableComponentUrl(final String baseurl) throws NoSuchObjectException
	{
		IntegratedApplication iApp = null;
			try
			{
				iApp = iAppRepo.findByPluggableComponentUrl(baseurl);
			}
			catch (NoResultException nre) 
			{
				throw new NoSuchObjectException(baseurl, nre);
			}
		return iApp ;
	}
	
	/**
	 * Finds Pluggable Components by name.
	 *
	 * @return the matching integrated applications.
	 */
	
	public Collection<IntegratedApplication> findByPluggableComponentName(final String name)
	{
		return iAppRepo.findByPluggableComponentName(name);
	}
	
	
	/**
	 * Finds Pluggable Component by prefix.
	 *
	 * @return the useful data of PluggableComponent .
	 */
	
	public Collection<IntegratedApplication> findByPluggableComponentPrefix(final String prefix) 
	{
			return iAppRepo.findByPluggableComponentPrefix(prefix);
	}
	
	/**
	 * Finds a plugin component by plugid and permission.
	 *
	 * @return return IAPermission .
	 * @throws NoSuchObjectException if permission is not found
	 */
	public  IAPermission findByPluggableIdAndPermission(final String plugid, final String perm) throws NoSuchObjectException 
	{
		IAPermission iAPermission = null;
		try {
			// The exception names only the application id, not the permission.
			iAPermission = iAPermissionRepo.findByPluggableIdAndPermission(plugid, perm);
		} catch(NoResultException nre) {
			throw new NoSuchObjectException(plugid, nre);
		}
		
		return iAPermission;
		
	}
	
	/** 
	 * Find a plugin component by plugin id and default permission.
	 * 
	 *
	 * @return the matching permission.
	 * @throws NoSuchObjectException if permission is not found.
	 */
	
	public IAPermission findByPlugIdAndDefaultPerm(final String plugid, final String defaultPerm) 
		throws NoSuchObjectException 
	{
		 IAPermission iAPermission = null;
		 try {
			 // Same lookup as getPermissionByDefaultMappedTo, but returning the permission row
			 // itself.
			 iAPermission = iAPermissionRepo.findByPlugIdAndDefaultPerm(plugid, defaultPerm);
		 } catch(NoResultException nre) {
			 throw new NoSuchObjectException(plugid, nre);
		 }
		 return iAPermission;
	}

	/** 
	 * Finds the message resource strings of an integrated application.
	 */
	
	public Collection<IAMessageResource> findMessageResourceStringsByIntegratedApplication(final String plugId)
	{
		return iAMessageResourceRepo.findMessageResourceStringsByIntegratedApplication(plugId);
	}
	
	/** 
	 * Find Collection of PluggableComponent.Snippets by PluggableComponent.
	 */
	
	public Collection<IAConfigSnippet> findPluggableComponentSnippets(final String pluggableComponentId)
	{
	
		return iAConfigSnippetRepo.findPluggableComponentSnippets(pluggableComponentId);
	}
	
	/** 
	 * Finds a filtered collection of plugin.permissions.
	 */
	
	public Collection<IAPermission> findAllPermissions(final String plugId)
	{
		return iAPermissionRepo.findAllPermissions(plugId);
	}
	
	/** 
	 * Finds a collection of Global config parameters of plugin.configparameters.
	 */
	public Collection<IAConfigParam> findGlobalConfigParameters(final String pluggableComponentId)
	{ 
		
		return iAConfigParamRepo.findGlobalConfigParameters(pluggableComponentId);
	}
	/** 
	 * Finds the non-snippet config parameters of an integrated application.
	 */
	
	public Collection<IAConfigParam> findNonSnippetConfigParameters(final String pluggableComponentId)
	{
		return iAConfigParamRepo.findNonSnippetConfigParameters(pluggableComponentId);
	}
	
	/** 
	 * Finds a collection of plugin component config param options by plugin component config param id.
	 */
	
	public Collection<IAConfigParamOption> findPluggableComponentParameterValues(final String pluggableComponentParameterId)
	{
		return iAConfigParamOptRepo.findPluggableComponentParameterValues(pluggableComponentParameterId);
	}
	
	/** 
	 * Finds Integrated Application Category by id.
	 * 
	 * @throws NoSuchObjectException if Integration Application Category does not exist.
	 */
	public IntegratedAppCategory findById(final String pk) throws NoSuchObjectException {
		IntegratedAppCategory integratedAppCategory = null;
		try {
			integratedAppCategory = iACategoryRepo.find(pk);
		} catch(NoResultException nre) {
			throw new NoSuchObjectException(pk, nre);
		}
		return integratedAppCategory;
	}
	
	/** 
	 * Creates a toolmapping record.
	 * 
	 *
	 * @return ToolMapping.
	 * @throws ObjectAlreadyExistsException if record exists.
	 */
	public ToolMapping createToolMapping(String id, String toolId) throws ObjectAlreadyExistsException {
	  // A row matching either the id or the tool id blocks creation, so neither value can be
	  // mapped twice.
	  try {	
	    // A found row leads to the exception; only the NoResultException path creates the mapping.
	    toolMappingRepo.findByIdOrToolId(id, toolId);
	    throw new ObjectAlreadyExistsException("Either linked application id " + id + " or tool id "
	    		+ toolId + " already exists.");
	  }catch (NoResultException e ) {
		// Created only when neither value is in use.
		return toolMappingRepo.create(id, toolId);	   
	   }
	}
	
	/** 
	 * Find component mapping to a tool based on id. 
	 * 
	 *
	 * @return component mapping to a tool
	 */
	public ToolMapping findToolMappingById(String id) throws NoSuchObjectException {
		try {
		   return toolMappingRepo.findById(id);
		}catch (NoResultException e ) {
			throw new NoSuchObjectException(id);
	   } 
	}
	
	/** 
	 * Find component mapping based on tool id. 
	 * 
	 *
	 * @return component mapping to a tool
	 */
	public ToolMapping findToolMappingByToolId(String toolId) throws NoSuchObjectException {
		try {
		   return toolMappingRepo.findByToolId(toolId);
		}catch (NoResultException e ) {
			throw new NoSuchObjectException(toolId);
	   } 
	}
	
	/**
	 * Removes the mapping by id through the repository without a prior lookup.
	 */
	public void deleteToolMappingById(String id) {
		  toolMappingRepo.deleteById(id);
	}
	
	/** 
	 * find tool mappings for list of tool ids. 
	 * 
	 *
	 * @return list of tool mappings.
	 */
	public List<ToolMapping> findToolMappingsByToolIds(List<String> toolIds, UserSessionKey...sessionKey){
		
			return toolMappingRepo.findByToolIds(toolIds);
	}


}

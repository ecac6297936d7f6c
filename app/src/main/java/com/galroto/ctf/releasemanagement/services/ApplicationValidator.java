/*
 * Validates input for applications and the things they own (attributes, components, statuses,
 * custom fields, icons and package sources) before it is saved. Each public method returns
 * normally when its input passes and otherwise throws InvalidApplicationException carrying a code
 * from EnumEnvironmentErrorCodes, usually after logging a warning. Rules are checked in a fixed
 * order, so the first rule that fails decides which code the caller gets. Most methods first run
 * local checks (empty, length) and then query a repository for a duplicate name within the owning
 * application or project. validateFields and the four-argument validateApplicationName chain the
 * single checks into one call, and no state is kept between calls apart from the injected
 * services.
 */
package com.galroto.ctf.releasemanagement.services;

import com.galroto.ctf.application.domain.ApplicationAttributeRepository;
import com.galroto.ctf.application.domain.ApplicationComponentRepository;
import com.galroto.ctf.application.domain.ApplicationRepository;
import com.galroto.ctf.application.domain.ApplicationStatusRepository;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.application.domain.ApplicationStatus;
import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.ejb.Validator;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.server.application.jpa.JPAApplicationAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ApplicationValidator extends Validator {

    /**
     * The injected repositories and services are used only for lookups: existing names, statuses,
     * stored files and field existence.
     */
    @Inject
    private ApplicationAttributeRepository applicationAttributeRepository;

    @Inject
    private ApplicationComponentRepository applicationComponentRepository;
    
    @Inject
    private ApplicationStatusRepository applicationStatusRepository;

    @Inject
    private ApplicationRepository applicationRepository;
    
    @Inject
    private TrackerService trackerService;
    
    @Inject
    private FieldService fieldService;

    @Inject
    private FileStorageService fileStorageService;
	
	@Inject
	private Logger logger;
    
    
    /**
     * An empty or null icon is accepted without any lookup. Otherwise the icon string is treated
     * as a stored file id, and the file's MIME type must be a key of
     * SUPPORTED_IMAGE_MIME_TYPE_MAP.
     */
    public void validateIcon(String icon) throws InvalidApplicationException {
        if (!StringUtil.isEmpty(icon)) {
            StoredFileDO iconData;
            try {
                // An empty session key array is passed, so the lookup is made without a caller
                // session.
                iconData = fileStorageService.getStoredFileData(new StoredFileKey(icon), new UserSessionKey[0]);
                if (!ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(iconData.getMimeType())) {
                	logger.error("Unsupported mime type in upload icon : "+iconData.getMimeType());
                    throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1025.getErrorCode());

                }
            } catch (NoSuchObjectException e) {
            	logger.warn("File id not found", e);
                throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1024.getErrorCode());
            }

        }
    }



    /**
     * Requires a non-empty name of at most 64 characters that does not already belong to another
     * attribute of the same application.
     */
    public void validateApplicationAttributeName(String attributeName, String applicationId)
            throws InvalidApplicationException {

        if (StringUtil.isEmpty(attributeName)) {
        	logger.warn("Attribute name is empty.");
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appAttrErrCode1002.getErrorCode());
        }

        else if (attributeName.length() > 64) {
        	logger.warn("Attribute name should not exceed 64 characters.");
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appAttrErrCode1003.getErrorCode());
        }
        
        // The attribute entities are reduced to their names so the duplicate test can use
        // List.contains. That test is an exact, case-sensitive String.equals match, so "Env" and
        // "env" can both exist.
        List<JPAApplicationAttribute> attrNames = applicationAttributeRepository.findAttributesByApplId(applicationId);
        List<String> names = new ArrayList<String>();
        for(JPAApplicationAttribute applicationAttribute : attrNames) {
          names.add(applicationAttribute.getName());
    }
        
        if(names.contains(attributeName)) {
        	logger.warn("Application attribute name already exists for this application - "+attributeName);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appAttrErrCode1001.getErrorCode());
        }

    }

    /**
     * Fails with appErrCode1005 when the project cannot be found and with appErrCode1002 when it
     * is locked.
     */
    public void validateProject(ProjectKey projectKey) throws InvalidApplicationException {
    
	    ProjectDO projectDO = null;
        try {
            // coreService is not declared in this class, so it comes from Validator. Once this
            // lookup returns, projectDO has been assigned, because the only failure path shown
            // throws.
            projectDO = coreService.getProjectData(projectKey, new UserSessionKey[0]);
        }
        catch (NoSuchObjectException e) {
        	logger.warn("Project not found", e);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1005.getErrorCode());
        }
        if (projectDO.getLocked()) {
        	logger.warn("Project is locked - "+projectKey.getGuid());
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1002.getErrorCode());
        }
        
    }

    /**
     * The length limit for application names is 512 characters. The duplicate check runs against
     * all application names in the project.
     */
    public void validateApplicationName(String name, String projectId)
            throws InvalidApplicationException {

        if (name == null || name.isEmpty()) {
        	logger.warn("Application name is empty.");
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1003.getErrorCode());
        }
        else if (name.length() > 512) {
        	logger.warn("Application name length is greater than 512 characters - "+name);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1004.getErrorCode());
        }
		else {
			// listApplicationsByProject returns plain names, and a match must be exact. For
			// example, "Portal" is rejected if "Portal" exists, but not if only "portal" exists.
			List<String> names = applicationRepository.listApplicationsByProject(projectId);
			if(!names.isEmpty()) {
				if(names.contains(name)) {
					logger.warn("Application name already exists for this project - "+name);
					throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1006.getErrorCode());
				}
			}
		}
    }

    /**
     * Works the same way as the attribute name check, with the component error codes and component
     * names taken from findComponentsByApplId.
     */
    public void validateApplicationComponentName(String componentName, String applicationId)
            throws InvalidApplicationException {

        if (StringUtil.isEmpty(componentName)) {
        	logger.warn("Application component name is empty.");
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appCompErrCode1002.getErrorCode());
        }

        else if (componentName.length() > 64) {
        	logger.warn("Application component name length is greater than 64 characters - "+componentName);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appCompErrCode1003.getErrorCode());
        }
        
        List<JPAApplicationComponent> compNames = applicationComponentRepository.findComponentsByApplId(applicationId);
        List<String> names = new ArrayList<String>();
        for(JPAApplicationComponent applicationComponent : compNames) {
          names.add(applicationComponent.getComponentName());
    }
        
        if(names.contains(componentName)) {
        	logger.warn("Application component name already exists for this application - "+componentName);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appCompErrCode1001.getErrorCode());
        }

    }
    
	/**
	 * Intended for creation. The project is checked first, so a missing or locked project is
	 * reported before any icon or name problem. The project's GUID then scopes the duplicate name
	 * check.
	 */
	public void validateFields(String icon, ProjectKey projectKey, String name) throws InvalidApplicationException {
		validateProject(projectKey);
		validateIcon(icon);
		validateApplicationName(name, projectKey.getGuid());
	}
	
	
	/**
	 * Intended for updates. The duplicate name check is skipped when the name already belongs to
	 * the application being updated, so saving an application under its current name passes.
	 */
	public void validateApplicationName(final String name, final String projectId, final String icon,
			final String applicationId) throws InvalidApplicationException {
		validateProject(new ProjectKey(projectId));
        // If no application in the project has this name, appId is whatever the repository returns
        // for no match. Unless that equals applicationId, the full name validation in the next
        // branch runs. applicationId must be non-null.
        String appId = applicationRepository.findApplicationIdByName(name, projectId);
		validateIcon(icon);
		// Example: when renaming application "A1" to "Billing", the lookup returns the id of
		// whichever application already holds "Billing". If that id is "A2", the name check runs
		// and rejects the duplicate. If it is "A1", the check is skipped.
		if (!applicationId.equals(appId)) {
			validateApplicationName(name, projectId);
	}
	}
	
	/**
	 * The status is given by id, not title. It must exist and belong to projectId.
	 */
	public void validateStatusField(final String status, final String projectId) throws InvalidApplicationException {
		if (StringUtil.isEmpty(status)) {
			logger.warn("Empty application status.");
			throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1008.getErrorCode());
	}

        ApplicationStatus applStatus = applicationStatusRepository.findApplStatusById(status);
        if(applStatus == null) {
        	logger.warn("Application status not found - "+status);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1023.getErrorCode());
        }

        // Both a missing status and a status from another project give the same code,
        // appErrCode1023. The status's project id must be non-null for this comparison.
        if(!applStatus.getProjectId().equals(projectId)) {
        	logger.warn("Application status belongs to different project - "+status);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1023.getErrorCode());
        }
	}
	
	/**
	 * Common name and flag rules are applied first. After that, the display size and lines are
	 * checked only for the "TEXT" display type.
	 */
	public void validateAddFields(String fieldName, String displayType,
            int displaySize, int displayLines, boolean isRequired, boolean isDisabled  , FieldValueDO[] fieldValues, String pattern) throws InvalidApplicationException {
        validateAddFieldsCommon(fieldName, isRequired, isDisabled);

        // This guard ensures fieldValues[0] exists in the required branch below. When isRequired
        // is false, fieldValues is not touched, because && short-circuits.
        if (isRequired && fieldValues.length == 0) {
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1014.getErrorCode());
        }

        if ("TEXT".equals(displayType)) {
			// Lines are checked before size, so a TEXT field with both values at 0 is reported as
			// appErrCode1010.
			if (displayLines <= 0) {
				logger.warn("Field display line should be greater than 0.");
				throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1010.getErrorCode());
			}

			if (displaySize <= 0) {
				logger.warn("Field display size should be greater than 0");
				throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1009.getErrorCode());
			}
            // For a required TEXT field, the first field value acts as the default. It must have
            // content, and it must match pattern whenever a pattern is given.
            if(isRequired) {
                if(StringUtil.isEmptyContents(fieldValues[0].getValue())) {
					logger.warn("Field is set up as required but default value is not provided");
                    throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1017.getErrorCode());
                }
                // The pattern test is delegated to trackerService.isValidText. An empty pattern
                // skips it.
                if(!StringUtil.isEmptyContents(pattern) && !trackerService.isValidText(pattern, fieldValues[0].getValue(), new UserSessionKey[0])) {
					logger.warn("Invalid field text pattern.");
                    throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1015.getErrorCode());
                }
            }
        }
    }
	  
	
	/**
	 * Field names must have content and be at most 255 characters. A field cannot be both required
	 * and disabled.
	 */
	public void validateAddFieldsCommon(String fieldName, boolean isRequired, boolean isDisabled) throws InvalidApplicationException {
	    
	    // isEmptyContents is used here, whereas the name checks above use isEmpty.
	    if (StringUtil.isEmptyContents(fieldName)) {
    		logger.warn("Empty field name.");
	        throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1012.getErrorCode());
	    }
	    else if (fieldName.length() > 255) {
    		logger.warn("Field name length is greater than max limit - "+fieldName);
	        throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1013.getErrorCode());
	    }

	    if (isRequired && isDisabled) {
    		logger.warn("Field can not be marked as both required and disabled.");
	        throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1011.getErrorCode());
	    }
	}
	
    /**
     * The folder is searched only when the name actually changes, so an unchanged name never
     * collides with itself. originalFieldName must be non-null.
     */
    public void validateFieldName(String updatedFieldName, String originalFieldName, Folder folder) throws InvalidApplicationException {
        if (!originalFieldName.equals(updatedFieldName) && fieldService.doesFieldExistInFolder(updatedFieldName, folder)) {
        	logger.warn("Field name already exists for the application - "+updatedFieldName);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appErrCode1016.getErrorCode());
        }
    }
    
    /**
     * The title length limit is 128 characters. Uniqueness is checked with an exact title match
     * across all statuses of the project.
     */
    public void validateApplicationStatusTitle(String title, String projectId) throws InvalidApplicationException {
    
        if (StringUtil.isEmpty(title)) {
        	logger.warn("Empty application status title.");
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appStatusErrCode1002.getErrorCode());
        }
        else if (title.length() > 128) {
        	logger.warn("Application status title is greater than 128 characters - "+title);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appStatusErrCode1003.getErrorCode());
        }
        
        List<SimpleApplStatusDO> statusNames = applicationStatusRepository.findStatusesByProjectId(projectId);
        List<String> names = new ArrayList<String>();
        for(SimpleApplStatusDO applicationStatus : statusNames) {
          names.add(applicationStatus.getTitle());
        }
                
        
        if(names.contains(title)) {
        	logger.warn("Application status title already exists for this project - "+title);
            throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appStatusErrCode1001.getErrorCode());
        }

    
    }
    
    /**
     * Only sources with the package prefix are checked. Any other value, including null, passes
     * without a lookup.
     */
    public void validateApplicationPackageType(String applCompSource) throws InvalidApplicationException {
        if (isComponentTypePackage(applCompSource)) {
            Folder folder = null;
            try {
                // Resolving the folder handle proves that the package exists. A missing package
                // gives appCompErrCode1005.
                folder = (Folder)coreService.getFolderHandle(new PackageKey(applCompSource));
            }
            catch (NoSuchObjectException e) {
            	logger.warn("Package folder does not exist." +applCompSource);
                throw new InvalidApplicationException(EnumEnvironmentErrorCodes.appCompErrCode1005.getErrorCode());
            }
            
        }
    }
    
    // A component whose id carries the package prefix refers to a package folder.
    private boolean isComponentTypePackage (String componentId) {
        boolean isComponentPackage = false;
        // A null id is treated as a non-package source instead of failing.
        if (componentId != null && componentId.startsWith(PackageType.getType().getPrefix())) {
            isComponentPackage = true;
        }
        return isComponentPackage;
}
}

/*
 * Checks the inputs for creating and changing application packages and their attributes and
 * components before anything is stored. Each public check tests one input against a length limit,
 * a repository lookup or data from the core or field service. On the first failure it logs a
 * warning and throws InvalidApplPackageException with an EnumEnvironmentErrorCodes code.
 * validateFields runs the package-level checks in a fixed order, so a missing or locked project is
 * reported before any name lookup. Of the public checks, only validateApplicationComponentId
 * returns a value: the component it looked up. The class keeps no per-call state, only injected
 * repositories and services.
 */
package com.galroto.ctf.releasemanagement.services;

import com.galroto.ctf.application.domain.ApplicationComponentRepository;
import com.galroto.ctf.application.domain.ApplicationRepository;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplPackageException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.application.domain.Application;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.Validator;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.releasemanagement.domain.ApplPackageAttributeRepository;
import com.galroto.ctf.releasemanagement.domain.ApplPackageComponentRepository;
import com.galroto.ctf.releasemanagement.domain.ApplPackageRepository;
import com.galroto.ctf.releasemanagement.domain.EnvironmentRepository;
import com.galroto.ctf.server.application.jpa.JPAApplPackageAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplPackageComponent;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsFileKey;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ApplPackageValidator extends Validator {

	@Inject
	private ApplPackageAttributeRepository packageAttributeRepository;
	@Inject
	private ApplPackageComponentRepository packageComponentRepository;
	@Inject
	private ApplPackageRepository packageRepository;
	@Inject
	private  EnvironmentRepository envRepo;
	@Inject
	private ApplicationRepository applRepo;
	@Inject
	private ApplicationComponentRepository applCompRepo;
	@Inject
	private CoreService coreService;
	@Inject
	private FieldService fieldService;
	@Inject
	private Logger logger;
	
	/**
	 * Passes straight to Validator and reports problems as InvalidProjectException, unlike the
	 * ProjectKey overload below, which reports them as InvalidApplPackageException codes.
	 */
	@Override
	public void validateProject(String projectId) throws InvalidProjectException {
		super.validateProject(projectId);
	}
	
	/**
	 * Builds the attribute type ids of every attribute already stored for packageId, then rejects
	 * attrTypeId on an exact equals match with code 1004. Cost grows linearly with the number of
	 * attributes on the package.
	 */
	public void validateApplPackageAttribute(String attrTypeId, String packageId)
			throws InvalidApplPackageException {

		// Check that the attr type ID does not already exist for this package
		List<JPAApplPackageAttribute> pckgAttributes = packageAttributeRepository
				.findAttributesByPkgId(packageId);
		List<String> attrIds = new ArrayList<String>();
		for (JPAApplPackageAttribute packageAttribute : pckgAttributes) {
			attrIds.add(packageAttribute.getAttrTypeId());
		}
		if (attrIds.contains(attrTypeId)) {
			logger.warn("Package attribute already exists for this attribute - " + attrTypeId);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgAttrErrCode1004.getErrorCode());
		}

	}

	/**
	 * attrValue must not be null, or length() throws NullPointerException. The limit is inclusive:
	 * 64 characters pass and 65 fail with code 1003.
	 */
	public void validateApplPackageAttributeValue(String attrValue) throws InvalidApplPackageException {
		if (attrValue.length() > 64) {
			logger.warn("Package attribute value length greater than 64 characters - " + attrValue);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgAttrErrCode1003.getErrorCode());
		}
	}

	/**
	 * Reads the project with an empty session key array. A missing project becomes pkgErrCode1009
	 * and a locked project becomes pkgErrCode1004.
	 */
	public void validateProject(ProjectKey projectKey) throws InvalidApplPackageException {

		// Check that project Id is valid and the project is not locked
		ProjectDO projectDO = null;
		try {
			projectDO = coreService.getProjectData(projectKey, new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			logger.warn("Project does not exist", e);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1009.getErrorCode());
		}
		if (projectDO.getLocked()) {
			logger.warn("Project is locked - " + projectDO.getId().getGuid());
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1004.getErrorCode());
		}

	}

	/**
	 * Checks a name for a new package: null or empty gives 1005, more than 255 characters gives
	 * 1006, and an exact case-sensitive match with any package name in the project gives 1008. For
	 * example, "Build" and "build" count as different names. No package is excluded from the
	 * duplicate check, so it fits creation rather than rename.
	 */
	public void validateApplPackageName(String name, String projectId) throws InvalidApplPackageException {

		// check if the title is empty
		if (name == null || name.isEmpty()) {
			logger.warn("Package title is empty.");
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1005.getErrorCode());
		}

		// Check that the title is not longer than 255 characters
		else if (name.length() > 255) {
			logger.warn("Package title length is greater than 255 characters - " + name);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1006.getErrorCode());
		}

		// Check that the title is not same as another title within the same
		// project
		List<String> names = packageRepository.listApplPackagesByProject(projectId);
		if (!names.isEmpty()) {
			if (names.contains(name)) {
				logger.warn("Package title already exists for this project - " + name);
				throw new InvalidApplPackageException(
						EnumEnvironmentErrorCodes.pkgErrCode1008.getErrorCode());
			}
		}
	}

	/**
	 * The two packageData checks run before the repository query, so empty data (1003) or data
	 * over 1024 characters (1002) is rejected without a database call. The last check rejects an
	 * application component that is already linked to the package (1004).
	 */
	public void validateApplPackageComponent(String packageData, String packageId, String applCompId)
			throws InvalidApplPackageException {

		// check if the componentData is empty:
		if (StringUtil.isEmpty(packageData)) {
			logger.warn("Package data is empty.");
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgCompErrCode1003.getErrorCode());
		}

		// Check that the length of the ComponentData is not greater than 1024 characters
		else if (packageData.length() > 1024) {
			logger.warn("Package data length is greater than 1024 characters - " + packageData);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgCompErrCode1002.getErrorCode());
		}

		// Check that ApplCompId does not already exist within the package
		List<JPAApplPackageComponent> applPckgComponents = packageComponentRepository
				.findComponentsByPkgId(packageId);
		List<String> compIds = new ArrayList<String>();
		for (JPAApplPackageComponent packageComponent : applPckgComponents) {
			compIds.add(packageComponent.getApplCompId());
		}
		if (compIds.contains(applCompId)) {
			logger.warn("Package component already exists for this application component - " + applCompId);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgCompErrCode1004.getErrorCode());
		}
	}
	
	/**
	 * The environment is optional: when StringUtil.isEmptyContents treats envrId as empty, no
	 * check runs. Otherwise the environment must exist (1002) and have the same project id as the
	 * package (1015).
	 */
	public void validateEnvironmentId(String envrId, String projectId) throws InvalidApplPackageException {
		if (!StringUtil.isEmptyContents(envrId)) {
			Environment environment = envRepo.findEnvironmentById(envrId);
			if (environment == null) {
				logger.warn("Environment not found - " + envrId);
				throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1002.getErrorCode());
			}
			if (!environment.getProjectId().equals(projectId)) {
				logger.warn("Environment belongs to a different project " + envrId);
				throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1015.getErrorCode());
			}
		}
	}
	
	
	/**
	 * The application must exist (1001). A failed folder lookup is swallowed and leaves folder
	 * null, so the project rule (1014) is only enforced when the application's folder handle
	 * resolves.
	 */
	public void validateApplicationId(String applId, String projectId) throws InvalidApplPackageException {
		Application application = applRepo.findApplicationById(applId);
		if (application == null) {
			logger.warn("Application not found - " + applId);
			throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1001.getErrorCode());
		}
		
		// Check that the application is within the same project as the package
		Folder folder = null;
		try {
			folder = (Folder) coreService.getFolderHandle(new ApplicationKey(applId));
		} catch (NoSuchObjectException e) {
		}
		if (folder != null && !folder.getProject().getId().equals(projectId)) {
			logger.warn("Application belongs to a different project " + applId);
			throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1014.getErrorCode());
		}

	}
	
	/**
	 * Runs three checks in order: the component exists (pkgCompErrCode1001), it belongs to applId
	 * (1005), and any FRS file given as packageData lives under the component's source folder. It
	 * returns the component it found, so the caller need not look it up again.
	 */
	public ApplicationComponent validateApplicationComponentId(String appCompId, String applId, String packageData) throws InvalidApplPackageException {
		
		// Check that applCompId is a valid application component id
		ApplicationComponent applComp = applCompRepo.findApplComponentById(appCompId);
		if (applComp == null) {

			logger.warn("Application component not found - " + appCompId);
			throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgCompErrCode1001.getErrorCode());

		}
		
		// Check that the application component belongs to the specified application
		if (!applComp.getApplicationId().equals(applId)) {
			logger.warn("Application component belongs to a different application - " + appCompId);
			throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgCompErrCode1005.getErrorCode());
		}
		
		// check that the packageData is a valid FRS type
		validatePackageFRSType(packageData, applComp.getComponentSource());
		return applComp;
	}

	/**
	 * Package data that does not start with the FRS file prefix is accepted without checks. An FRS
	 * file must resolve and sit directly in a folder whose parent id equals applCompSource. A
	 * missing file and a file in the wrong place both give pkgErrCode1019.
	 */
	public void validatePackageFRSType(String packageData, String applCompSource)
			throws InvalidApplPackageException {

		// If the packageData is of type FRS, validate that it belongs to the application component
		if (isFRSComponent(packageData)) {

			Item item = null;
			try {
				item = (Item) coreService.getItemHandle(new FrsFileKey(packageData));
			} catch (NoSuchObjectException e) {
				logger.warn("FRS file does not exist." +  packageData);
				throw new InvalidApplPackageException(
						EnumEnvironmentErrorCodes.pkgErrCode1019.getErrorCode());
			}
			if (item != null) {
				if (!item.getFolder().getParentFolder().getId().equals(applCompSource)) {
					logger.warn("FRS file " + packageData + " does not belong to the package " + applCompSource );
					throw new InvalidApplPackageException(
							EnumEnvironmentErrorCodes.pkgErrCode1019.getErrorCode());
				}

			}

		}

	}
	
	/**
	 * The release folder is optional and is skipped when empty. It is resolved in two steps, id to
	 * key and then key to data. Both a null result and NoSuchObjectException give 1003, and a
	 * folder in another project gives 1016.
	 */
	public void validateReleaseFolderId(String releaseFolderId, String projectId) throws InvalidApplPackageException {
		if (!StringUtil.isEmptyContents(releaseFolderId)) {
			try {
				FolderKey releaseFolderKey = coreService.getFolderKey(releaseFolderId, new UserSessionKey[0]);
				FolderDO releaseFolder = coreService.getFolderData(releaseFolderKey, new UserSessionKey[0]);
				if (releaseFolder == null) {
					logger.warn("Release folder not found - " + releaseFolderId);
					throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1003.getErrorCode());
				}
				if (!releaseFolder.getProjectId().getGuid().equals(projectId)) {
					logger.warn("Release folder belongs to a different project - " + releaseFolderId);
					throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1016.getErrorCode());
				}
			} catch (NoSuchObjectException e) {
				logger.warn("Release folder not found - " + releaseFolderId);
				throw new InvalidApplPackageException(EnumEnvironmentErrorCodes.pkgErrCode1003.getErrorCode());
			}

		}
	}

	/**
	 * The attribute type is read as a field, and its folder guid must equal applicationId. A field
	 * in another application and an unknown field both give pkgAttrErrCode1001, so callers cannot
	 * tell the two cases apart by code.
	 */
	public void validateApplAttributeTypeId(String applAttrTypeId, String applicationId)
			throws InvalidApplPackageException {

		//The application attribute id should exist in the application
		FieldDO fieldData;
		try {
			fieldData = fieldService.getFieldData(new FieldKey(applAttrTypeId), new UserSessionKey[0]);
			// Check that the application attribute type id is defined within same application
			if (!fieldData.getFolderId().getGuid().equals(applicationId)) {
				logger.warn("Application attribute belongs to a differnt application - " + applAttrTypeId);
				throw new InvalidApplPackageException(
						EnumEnvironmentErrorCodes.pkgAttrErrCode1001.getErrorCode());				
			}
		} catch (NoSuchObjectException e) {
			logger.warn("Application attribute id does not exist - " + applAttrTypeId, e);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgAttrErrCode1001.getErrorCode());
		}
	}

	/**
	 * The project GUID from projectKey serves as the project id for every later check. The checks
	 * run in this order and stop at the first exception.
	 */
	public void validateFields(ProjectKey projectKey, String name, String applId, String envrId, String releaseFolderId, String status) throws InvalidApplPackageException {
		// check if project ID is valid:
		validateProject(projectKey);
		
		// validate that package name is valid:
		validateApplPackageName(name, projectKey.getGuid());

		// validate applicationId
		validateApplicationId(applId, projectKey.getGuid());
		
		// If envrId is mentioned validate it
		validateEnvironmentId(envrId, projectKey.getGuid());
		
		// Release folder has been defined, check that it exists
		validateReleaseFolderId(releaseFolderId, projectKey.getGuid());

		// validate status length
		validateStatus(status);

	}
	
	/**
	 * A null or empty status is accepted. Otherwise 64 characters pass and 65 fail with
	 * pkgErrCode1018.
	 */
	public void validateStatus(String status) throws InvalidApplPackageException {
		
		// Check that the status length is not greater than 64 characters
		if (!StringUtil.isEmpty(status)
				&& status.length() > 64) {
			logger.warn("Package status lenght is greater than 64 characters - " + status);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1018.getErrorCode());
		}

	}
	
	/**
	 * isValidApplPackage returns the package item or null; null gives 1007. The lock flag is read
	 * from the project of the item's folder, and a locked project gives 1004, the same code as the
	 * project check.
	 */
	public void validateApplPackageId(String packageId) throws InvalidApplPackageException {
		Item item = packageRepository.isValidApplPackage(packageId);
		if (item == null) {
			logger.warn("Package not found - " + packageId);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1007.getErrorCode());
		}
		
		// Check if the project is locked
		if (item.getFolder().getProject().getLocked()) {
			logger.warn("Project is locked for the package - " + packageId);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1004.getErrorCode());
		}

	}
	
	/**
	 * Checks a name for an existing package. The limit here is 512 characters, but it reuses error
	 * code 1006 from the 255-character create check. The id of the package that already has this
	 * name is fetched before validateProject runs, so a missing or locked project (1009 or 1004)
	 * is reported ahead of a duplicate. A match is only an error when it is a different package.
	 * For example, if packageId is "P1" and the lookup returns "P1", the call passes; if it
	 * returns "P2", it fails with 1008.
	 */
	public void validateApplPackageName(String name, String projectId, String packageId)
			throws InvalidApplPackageException {
		
		// check if the title is empty
		if (StringUtil.isEmpty(name)) {
			logger.warn("Package name is empty.");
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1005.getErrorCode());
		}
		
		// Check that the title is not longer than 512 characters
		else if (name.length() > 512) {
			logger.warn("Package name length is greater than 512 characters - " + name);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1006.getErrorCode());
		}
		
		// Check that the title is not same as another title within the same project
		String appPackageId = packageRepository.findApplPackageIdByName(name,
				projectId);
		validateProject(new ProjectKey(projectId));
		if (!StringUtil.isEmpty(appPackageId) && !packageId.equals(appPackageId)) {
			logger.warn("Package name already exists for this project - " + name);
			throw new InvalidApplPackageException(
					EnumEnvironmentErrorCodes.pkgErrCode1008.getErrorCode());
		}
	}
	

	/**
	 * Returns true only when componentId is non-null and starts with the prefix of the FRS file
	 * type. A null id is therefore treated as not FRS and skips the FRS checks.
	 */
	private boolean isFRSComponent(String componentId) {

		boolean isFrsComponent = false;
		if (componentId != null
				&& componentId.startsWith(FrsFileType.getType().getPrefix())) {
			isFrsComponent = true;
		}
		return isFrsComponent;
	}


}

/*
 * Validates input for environments and environment types before the service writes anything,
 * logging a warning and throwing InvalidEnvironmentException with an EnumEnvironmentErrorCodes
 * code on each failure. A boolean flag lets environments and types share the title and
 * display-order rules while reporting separate codes. The id, name and relation checks query
 * EnvironmentTypeRepository, and the field checks use only their arguments.
 */
package com.galroto.ctf.releasemanagement.services;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidEnvironmentException;
import com.galroto.ctf.common.server.application.domain.EnvironmentType;
import com.galroto.ctf.ejb.Validator;
import com.galroto.ctf.releasemanagement.domain.EnvironmentTypeRepository;

import javax.inject.Inject;

public class EnvironmentValidator extends Validator {

	@Inject
	private EnvironmentTypeRepository envTypeRepo;
	
	@Inject
	private Logger logger;

	/**
	 * The title is checked before the display order, so when both are invalid only the title's
	 * code is reported.
	 */
	public void validateFields(String title, int displayOrder, boolean isEnvironment) throws InvalidEnvironmentException {
		validateTitle(title, isEnvironment);
		validateDisplayOrder(displayOrder, isEnvironment);
	}

	/**
	 * An icon file id that StringUtil.isEmptyContents treats as empty is rejected with
	 * envTypeErrCode1008.
	 */
	public void validateIconFileId(String iconFileId) throws InvalidEnvironmentException {
		if (StringUtil.isEmptyContents(iconFileId)) {
			logger.warn("Empty icon field.");
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1008.getErrorCode());
		}
	}

	/**
	 * The empty check comes first with envTypeErrCode1010, then the length limit with
	 * envTypeErrCode1011. A 64-character class passes and a 65-character one fails.
	 */
	public void validateEnvrTypeClass(String envrTypeClass) throws InvalidEnvironmentException {
		if (StringUtil.isEmptyContents(envrTypeClass)) {
			logger.warn("Empty environment type class.");
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1010.getErrorCode());
		}
		if (envrTypeClass.length() > 64) {
			logger.warn("Environment type class length is greater than 64 characters.");
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1011.getErrorCode());
		}
	}

	/**
	 * errorCode is reassigned between the two checks so each failure reports its own code. For an
	 * environment, an empty title gives envErrCode1001 and a 65-character title gives
	 * envErrCode1002; for a type, the envTypeErrCode codes are used.
	 */
	private void validateTitle(String title, boolean isEnvironment) throws InvalidEnvironmentException {
		String errorCode = isEnvironment ? EnumEnvironmentErrorCodes.envErrCode1001.getErrorCode()
				: EnumEnvironmentErrorCodes.envTypeErrCode1001.getErrorCode();
		if (StringUtil.isEmptyContents(title)) {
			logger.warn("Empty environment title.");
			throw new InvalidEnvironmentException(errorCode);
		}
		errorCode = isEnvironment ? EnumEnvironmentErrorCodes.envErrCode1002.getErrorCode()
				: EnumEnvironmentErrorCodes.envTypeErrCode1002.getErrorCode();
		if (title.length() > 64) {
			logger.warn("Environment title length is greater than 64 characters.");
			throw new InvalidEnvironmentException(errorCode);
		}
	}

	private void validateDisplayOrder(int displayOrder, boolean isEnvironment) throws InvalidEnvironmentException {
		String errorCode = isEnvironment ? EnumEnvironmentErrorCodes.envErrCode1003.getErrorCode()
				: EnumEnvironmentErrorCodes.envTypeErrCode1003.getErrorCode();
		// Zero and negative values are rejected, so 1 is the smallest accepted display order.
		if (displayOrder <= 0) {
			logger.warn("Invalid display order.");
			throw new InvalidEnvironmentException(errorCode);
		}
	}

	/**
	 * Returns the found type so callers such as getEnvironmentsForEnvironmentType can read its
	 * project id without a second lookup.
	 */
	public EnvironmentType validateEnvrTypeId(String envrTypeId) throws InvalidEnvironmentException {
		EnvironmentType environmentType = envTypeRepo.findEnvironmentTypeById(envrTypeId);
		if (environmentType == null) {
			logger.warn("Environment type not found - " + envrTypeId);
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1005.getErrorCode());
		}
		return environmentType;
	}

	public void validateEnvrTypeIdAndProjectId(String envrTypeId, String projectId)
			throws InvalidEnvironmentException {
		// An unknown type id fails inside validateEnvrTypeId with envTypeErrCode1005 before the
		// project comparison runs. A type from another project gives envTypeErrCode1009.
		if (!validateEnvrTypeId(envrTypeId).getProjectId().equals(projectId)) {
			logger.warn("Environment type belongs to a different project - " + envrTypeId);
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1009.getErrorCode());
		}
	}

	public void validateEnvrTypeName(String envrTypeId, String envrTypeName, String projectId)
			throws InvalidEnvironmentException {
		String environmentTypeId = envTypeRepo.findEnvironmentTypeIdByName(envrTypeName, projectId);
		// A null lookup means the name is unused in the project. A match on the same id is the
		// type keeping its own name, so only a different id is a conflict.
		if (environmentTypeId != null && !envrTypeId.equals(environmentTypeId)) {
			logger.warn("Environment type name already exists for the project - " + envrTypeName);
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1006.getErrorCode());
		}
	}

	/**
	 * Throws envTypeErrCode1007 when the repository reports a relation, and returns normally
	 * otherwise.
	 */
	public void isEnvironmentTypeHasRelation(String envrTypeId) throws InvalidEnvironmentException {
		if (envTypeRepo.isEnvironmentTypeIdHasRelation(envrTypeId)) {
			logger.warn("Environment type is used in environments");
			throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.
					envTypeErrCode1007.getErrorCode());
		}
	}
}

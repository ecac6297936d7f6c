/*
 * Each constant pairs a request parameter name with a message, and its code is the constant name
 * itself; getInstance turns a code back into the constant by an exact match. Codes are grouped by
 * prefix per object kind and their numbers have gaps, so for example appErrCode1001,
 * envTypeErrCode1004, pkgErrCode1010 and pkgAttrErrCode1002 resolve to null. Several messages
 * repeat across groups, such as the locked project under appErrCode1002, envErrCode1005 and
 * pkgErrCode1004, and only the code tells them apart.
 */
package com.galroto.ctf.common.exceptions;

/**
 * The input errors of the release management (applications, their attributes, components,
 * statuses and fields, environments and environment types, packages and their attributes and
 * components). The services throw their exceptions with the error code as the message; the REST
 * controllers look the code up with {@link #getInstance(String)} and report the parameter name
 * and the error message of the entry.
 */
public enum EnumEnvironmentErrorCodes {

    /**
     * Application-level errors; the entry order here is also the order getInstance scans.
     */
    appErrCode1002("projectId", "The project is locked"),
    appErrCode1003("name", "The application name must not be empty"),
    appErrCode1004("name", "The application name must not be longer than 512 characters"),
    appErrCode1005("projectId", "The project does not exist"),
    appErrCode1006("name", "An application of this name already exists in the project"),
    appErrCode1007("applicationId", "The application does not exist"),
    appErrCode1008("status", "The application status must not be empty"),
    appErrCode1009("displaySize", "The display size must be greater than 0"),
    appErrCode1010("displayLines", "The display lines must be greater than 0"),
    appErrCode1011("isRequired", "A field cannot be both required and disabled"),
    appErrCode1012("fieldName", "The field name must not be empty"),
    appErrCode1013("fieldName", "The field name or a field value is too long"),
    /**
     * This one is about a required field with no value at all; appErrCode1019 and appErrCode1021
     * add the drop-down default rules.
     */
    appErrCode1014("fieldValues", "A required field must have a value"),
    appErrCode1015("pattern", "The default value does not match the pattern of the field"),
    appErrCode1016("fieldName", "A field of this name already exists in the application"),
    appErrCode1017("fieldValues", "A field value is empty or not valid"),
    appErrCode1018("fieldValues", "The field values must not contain the same value twice"),
    appErrCode1019("fieldValues", "A required drop down field must have a default value"),
    appErrCode1020("fieldValues", "A field value does not belong to the field"),
    /**
     * Stricter than appErrCode1019: a required drop down must have one default, not several.
     */
    appErrCode1021("fieldValues", "A required drop down field must have exactly one default value"),
    appErrCode1022("pattern", "The pattern of the field is not valid"),
    appErrCode1023("status", "The application status does not exist in the project"),
    appErrCode1024("iconFile", "The icon file does not exist"),
    appErrCode1025("iconFile", "The type of the icon file is not supported"),
    appErrCode1026("fieldId", "The field is used by packages and cannot be deleted"),
    appErrCode1027("isHiddenOnCreate", "A field cannot be both required and hidden on create"),

    /**
     * Attribute and component names share the 64-character limit, while application names allow
     * 512 (appErrCode1004) and status titles 128.
     */
    appAttrErrCode1001("name", "An attribute of this name already exists in the application"),
    appAttrErrCode1002("name", "The attribute name must not be empty"),
    appAttrErrCode1003("name", "The attribute name must not be longer than 64 characters"),

    appCompErrCode1001("name", "A component of this name already exists in the application"),
    appCompErrCode1002("name", "The component name must not be empty"),
    appCompErrCode1003("name", "The component name must not be longer than 64 characters"),
    appCompErrCode1004("applCompId", "The component is used by packages and cannot be deleted"),
    appCompErrCode1005("source", "The package folder does not exist"),

    /**
     * Status titles are reported as unique per project, while attribute and component names are
     * unique per application.
     */
    appStatusErrCode1001("title", "A status of this title already exists in the project"),
    appStatusErrCode1002("title", "The status title must not be empty"),
    appStatusErrCode1003("title", "The status title must not be longer than 128 characters"),
    appStatusErrCode1004("applStatId", "The status is used by applications and cannot be deleted"),

    envErrCode1001("name", "The environment name must not be empty"),
    envErrCode1002("name", "The environment name must not be longer than 64 characters"),
    envErrCode1003("displayOrder", "The display order must be greater than 0"),
    envErrCode1004("projectId", "The project does not exist"),
    envErrCode1005("projectId", "The project is locked"),

    envTypeErrCode1001("typeName", "The environment type name must not be empty"),
    envTypeErrCode1002("typeName", "The environment type name must not be longer than 64 characters"),
    envTypeErrCode1003("displayOrder", "The display order must be greater than 0"),
    envTypeErrCode1005("environmentTypeId", "The environment type does not exist"),
    envTypeErrCode1006("typeName", "An environment type of this name already exists in the project"),
    /**
     * Reported against environmentTypeId, the same parameter as envTypeErrCode1005, so only the
     * message separates a missing type from one in another project.
     */
    envTypeErrCode1007("envrTypeId", "The environment type is used by environments and cannot be deleted"),
    envTypeErrCode1008("iconField", "The icon must not be empty"),
    envTypeErrCode1009("environmentTypeId", "The environment type belongs to another project"),
    envTypeErrCode1010("typeClass", "The environment type class must not be empty"),
    envTypeErrCode1011("typeClass", "The environment type class must not be longer than 64 characters"),

    /**
     * Package errors; pkgErrCode1001 and pkgErrCode1014 both report applicationId, one for a
     * missing application and one for an application in another project.
     */
    pkgErrCode1001("applicationId", "The application does not exist"),
    pkgErrCode1002("environmentId", "The environment does not exist"),
    pkgErrCode1003("releaseFolderId", "The release does not exist"),
    pkgErrCode1004("projectId", "The project is locked"),
    pkgErrCode1005("title", "The package title must not be empty"),
    pkgErrCode1006("title", "The package title is too long"),
    pkgErrCode1007("packageId", "The package does not exist"),
    pkgErrCode1008("title", "A package of this title already exists in the project"),
    pkgErrCode1009("projectId", "The project does not exist"),
    /**
     * Same parameter and message as pkgErrCode1007, so a caller reporting only getParamName and
     * getErrorMess cannot tell the two apart.
     */
    pkgErrCode1011("packageId", "The package does not exist"),
    pkgErrCode1012("packageId", "The notification of the package could not be sent"),
    pkgErrCode1013("packageId", "The package is locked"),
    pkgErrCode1014("applicationId", "The application belongs to another project"),
    pkgErrCode1015("environmentId", "The environment belongs to another project"),
    pkgErrCode1016("releaseFolderId", "The release belongs to another project"),
    /**
     * Complements pkgCompErrCode1001 and pkgCompErrCode1004, which reject unknown or duplicate
     * application components; this one covers components left out.
     */
    pkgErrCode1017("components", "The package must have a component for each component of the application"),
    pkgErrCode1018("status", "The package status must not be longer than 64 characters"),
    pkgErrCode1019("packageData", "The file does not exist or does not belong to the package"),

    /**
     * Attribute value errors of a package; limits such as the 64 characters in pkgAttrErrCode1003
     * are stated only in the message text, and nothing in this enum enforces them.
     */
    pkgAttrErrCode1001("attrTypeId", "The attribute does not exist or belongs to another application"),
    pkgAttrErrCode1003("attrValue", "The attribute value must not be longer than 64 characters"),
    pkgAttrErrCode1004("attrTypeId", "The package already has a value for this attribute"),
    pkgAttrErrCode1005("attrTypeId", "The display type of the attribute is not supported"),
    /**
     * Checked against the attribute's own display size, while pkgAttrErrCode1003 is a fixed
     * 64-character limit.
     */
    pkgAttrErrCode1006("attrValue", "The attribute value is longer than the display size of the attribute"),
    pkgAttrErrCode1007("attrValue", "The attribute value must be one of the values of the attribute"),
    pkgAttrErrCode1008("attrValue", "The attribute value is not a valid date"),

    pkgCompErrCode1001("applCompId", "The application component does not exist or is used twice"),
    pkgCompErrCode1002("packageData", "The package data must not be longer than 1024 characters"),
    pkgCompErrCode1003("packageData", "The package data must not be empty"),
    pkgCompErrCode1004("applCompId", "The package already has a component for this application component"),
    pkgCompErrCode1005("applCompId", "The application component belongs to another application");

    /** The name of the request parameter that is wrong. */
    private final String mParamName;

    /** What is wrong with it. */
    private final String mErrorMess;

    /**
     * Enum constructors are implicitly private, so entries exist only as listed above.
     */
    EnumEnvironmentErrorCodes(String paramName, String errorMess) {
        mParamName = paramName;
        mErrorMess = errorMess;
    }

    /**
     * @return the error code, which the services use as the message of their exceptions
     */
    public String getErrorCode() {
        // name() returns the declared identifier, so renaming a constant changes its code and any
        // message thrown with the old name no longer resolves.
        return name();
    }

    /**
     * @return the name of the request parameter that is wrong
     */
    public String getParamName() {
        return mParamName;
    }

    /**
     * @return what is wrong with the parameter
     */
    public String getErrorMess() {
        return mErrorMess;
    }

    /**
     * @param errorCode an error code, e.g. the message of an InvalidApplPackageException
     * @return the entry of the error code, or <code>null</code> if there is none
     */
    public static EnumEnvironmentErrorCodes getInstance(String errorCode) {
        // Scans the constants in declaration order and compares with equals, so the match is exact
        // and case-sensitive; a null errorCode matches nothing, and
        // getInstance("envTypeErrCode1006") returns the entry for typeName.
        for (EnumEnvironmentErrorCodes entry : values()) {
            if (entry.getErrorCode().equals(errorCode)) {
                return entry;
            }
        }
        // Reached for an unknown, misspelled or null code, so callers must handle null before
        // reading the parameter or message.
        return null;
    }
}

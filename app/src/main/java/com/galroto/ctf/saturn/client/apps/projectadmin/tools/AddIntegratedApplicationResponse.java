package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.HashMap;

/**
 * Response object for the add integrated application command.
 *
 */
public class AddIntegratedApplicationResponse {

    /**
     * A Enum variable type.
     */
    private AddIntegratedApplicationResponseType mResponseType;
    /**
     * Map to store configuration errors.
     */

    private HashMap<String, String> mErrorMap;

    /**
     * Instance variable name for tool name.
     */
    private String mToolName;

    /**
     * Instance variable for storing Guid of tool.
     */
    private String mToolID;

    /**
     * Returns object of AddIntegratedApplicationResponseType.
     *
     * @return object of AddIntegratedApplicationResponseType
     */
    public AddIntegratedApplicationResponseType getResponseType() {

        // PermissionDenied, NoSuchObject and applicationDisabled carry no further data.
        return mResponseType;
    }

    /**
     * Sets the response type.
     *
     * @param responseType
     *     response type of type AddIntegratedApplicationResponseType.
     */
    public void setResponseType(AddIntegratedApplicationResponseType responseType) {

        mResponseType = responseType;
    }

    /**
     * Returns the errorMap in case of configuration errors.
     *
     * @return errorMap.
     */
    public HashMap<String, String> getErrorMap() {

        // Filled only when the response type is Error. Keys are translated parameter names; values
        // are fixed codes such as "RequiredKey" or "PrefixExists".
        return mErrorMap;
    }

    /**
     * Sets the errorMap.
     *
     * @param errorMap
     *     errorMap.
     */
    public void setErrorMap(HashMap<String, String> errorMap) {

        mErrorMap = errorMap;
    }

    /**
     * returns the added tool name.
     *
     * @return tool name.
     */

    public String getToolName() {

        // Set only on Success, from the pluggable component's name.
        return mToolName;
    }

    /**
     * specifies tool name.
     *
     * @param toolName
     *     added integrated app name.
     */
    public void setToolName(String toolName) {

        mToolName = toolName;
    }

    /**
     * gets guid key of added tool.
     *
     * @return id of integrated application.
     */
    public String getToolID() {

        // Set only on Success, to the id returned by getLinkPluggableComponent.
        return mToolID;
    }

    /**
     * sets the guid key of added tool.
     *
     * @param toolID
     *     id of the integrated application.
     */
    public void setToolID(String toolID) {

        mToolID = toolID;

    }
}

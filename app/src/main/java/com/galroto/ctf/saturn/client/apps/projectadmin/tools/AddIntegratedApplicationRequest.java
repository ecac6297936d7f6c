package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.Map;

import javax.enterprise.context.Dependent;

/**
 * Request object for add integrated Application command
 *
 */
@Dependent
public class AddIntegratedApplicationRequest {

    /**
     * Prefix String which can be specified to add integrated application.
     */
    private String mPrefix;

    /**
     * specifies the particular ProjectPathName.
     */
    private String mProjectPath;

    /**
     * specifies the id of the integrated application.
     */
    private String mPlugAppId;

    /**
     * Instance variable for configuration map.
     */
    private Map<String, String> mConfigParams;

    /**
     * Returns the prefix string of the integrated application.
     *
     * @return Prefix string.
     */
    public String getPrefix() {

        // Passed unchanged to enablePluggableComponent, which reports prefix errors under the
        // prefix error keys.
        return mPrefix;
    }

    /**
     * Sets the prefix string for the integrated application.
     *
     * @param prefix
     *     prefix string.
     */
    public void setPrefix(String prefix) {

        mPrefix = prefix;
    }

    /**
     * Returns the particular Project path.
     *
     * @return project path.
     */
    public String getProjectPath() {

        // Must name a project that both the ProjectAdmin check and the ProjectPath parse accept.
        return mProjectPath;
    }

    /**
     * specifies the particular project path.
     *
     * @param projectPath
     *     project path string.
     */
    public void setProjectPath(String projectPath) {

        mProjectPath = projectPath;
    }

    /**
     * gets id of the integrated application.
     *
     * @return id of the integrated application.
     */
    public String getPlugAppId() {

        // Used both to look up the pluggable component and to translate error titles.
        return mPlugAppId;
    }

    /**
     * sets the id of the integrated application.
     *
     * @param plugAppId
     *     id of the integrated application.
     */
    public void setPlugAppId(String plugAppId) {

        mPlugAppId = plugAppId;

    }

    /**
     * Gives Configuration Parameters.
     *
     * @return configuration Parameters.
     */
    public Map<String, String> getConfigParams() {

        // Keys are configuration parameter names. Each matching non-snippet parameter takes its
        // value as the default, and unmatched keys are ignored.
        return mConfigParams;
    }

    /**
     * Sets the configuration parameters of the integrated application
     *
     * @param configParams
     *     Map of configuration parameters.
     */
    public void setConfigParams(Map<String, String> configParams) {

        mConfigParams = configParams;
    }

}

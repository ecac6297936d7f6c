package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * The element in <handle> package 
 */
public class ApplicationImportHandleDef implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 4021341378568339160L;

    // XML grammar
    /** Member - Handle tag */
    public static final String TAG_HANDLE = "sf-handle";

    /** Member - Handle name tag */
    public static final String TAG_HANDLE_NAME = "handle-name";

    /** Member - Handle Version tag */
    public static final String TAG_HANDLE_VERSION = "handle-version";

    /** Member - Handle description tag */
    public static final String TAG_HANDLE_DESC = "description";

    /** Member - Implement class tag */
    public static final String TAG_IMPLEMENTATION_CLASS = "implementation-class";

    /** Member - Handle Parameter(Full list) tag */
    public static final String TAG_HANDLE_PARAMETERS = "config-params";

    /** Member - Handle Parameter */
    public static final String TAG_HANDLE_PARAMETER = "param";

    /** Member - Parameter Name */
    public static final String TAG_PARAMETER_NAME = "param-name";

    /** Member - Parameter Value */
    public static final String TAG_PARAMETER_VALUE = "param-value";

    /** Member - Application Name for this importhandledef entry */
    private String mApplicationName;

    /** Member - Name for this import handle */
    private String mName;

    /** Member - Description for this import handle */
    private String mDescription;

    /** Member - Implementation class for this import handle */
    private String mImplementationClass;

    /** Member - Version for this import handle */
    private int mVersion;

    /** Member - Config Parameters for this import handle */
    private HashMap mConfigParams;

    /** Constructor */
    public ApplicationImportHandleDef(String appName) {
        mApplicationName = appName;
        mName = null;
        mImplementationClass = null;
        // The version is -1 until readFromDescriptor sets it; the description stays null until
        // then.
        mVersion = -1;
        mConfigParams = new HashMap();
    }

    /**
     * Read the handle definition from the descriptor
     *
     * @param memberEl member tag
     */
    void readFromDescriptor(Element memberEl) {
        setName(XmlHelper.getChildElementText(memberEl, TAG_HANDLE_NAME));
        setDescription(XmlHelper.getChildElementText(memberEl, TAG_HANDLE_DESC));
        setImplementationClass(XmlHelper.getChildElementText(memberEl, TAG_IMPLEMENTATION_CLASS));
        setVersion(Integer.parseInt(XmlHelper.getChildElementText(memberEl, TAG_HANDLE_VERSION)));
        Element params = XmlHelper.getFirstChildOfType(memberEl, TAG_HANDLE_PARAMETERS);

        // A missing config-params element leaves the parameter map empty.
        if (params != null) {

            Element param = XmlHelper.getFirstChildOfType(params, TAG_HANDLE_PARAMETER);
            while (param != null) {
                String pname = XmlHelper.getChildElementText(param, TAG_PARAMETER_NAME);
                String pvalue = XmlHelper.getChildElementText(param, TAG_PARAMETER_VALUE);
                // A repeated parameter name keeps the last value read.
                mConfigParams.put(pname, pvalue);
                param = XmlHelper.getNextChildOfType(param, TAG_HANDLE_PARAMETER);
            }
        }
    }

    /**
     * @return Returns the mApplicationName.
     */
    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * @param applicationName The mApplicationName to set.
     */
    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    /**
     * @return Returns the mName.
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name The mName to set.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return Returns the mDescription.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description The mDescription to set.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return Returns the mImplementationClass.
     */
    public String getImplementationClass() {
        return mImplementationClass;
    }

    /**
     * @param implementationClass The mImplementationClass to set.
     */
    public void setImplementationClass(String implementationClass) {
        mImplementationClass = implementationClass;
    }

    /**
     * @return Returns the mVersion.
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * @param version The mVersion to set.
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @return Returns the mConfigParams.
     */
    public HashMap getConfigParams() {
        // Returns the live map, so changes by the caller alter this definition.
        return mConfigParams;
    }

    /**
     * @param configParams The mConfigParams to set.
     */
    public void setConfigParams(HashMap configParams) {
        // Stores the given map itself; later changes to it by the caller show up here.
        mConfigParams = configParams;
    }

}

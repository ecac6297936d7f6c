package com.jalvinex.sf.server.common.pluggable;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * The configuration of one project sent to an integrated application over SOAP: the project, its
 * parent, the acting user, the configuration parameters and whether the project is a template.
 */
public class IntegratedAppConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The name the SOAP services of the applications use for this bean. */
    private static final QName QN_CONFIG = new QName("qIntegratedAppConfig",
            "com.jalvinex.sf.server.common.pluggable.IntegratedAppConfig");

    private String mProjectId;
    private String mProjectName;
    private String mProjectUrl;
    private String mParentProjectId;
    private String mUserId;
    private IntegratedAppConfigParamDO[] mConfigParam;
    private boolean mTemplate;

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public String getProjectUrl() {
        return mProjectUrl;
    }

    public void setProjectUrl(String projectUrl) {
        mProjectUrl = projectUrl;
    }

    public String getParentProjectId() {
        return mParentProjectId;
    }

    public void setParentProjectId(String parentProjectId) {
        mParentProjectId = parentProjectId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public IntegratedAppConfigParamDO[] getConfigParam() {
        return mConfigParam;
    }

    public void setConfigParam(IntegratedAppConfigParamDO[] configParam) {
        mConfigParam = configParam;
    }

    public boolean isTemplate() {
        return mTemplate;
    }

    public void setTemplate(boolean template) {
        mTemplate = template;
    }

    /**
     * Registers the Axis mappings of this bean and of its parameters on a call.
     *
     * @param call the call
     */
    public void registerTypeMappings(Call call) {
        Class clazz = IntegratedAppConfig.class;
        call.registerTypeMapping(clazz, QN_CONFIG,
                new BeanSerializerFactory(clazz, QN_CONFIG),
                new BeanDeserializerFactory(clazz, QN_CONFIG));
        IntegratedAppConfigParamDO.registerTypeMappings(call);
    }
}

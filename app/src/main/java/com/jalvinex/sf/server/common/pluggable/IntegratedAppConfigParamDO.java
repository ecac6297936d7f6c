package com.jalvinex.sf.server.common.pluggable;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * One configuration parameter of an integrated application, as exchanged with the application
 * over SOAP: its name, title, description, value and display types, default value and maximum
 * length.
 */
public class IntegratedAppConfigParamDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The names the SOAP services of the applications use for this bean and its array. */
    private static final QName QN_CONFIG_PARAM = new QName("qConfigParamDO",
            "com.jalvinex.sf.server.common.pluggable.IntegratedAppConfigParamDO");

    private static final QName QN_CONFIG_PARAM_ARRAY = new QName("ptNS:qArrayOfConfigParamDO",
            "ArrayOf_tns2_qConfigParamDO");

    private String mName;
    private String mTitle;
    private String mDescription;
    private String mValueType;
    private String mDisplayType;
    private String mDefaultValue;
    private int mMaxLength;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getValueType() {
        return mValueType;
    }

    public void setValueType(String valueType) {
        mValueType = valueType;
    }

    public String getDisplayType() {
        return mDisplayType;
    }

    public void setDisplayType(String displayType) {
        mDisplayType = displayType;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    /**
     * Registers the Axis mappings of this bean and of its array on a call, so parameters can be
     * sent and received.
     *
     * @param call the call
     */
    public static void registerTypeMappings(Call call) {
        Class clazz = IntegratedAppConfigParamDO.class;
        call.registerTypeMapping(clazz, QN_CONFIG_PARAM,
                new BeanSerializerFactory(clazz, QN_CONFIG_PARAM),
                new BeanDeserializerFactory(clazz, QN_CONFIG_PARAM));
        clazz = IntegratedAppConfigParamDO[].class;
        call.registerTypeMapping(clazz, QN_CONFIG_PARAM_ARRAY,
                new ArraySerializerFactory(clazz, QN_CONFIG_PARAM_ARRAY),
                new ArrayDeserializerFactory(QN_CONFIG_PARAM_ARRAY));
    }
}

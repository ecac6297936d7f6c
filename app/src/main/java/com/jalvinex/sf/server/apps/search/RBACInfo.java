/*
 * Carries a one-time token and an integrated app base URL as a plain serializable bean, and can
 * register itself with an Axis call for XML conversion.
 */
package com.jalvinex.sf.server.apps.search;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

public class RBACInfo implements Serializable {

    private static final long serialVersionUID = -6812720609442121787L;

    private String mOneTimeToken;
    private String mIntegratedAppBaseUrl;

    public String getOneTimeToken() {
        return mOneTimeToken;
    }

    public void setOneTimeToken(String oneTimeToken) {
        mOneTimeToken = oneTimeToken;
    }

    public String getIntegratedAppBaseUrl() {
        return mIntegratedAppBaseUrl;
    }

    public void setIntegratedAppBaseUrl(String integratedAppBaseUrl) {
        mIntegratedAppBaseUrl = integratedAppBaseUrl;
    }

    /**
     * Registers bean serializer and deserializer factories on the given call, so Axis maps this
     * class to and from XML through its getter and setter pairs.
     */
    public static void registerTypeMappings(Call call) {
        Class myClass = RBACInfo.class;
        // Namespace is "qRBACInfo"; local part is the full class name.
        QName qn = new QName("qRBACInfo", "com.jalvinex.sf.server.apps.search.RBACInfo");

        call.registerTypeMapping(myClass, qn, new BeanSerializerFactory(myClass, qn),
                new BeanDeserializerFactory(myClass, qn));

    }

}

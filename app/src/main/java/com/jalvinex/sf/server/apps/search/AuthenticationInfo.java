/*
 * Serializable bean holding a login token and an integrated application base URL, with a helper
 * that registers bean serializer and deserializer factories for the class on an Axis call.
 */
package com.jalvinex.sf.server.apps.search;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Contains the integrated application base url and login token
 */

public class AuthenticationInfo implements Serializable {

    private static final long serialVersionUID = 3281961493939096463L;
    private String mLoginToken;
    private String mIntegratedAppBaseUrl;

    public String getLoginToken() {
        return mLoginToken;
    }

    public void setLoginToken(String loginToken) {
        this.mLoginToken = loginToken;
    }

    public String getIntegratedAppBaseUrl() {
        return mIntegratedAppBaseUrl;
    }

    public void setIntegratedAppBaseUrl(String integratedAppBaseUrl) {
        this.mIntegratedAppBaseUrl = integratedAppBaseUrl;
    }

    /**
     * Must be called on a Call before it sends or receives this type, so Axis can map the class to
     * the qualified name in both directions.
     */
    public static void registerTypeMappings(Call call) {
        // register the bean type mapping for this class
        Class myClass = AuthenticationInfo.class;
        // The same QName is used for the mapping and for both factories, so serialization and
        // deserialization agree.
        QName qn = new QName("qAuthenticationInfo", "com.jalvinex.sf.server.apps.search.AuthenticationInfo");
        call.registerTypeMapping(myClass, qn, new BeanSerializerFactory(myClass, qn),
                new BeanDeserializerFactory(myClass, qn));
    }

}

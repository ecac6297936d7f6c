/*
 * Declares no data fields, so JAXB field access finds nothing to bind and an instance marshals as
 * an empty BaseResponse element.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base element of the responses of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "BaseResponse")
public class BaseResponse implements Serializable {

    // Fixed id for Java serialization; because it is static, JAXB field access does not bind it.
    private static final long serialVersionUID = 1L;

}

/*
 * Has no fields and an empty propOrder, so it marshals to an empty UpdateUserRequest element that
 * carries no user data.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request telling an integrated application about a changed user.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "UpdateUserRequest")
public class UpdateUserRequest implements Serializable {

    private static final long serialVersionUID = 1L;

}

/*
 * Declares the named XML type User with no fields, so instances marshal with no child elements.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A user as exchanged with an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = {})
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

}

/*
 * Empty XML type IntegratedAppFaultDetail. It has no fields and no root element annotation, so
 * JAXB does not marshal it on its own as a top-level element.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Detail element of an {@link IntegratedAppFault}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedAppFaultDetail", propOrder = {})
public class IntegratedAppFaultDetail implements Serializable {

    private static final long serialVersionUID = 1L;

}

/**
 * Request, response and fault types exchanged with integrated applications over SOAP and REST.
 */
@XmlSchema(namespace = "http://www.collab.net/teamforge/integratedapp",
        elementFormDefault = XmlNsForm.QUALIFIED)
package com.galroto.teamforge.ia;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

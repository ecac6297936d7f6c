package com.galroto.teamforge.ia;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Port type of the SOAP port of an integrated application, as returned by
 * {@link IntegratedAppService#getIntegratedAppSOAP()}. The site calls the SOAP operations of
 * integrated applications through Axis calls, not through this port.
 */
@XmlSeeAlso({ObjectFactory.class})
public interface IntegratedAppSoap {
}

/*
 * Holds a messaging transport's definition and moves it between three forms: a descriptor XML
 * document, these fields, and a registry subtree. The definition is a name, version, description,
 * implementation class name and a map of string config parameters. readFromDescriptor parses the
 * XML and fills the fields. deployToRegistry or writeToRegistry then store them under
 * TRANSPORTS_ROOT/name, and readFromRegistry rebuilds them from an existing transport key. Every
 * private registry helper works on mTransportRegPath, so the public entry points set that path
 * first, and writing needs mName filled by one of the two read paths.
 */
package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;
import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.common.util.SfTypeXmlHelper;
import com.jalvinex.sf.server.services.application.RegistryReadException;
import com.jalvinex.sf.server.services.application.RegistryWriteException;
import com.jalvinex.sf.server.types.RegPath;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransportDef {

  private String mName;
  private String mVersion;
  private String mDescription;
  private String mImplementationClass;
  /**
   * Raw map from parameter name to value string. Each read path replaces it with a new HashMap, so
   * entries from an earlier read never linger.
   */
  private Map mConfigParams;

  /**
   * Registry key of this transport. It stays null until writeToRegistry or readFromRegistry sets
   * it.
   */
  private RegPath mTransportRegPath;

  public String getName() {
    return mName;
  }

  public String getVersion() {
    return mVersion;
  }

  public String getDescription() {
    return mDescription;
  }

  public String getImplementationClass() {
    return mImplementationClass;
  }

  /**
   * Returns the live map rather than a copy, so a caller's changes are what the next
   * writeToRegistry stores.
   */
  public java.util.Map getConfigParams() {
    return mConfigParams;
  }

  /**
   * Read a transport descriptor XML file into this object.
   */
  public void readFromDescriptor(URL xmlUrl) throws XmlException, SfApplicationException {
    Document descriptorDoc = null;
    descriptorDoc = XmlHelper.parseXml(xmlUrl);

    // The root element's own name is never checked; each reader below just looks for its child
    // element under it.
    Element elTransport = descriptorDoc.getDocumentElement();

    // The five reads are independent, each filling one field from one child element, so their
    // order does not matter.
    readTransportName(elTransport);
    readTransportVersion(elTransport);
    readDescription(elTransport);
    readImplementationClass(elTransport);
    readConfigParams(elTransport);
  }

  /**
   * Element names used in the descriptor XML. The registry writers use the same three strings
   * literally as value names for version, description and implementation class.
   */
  public class Tag {
    public static final String TRANSPORT_NAME = "transport-name";
    public static final String TRANSPORT_VERSION = "transport-version";
    public static final String DESCRIPTION = "description";
    public static final String IMPLEMENTATION_CLASS = "implementation-class";
    public static final String CONFIG_PARAMS = "config-params";
    public static final String PARAM = "param";
    public static final String PARAM_NAME = "param-name";
    public static final String PARAM_VALUE = "param-value";
  }

  private void readTransportName(Element elTransport) {
    // Unlike the other text fields, the name is read through SfTypeXmlHelper with the "SfName"
    // argument.
    mName = SfTypeXmlHelper.getChildElementText(elTransport, Tag.TRANSPORT_NAME, "SfName");
  }

  private void readTransportVersion(Element elTransport) {
    mVersion = XmlHelper.getChildElementText(elTransport, Tag.TRANSPORT_VERSION);
  }

  private void readDescription(Element elTransport) {
    mDescription = XmlHelper.getChildElementText(elTransport, Tag.DESCRIPTION);
  }

  private void readImplementationClass(Element elTransport) {
    mImplementationClass = XmlHelper.getChildElementText(elTransport, Tag.IMPLEMENTATION_CLASS);
  }

  private void readConfigParams(Element elTransport) {
    // Starts from an empty map, so a descriptor without config-params leaves an empty map rather
    // than null.
    mConfigParams = new HashMap();
    Element elConfigParams = XmlHelper.getFirstChildOfType(elTransport, Tag.CONFIG_PARAMS);
    if (elConfigParams != null) {
      // Walks only the param children of config-params, from one sibling of that type to the next.
      for (Element elConfigParam = XmlHelper.getFirstChildOfType(elConfigParams, Tag.PARAM); elConfigParam != null; elConfigParam = XmlHelper.getNextChildOfType(elConfigParam, Tag.PARAM)) {
        String paramName = SfTypeXmlHelper.getChildElementText(elConfigParam, Tag.PARAM_NAME, "SfName");
        String paramValue = XmlHelper.getChildElementText(elConfigParam, Tag.PARAM_VALUE);

        // A repeated param-name overwrites the earlier entry. For example, params port=1 then
        // port=2 leave port mapped to "2".
        mConfigParams.put(paramName, paramValue);
      }
    }
  }

  /**
   * Deploys the current descriptor to the registry. If the target is already
   * deployed, this is a no-op.
   */
  public void deployToRegistry(RegistryService regService) {
    // Builds the path from mName only to test for existence and does not set mTransportRegPath. An
    // already deployed transport is left untouched even if this descriptor differs from it.
    RegPath transportRegPath = new RegPath(TransportRegistryKeys.TRANSPORTS_ROOT, mName);
    if (!regService.registryKeyExists(transportRegPath)) {
      writeToRegistry(regService);
    }
  }

  /** Writes the transport descriptor to the registry. */
  public void writeToRegistry(RegistryService regService) {
    // Must run first, because every write below reads mTransportRegPath.
    computeRegistryPath();
    // The returned path is ignored; the following writes use mTransportRegPath directly.
    createTransportInRegistry(regService);
    writeTransportVersionToRegistry(regService);
    writeDescriptionToRegistry(regService);
    writeTransportClassToRegistry(regService);
    writeTransportParamsToRegistry(regService);
  }

  /** Computes this transport's registry path from its descriptor. */
  private void computeRegistryPath() {
    mTransportRegPath = new RegPath(TransportRegistryKeys.TRANSPORTS_ROOT, mName);
  }

  /** Creates the transport's registry key. */
  private RegPath createTransportInRegistry(RegistryService regService) throws RegistryWriteException {
    try {
      return regService.createRegistryPath(mTransportRegPath);
    } catch (Exception e) {
      // Any failure becomes a RegistryWriteException named by the path and ends writeToRegistry,
      // so the later values are not written.
      throw new RegistryWriteException(mTransportRegPath.toString(), e);
    }
  }

  /** Writes transport version registry entries. */
  private void writeTransportVersionToRegistry(RegistryService regService) {
    try {
      regService.setRegistryValue(mTransportRegPath, "transport-version",
          mVersion);
    } catch (Exception e) {
      // The message names the failing value as path@valueName.
      throw new RegistryWriteException(mTransportRegPath + "@"
          + "transport-version", e);
    }
  }

  /** Writes description registry entries. */
  private void writeDescriptionToRegistry(RegistryService regService) {
    try {
      regService.setRegistryValue(mTransportRegPath, "description",
          mDescription);
    } catch (Exception e) {
      throw new RegistryWriteException(mTransportRegPath + "@" + "description",
          e);
    }
  }

  /** Writes transport implementation class registry entries. */
  private void writeTransportClassToRegistry(RegistryService regService) {
    try {
      regService.setRegistryValue(mTransportRegPath,
          "implementation-class", mImplementationClass);
    } catch (Exception e) {
      throw new RegistryWriteException(mTransportRegPath + "@"
          + "implementation-class", e);
    }
  }

  /** Writes transport configuration registry entries. */
  private void writeTransportParamsToRegistry(RegistryService regService) {
    try {
      RegPath configPath = regService.createRegistryKey(mTransportRegPath,
          "config");
      // HashMap order is unspecified, so parameters are written in no fixed order. Each one is a
      // child key of config holding the value named like that key, as
      // readTransportParamsFromRegistry reads it.
      Iterator paramNames = mConfigParams.keySet().iterator();
      while (paramNames.hasNext()) {
        String paramName = (String) paramNames.next();
        RegPath paramPath = regService.createRegistryKey(configPath, paramName);
        regService.setRegistryValue(paramPath, paramName, (String) mConfigParams.get(paramName));
      }
    } catch (Exception e) {
      // Unlike the other writers, the cause is not passed on; the message is the config key path.
      throw new RegistryWriteException(mTransportRegPath + "/" + "config");
    }
  }

  /**
   * Order matters: setRegistryPath must run before the readers, since they all use
   * mTransportRegPath.
   */
  public void readFromRegistry(RegistryService regService, RegPath transportPath) {
    setRegistryPath(transportPath);
    readTransportVersionFromRegistry(regService);
    readDescriptionFromRegistry(regService);
    readTransportClassFromRegistry(regService);
    readTransportParamsFromRegistry(regService);
  }

  private void setRegistryPath(RegPath transportPath) {
    // Accepts only a direct child of TRANSPORTS_ROOT. For example, TRANSPORTS_ROOT/smtp passes and
    // yields mName "smtp", while a deeper or foreign path throws before any field changes.
    if (!TransportRegistryKeys.TRANSPORTS_ROOT.equals(transportPath.getParentKeyPath())) {
      throw new IllegalArgumentException("Illegal transport path: " + transportPath);
    }
    mName = transportPath.getKeyName();
    mTransportRegPath = transportPath;
  }

  /** Reads the transport version from the registry. */
  private void readTransportVersionFromRegistry(RegistryService regService) {
    try {
      mVersion = regService.getRegistryValue(mTransportRegPath,
          "transport-version");
    } catch (Exception e) {
      throw new RegistryReadException(mTransportRegPath + "@"
          + "transport-version", e);
    }
  }

  /** Reads the transport description from the registry. */
  private void readDescriptionFromRegistry(RegistryService regService) {
    try {
      mDescription = regService.getRegistryValue(mTransportRegPath, "description");
    } catch (Exception e) {
      throw new RegistryReadException(mTransportRegPath + "@"
          + "description", e);
    }
  }

  /** Reads the transport implementation class from the registry. */
  private void readTransportClassFromRegistry(RegistryService regService) {
    String transportImplementationName;
    try {
      transportImplementationName = regService.getRegistryValue(mTransportRegPath,
          "implementation-class");
    } catch (Exception e) {
      throw new RegistryReadException(mTransportRegPath + "@"
          + "implementation-class", e);
    }
    // Assigned only after the read succeeds, so a failed read leaves the previous class name in
    // place.
    mImplementationClass = transportImplementationName;
  }

  /** Reads the transport configuration parameters from the registry. */
  private void readTransportParamsFromRegistry(RegistryService regService) {
    try {
      // The map is replaced before any reads. A failure part way through therefore leaves a partly
      // filled map behind the thrown exception.
      mConfigParams = new HashMap();
      final RegPath configPath = new RegPath(mTransportRegPath, "config");
      // A transport without a config key ends with an empty map.
      if (regService.registryKeyExists(configPath)) {
        Set paramPaths = regService.getChildRegistryKeys(configPath);
        Iterator iterator = paramPaths.iterator();
        while (iterator.hasNext()) {
          RegPath paramPath = (RegPath) iterator.next();
          // Each child key's name is both the parameter name and the name of the value stored
          // inside it, mirroring writeTransportParamsToRegistry.
          mConfigParams.put(paramPath.getKeyName(), regService.getRegistryValue(paramPath,
              paramPath.getKeyName()));
        }
      }
    } catch (Exception e) {
      throw new RegistryReadException(mTransportRegPath + "/" + "config");
    }
  }

}

/*
 * Declares the contract for an application definition: readFromDescriptor loads it from a
 * descriptor URL, and getters then return its name, version, object types, relationship types,
 * preferences, entity beans, tables, import and export handles and message templates. Most kinds
 * offer a list of names plus a lookup by name. ObjectTypeDef keeps a reference to its application
 * and calls getApplicationName to build its ObjectType. getApplicationManagerClass names the
 * manager's class, and initializeManager can fail with ApplicationRegistryException.
 */
package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceDependency;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.EntityBeanDef;
import com.jalvinex.sf.server.services.application.NoSuchPreferenceException;
import com.jalvinex.sf.server.services.application.TableSchemaDef;
import com.jalvinex.sf.server.services.applicationexport.NoSuchExportHandleException;
import com.jalvinex.sf.server.services.applicationimport.NoSuchImportHandleException;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The definition of an application deployed to the site, as read from its descriptor: its name
 * and version, its object types, relationship types, preferences, dependencies, tables, message
 * templates, import and export handles, and its manager.
 */
public interface ApplicationDefIF {

    /**
     * Callers must handle XmlException and SfApplicationException separately.
     */
    void readFromDescriptor(URL xmlUrl) throws XmlException, SfApplicationException;

    HashMap getObjectTypeDefs();

    String getApplicationName();

    String getApplicationVersion();

    String getTitle();

    String getFolder();

    String getDescription();

    String getVendor();

    String getCopyright();

    Class getApplicationManagerClass();

    Map getConfigParams();

    String[] getObjectTypeNames();

    ObjectTypeDef getObjectTypeDef(String objectTypeName);

    String[] getRelationshipTypeNames();

    RelationshipTypeDef getRelationshipTypeDef(String relationshipTypeName);

    String[] getPreferenceNames();

    HashMap getPreferences();

    /**
     * An unknown name is reported as NoSuchPreferenceException rather than a null return, so
     * callers either check getPreferenceNames first or catch it.
     */
    String getPreferenceValue(String preferenceName) throws NoSuchPreferenceException;

    ServiceDependency[] getServiceDependencies();

    String[] getEntityBeanNames();

    EntityBeanDef getEntityBeanDef(String beanName);

    String[] getTableNames();

    TableSchemaDef getTableSchemaDef(String tableName);

    /**
     * Both handle lookups throw a checked exception for an unknown handle name;
     * getApplicationImportHandleNames and getApplicationExportHandleNames list the valid ones.
     */
    ApplicationImportHandleDef getApplicationImportHandleDef(String handleName) throws NoSuchImportHandleException;

    ApplicationExportHandleDef getApplicationExportHandleDef(String handleName) throws NoSuchExportHandleException;

    Set getApplicationImportHandleNames();

    Set getApplicationExportHandleNames();

    String[] getMessageTemplateNames();

    /**
     * Both overloads declare NoSuchObjectException for an unknown template name; the second also
     * takes a locale.
     */
    MessagingTemplateDO getMessageTemplateData(String templateName) throws NoSuchObjectException;

    MessagingTemplateDO getMessageTemplateData(String templateName, Locale locale) throws NoSuchObjectException;

    void initializeManager() throws ApplicationRegistryException;

    ApplicationManager getApplicationManager();
}

/*
 * Declares the main view of customization handling: reading customization jars into
 * CustomizationContent resources, registering them, enabling, disabling and invalidating them by
 * customization name, and serving them as a single JS or CSS string or as bundle resource bytes.
 * Every method ends with UserSessionKey varargs. Only the jar-reading methods, the two processJar
 * overloads and readContent, declare IOException.
 */
package com.galroto.ctf.customizations.service;

import com.galroto.ctf.customizations.model.CustomizationContent;
import com.galroto.ctf.customizations.model.CustomizationType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Local business interface of the CustomizationServiceImpl session bean.
 */
public interface CustomizationService {

    List<CustomizationContent> findAllCustomizations(UserSessionKey... sessionKey);

    CustomizationContent findCustomizationByTypeAndName(CustomizationType customizationType, String customizationName,
            UserSessionKey... sessionKey);

    List<CustomizationContent> findCustomizationsByType(CustomizationType customizationType,
            UserSessionKey... sessionKey);

    void registerCustomization(CustomizationContent customization, UserSessionKey... sessionKey);

    void registerAllCustomizations(List customizations, UserSessionKey... sessionKey);

    void disableCustomizationsByName(String customizationName, UserSessionKey... sessionKey);

    void enableCustomizationsByName(String customizationName, UserSessionKey... sessionKey);

    void invalidateCustomizationsByName(String customizationName, UserSessionKey... sessionKey);

    void invalidateAllCustomizations(UserSessionKey... sessionKey);

    List<CustomizationContent> processJar(String fileName, UserSessionKey... sessionKey) throws IOException;

    /**
     * Adds the enabled flag and the priority that each CustomizationContent carries; that class
     * documents priority as 1 to 100, with higher priority first.
     */
    List<CustomizationContent> processJar(String fileName, boolean customizationsEnabled, int customizationsPriority,
            UserSessionKey... sessionKey) throws IOException;

    /**
     * Returns raw bytes, the same shape as BundleCustomization.getContent, which gives null for a
     * resource the bundle does not hold.
     */
    byte[] resolveBundle(String customizationName, String resourceName, UserSessionKey... sessionKey);

    String jsCustomizations(UserSessionKey... sessionKey);

    String cssCustomizations(UserSessionKey... sessionKey);

    boolean exists(String customizationName, UserSessionKey... sessionKey);

    /**
     * This method and the next two take a jar file name and return the name, priority and enabled
     * values that match the fields of CustomizationContent.
     */
    String getCustomizationName(String fileName, UserSessionKey... sessionKey);

    int getCustomizationPriority(String fileName, UserSessionKey... sessionKey);

    boolean isCustomizationEnabled(String fileName, UserSessionKey... sessionKey);

    /**
     * Takes an open JarFile together with one of its entries, so the caller keeps ownership of the
     * jar.
     */
    byte[] readContent(JarFile jar, JarEntry entry, UserSessionKey... sessionKey) throws IOException;
}

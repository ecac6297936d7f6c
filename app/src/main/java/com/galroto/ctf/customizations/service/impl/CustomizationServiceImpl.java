/*
 * Turns jar files from the data "events" directory into JS, CSS and bundle customizations, and
 * serves them through the injected cache service, which holds every registered customization.
 * processJar reads the jar manifest and builds up to three CustomizationContent objects. Callers
 * then register them through registerCustomization or registerAllCustomizations. The public name
 * arguments never carry the "customization-" prefix; this class adds it before each cache lookup.
 * jsCustomizations and cssCustomizations read back the enabled entries of one type, order them by
 * descending priority and join them into one script or stylesheet. The singleton uses bean-managed
 * concurrency, so the container adds no locking, and the class keeps no mutable state beyond its
 * two injected references.
 */
package com.galroto.ctf.customizations.service.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.customizations.model.BundleCustomization;
import com.galroto.ctf.customizations.model.CustomizationContent;
import com.galroto.ctf.customizations.model.CustomizationType;
import com.galroto.ctf.customizations.service.CustomizationCacheService;
import com.galroto.ctf.customizations.service.CustomizationService;
import com.galroto.ctf.customizations.service.CustomizationServiceRemote;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * An implementation of the customizations service contract responsible for handling
 * customizations metadata and resource files.
 */

@Profiled
@Singleton
@Local(CustomizationService.class)
@Remote(CustomizationServiceRemote.class)
@Interceptors({SessionInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CustomizationServiceImpl extends Service implements CustomizationService {

    /** All customization names must start with this prefix */
    private static final String CUSTOMIZATION_NAME_PREFFIX = "customization-"; 
    
    @Inject
    private Logger logger;

    // Every lookup, registration and invalidation is delegated here, so this bean is the single
    // place where customizations live between calls.
    @EJB
    CustomizationCacheService cacheService;

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#findAllCustomizations(UserSessionKey[])
     */
    public List<CustomizationContent> findAllCustomizations(UserSessionKey... sessionKey) {
        return cacheService.findAllCustomizations();
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#findCustomizationByTypeAndName(com.galroto.ctf.customizations.model.CustomizationType,
     *      java.lang.String, UserSessionKey[])
     */
    public CustomizationContent findCustomizationByTypeAndName(CustomizationType customizationType,
            String customizationName, UserSessionKey... sessionKey) {
        // The name goes to the cache unchanged, so unlike the ByName methods the caller must
        // supply the full prefixed name, for example "customization-theme".
        return cacheService.findCustomizationByNameAndType(customizationName, customizationType);
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#findCustomizationsByType(com.galroto.ctf.customizations.model.CustomizationType,
     *      UserSessionKey[])
     */
    public List<CustomizationContent> findCustomizationsByType(CustomizationType customizationType, UserSessionKey... sessionKey) {
        return cacheService.findCustomizationsByType(customizationType);
    }
    
    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#registerCustomization(com.galroto.ctf.customizations.model.CustomizationContent,
     *      UserSessionKey[])
     */
    public void registerCustomization(CustomizationContent customization, UserSessionKey... sessionKey) {
        register(customization);
    }


    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#registerAllCustomizations(java.util.List, UserSessionKey[])
     */
    public void registerAllCustomizations(List customizations, UserSessionKey... sessionKey) {
        // The list is raw, so each element is cast; an element of another type throws
        // ClassCastException partway, and elements already registered stay registered.
        for (Object customization : customizations) {
            register((CustomizationContent) customization);
        }
    }

    private void register(CustomizationContent customization) {
        cacheService.registerCustomization(customization);
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#disableCustomizationsByName(java.lang.String,
     *      UserSessionKey[])
     */
    public void disableCustomizationsByName(String customizationName, UserSessionKey... sessionKey) {
        // The prefix is added here, so disabling "theme" touches every cached entry named
        // "customization-theme", which covers the JS, CSS and bundle parts built from one jar.
        for (Object customization : cacheService.findCustomizationsByName(CUSTOMIZATION_NAME_PREFFIX + customizationName)) {
            disable((CustomizationContent) customization);
        }
    }
    
    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#enableCustomizationsByName(java.lang.String,
     *      UserSessionKey[])
     */
    public void enableCustomizationsByName(String customizationName, UserSessionKey... sessionKey) {
        for (Object customization : cacheService.findCustomizationsByName(CUSTOMIZATION_NAME_PREFFIX + customizationName)) {
            enable((CustomizationContent) customization);
        }
    }

    private void disable(CustomizationContent customization) {
        // Only the flag on the object handed back by the cache is changed; nothing is
        // re-registered afterwards.
        customization.setEnabled(false);
    }

    private void enable(CustomizationContent customization) {
        customization.setEnabled(true);
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#invalidateCustomizationsByName(java.lang.String,
     *      UserSessionKey[])
     */
    public void invalidateCustomizationsByName(String customizationName, UserSessionKey... sessionKey) {
        cacheService.invalidateCustomizationsByName(CUSTOMIZATION_NAME_PREFFIX + customizationName); 
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#invalidateAllCustomizations(UserSessionKey[])
     */
    public void invalidateAllCustomizations(UserSessionKey... sessionKey) {
        cacheService.invalidateAllCustomizations();
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#processJar(java.lang.String,
     *      UserSessionKey[])
     */
    public List<CustomizationContent> processJar(String fileName, UserSessionKey... sessionKey) throws IOException {
        // Each of these helpers opens the jar on its own to read one manifest attribute, and the
        // overload below opens it again for the content.
        boolean customizationsEnabled = isCustomizationEnabled(fileName);
        int customizationsPriority = getCustomizationPriority(fileName);
        return processJar(fileName, customizationsEnabled, customizationsPriority);
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#processJar(java.lang.String,
     *      boolean, int, UserSessionKey[])
     */
    public List<CustomizationContent> processJar(String fileName, boolean customizationsEnabled,
            int customizationsPriority, UserSessionKey... sessionKey) throws IOException {
        // Content is added as it is found, so an early return or a caught error still hands back
        // whatever was built so far, possibly an empty list.
        List<CustomizationContent> customizations = new ArrayList<CustomizationContent>();
        JarFile jarFile = null;
        JarEntry jsEntry;
        JarEntry cssEntry;
        String js;
        String css;
        try {
            File file = new File(eventsDir(), fileName);
            if (!file.exists()) {
                // FileNotFoundException is an IOException, so it is caught by the handler below
                // and logged, and the method returns the empty list instead of throwing.
                throw new FileNotFoundException(fileName);
            }
            jarFile = new JarFile(file);
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                if (logger.isInfoEnabled()) {
                    logger.info("'" + fileName + "' doesn't have MANIFEST.MF file.");
                }
                // A jar without a manifest yields no customizations; the finally block still
                // closes it.
                return customizations;
            }

            // Without this name nothing can be keyed, so every other attribute is ignored when it
            // is missing or empty.
            String customizationName = manifest.getMainAttributes().getValue("CTF-Customization-Name");
            if (customizationName == null || customizationName.isEmpty()) {
                if (logger.isInfoEnabled()) {
                    logger.info("'" + fileName + "' MANIFEST.MF doesn't have '"
                            + "CTF-Customization-Name" + "' entry.");
                }
                return customizations;
            }

            // The attribute holds an entry path inside the jar; a path with no matching entry is
            // only logged, and the CSS and bundle steps still run.
            js = manifest.getMainAttributes().getValue("CTF-JS-Customization");
            if (js != null) {
                jsEntry = jarFile.getJarEntry(js);
                if (jsEntry != null) {
                    byte[] jsContent = readContent(jarFile, jsEntry);
                    // The JS, CSS and bundle contents from one jar share the same prefixed name
                    // and differ only by type, which is what the ByName methods rely on to act on
                    // all of them together.
                    CustomizationContent jsCustomization = new CustomizationContent(CUSTOMIZATION_NAME_PREFFIX + customizationName, fileName, js, CustomizationType.JS, jsContent);
                    jsCustomization.setEnabled(customizationsEnabled);
                    jsCustomization.setPriority(customizationsPriority);
                    customizations.add(jsCustomization);
                    if (logger.isInfoEnabled()) {
                        logger.info("'" + js + "' customization added from '" + fileName + "' with name: '"
                                + customizationName + "'.");
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("'" + js + "' not found in '" + fileName + "'");
                    }
                }
            }

            css = manifest.getMainAttributes().getValue("CTF-CSS-Customization");
            if (css != null) {
                cssEntry = jarFile.getJarEntry(css);
                if (cssEntry != null) {
                    byte[] cssContent = readContent(jarFile, cssEntry);
                    CustomizationContent cssCustomization = new CustomizationContent(CUSTOMIZATION_NAME_PREFFIX + customizationName, fileName,
                            css, CustomizationType.CSS, cssContent);
                    cssCustomization.setEnabled(customizationsEnabled);
                    cssCustomization.setPriority(customizationsPriority);
                    customizations.add(cssCustomization);
                    if (logger.isInfoEnabled()) {
                        logger.info("'" + css + "' customization added from '" + fileName + "' with name: '"
                                + customizationName + "'.");
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("'" + css + "' not found in '" + fileName + "'");
                    }
                }
            }
            
            String bundlePath = manifest.getMainAttributes().getValue("CTF-Bundle-Customization");
            if (bundlePath != null) {
                // The bundle path is a prefix, so every file entry below it becomes a child of one
                // bundle customization.
                CustomizationContent bundleCustomization = walkJar(fileName, jarFile, bundlePath, customizationName);
                if (bundleCustomization != null) {
                    bundleCustomization.setEnabled(customizationsEnabled);
                    bundleCustomization.setPriority(customizationsPriority);
                    customizations.add(bundleCustomization);
                    if (logger.isInfoEnabled()) {
                        logger.info("'" + bundlePath + "' customization added from '" + fileName
                                + "' with name: '" + customizationName + "'.");
                    }
                } else {
                    logger.warn("Some error occured while trying to build '" + bundlePath
                            + "' customization from '" + fileName + "'");
                }
            }
        } catch (IOException e) {
            // Read errors on any entry end processing at that point; customizations already
            // collected are still returned.
            logger.error(e.getMessage(), e);
        } finally {
            if (jarFile != null) {
                // Closing can throw IOException, and that exception propagates out of this method.
                jarFile.close();
            }
        }
        return customizations;
    }

    // Scans every entry of the jar once and loads the full bytes of each matching file into
    // memory.
    private BundleCustomization walkJar(String fileName, JarFile jar, String bundlePath, String customizationName) throws IOException {
        Map<String, CustomizationContent> children = new HashMap<String, CustomizationContent>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry child = entries.nextElement();
            // The match is a plain string prefix: with bundlePath "web/", the entry
            // "web/img/a.png" is taken, while "web/" itself and directory entries are skipped.
            if (!child.isDirectory() && !child.getName().equals(bundlePath)
                    && child.getName().startsWith(bundlePath)) {
                // Child names use the bare customization name without the prefix, for example
                // "theme-web/img/a.png", while the children map is keyed by the entry path alone.
                CustomizationContent customization = new CustomizationContent(customizationName + "-" + child.getName(),
                        fileName, 
                        child.getName(), 
                        CustomizationType.BUNDLE, 
                        readContent(jar, child));
                children.put(child.getName(), customization);
            }
        }
        // Only the bundle itself carries the prefixed name, so that is what resolveBundle looks
        // up.
        return new BundleCustomization(CUSTOMIZATION_NAME_PREFFIX + customizationName, fileName, bundlePath, children);
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#resolveBundle(java.lang.String,
     *      java.lang.String, UserSessionKey[])
     */
    public byte[] resolveBundle(String customizationName, String resourceName,
            UserSessionKey... sessionKey) {
        // Looks up the bundle under the prefixed name and the BUNDLE type, the key that walkJar's
        // result was given.
        CustomizationContent customization = cacheService.findCustomizationByNameAndType(CUSTOMIZATION_NAME_PREFFIX + customizationName,
                CustomizationType.BUNDLE);
        if (customization != null && customization.isEnabled()) {
            // The cast relies on BUNDLE entries being BundleCustomization instances, as walkJar
            // builds them; a missing or disabled bundle returns null instead.
            return ((BundleCustomization) customization).getContent(resourceName);
        }
        return null;
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#jsCustomizations(UserSessionKey[])
     */
    public String jsCustomizations(UserSessionKey... sessionKey) {
        StringBuilder builder = new StringBuilder();
        // Disabled entries are filtered out before sorting, so the highest priority script comes
        // first in the output.
        List<CustomizationContent> jsCustomizations = prioritize(enabled(findCustomizationsByType(CustomizationType.JS)));
        for (CustomizationContent customization : jsCustomizations) {
            builder.append("//customization: " + customization.getCustomizationName() + "!" + customization.getResourceName() + " - priority: "
                    + customization.getPriority() + "\n ");
            // Each script is wrapped in an immediately invoked function, so its top-level
            // variables stay local and cannot clash with another customization's.
            builder.append("(function() {\n");
            builder.append(customization.getStringContent());
            builder.append("\n}());\n");
        }
        return builder.toString();
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#cssCustomizations(UserSessionKey[])
     */
    public String cssCustomizations(UserSessionKey... sessionKey) {
        StringBuilder builder = new StringBuilder();
        // The same enabled filter and descending priority order are used as for JS; each
        // stylesheet is appended as is, after a comment naming its source.
        List<CustomizationContent> cssCustomizations = prioritize(enabled(findCustomizationsByType(CustomizationType.CSS)));
        for (CustomizationContent customization : cssCustomizations) {
            builder.append("/* customization: "
                    + customization.getCustomizationName() + "!" + customization.getResourceName() + " - priority: "
                    + customization.getPriority() + " */\n\n");
            builder.append(customization.getStringContent());
            builder.append("\n");
        }
        return builder.toString();

    }

    // Builds a new list, so the sort that follows never reorders the list the cache returned.
    private List<CustomizationContent> enabled(List<CustomizationContent> all) {
        List<CustomizationContent> enabled = new ArrayList<CustomizationContent>();
        for (CustomizationContent customization : all) {
            if (customization.isEnabled()) {
                enabled.add(customization);
            }
        }
        return enabled;
    }

    private List<CustomizationContent> prioritize(List<CustomizationContent> all) {
        // Sorts in place; Collections.sort is stable, so entries with equal priority keep the
        // order the cache gave them.
        Collections.sort(all, new Comparator<CustomizationContent>() {
            @Override
            public int compare(CustomizationContent customization1, CustomizationContent customization2) {
                // Descending order: with priorities 50 and 100 this returns 100 - 50 = 50, so the
                // entry with 50 sorts after the one with 100.
                return customization2.getPriority() - customization1.getPriority();
            }
        });
        return all;
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#exists(java.lang.String,
     *      UserSessionKey[])
     */
    public boolean exists(String customizationName, UserSessionKey... sessionKey) {
        List<CustomizationContent> customizations = cacheService.findCustomizationsByName(CUSTOMIZATION_NAME_PREFFIX + customizationName);
        // A null or empty result from the cache both count as not registered.
        return customizations != null && customizations.size() > 0;
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#getCustomizationName(String,
     *      UserSessionKey[])
     */
    public String getCustomizationName(String fileName, UserSessionKey... sessionKey) {
        return readManifestEntry(fileName, "CTF-Customization-Name");
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#getCustomizationPriority(String,
     *      UserSessionKey[])
     */
    public int getCustomizationPriority(String fileName, UserSessionKey... sessionKey) {
        // 100 is the default used when the jar, its manifest or the attribute is missing, and also
        // when the value does not parse.
        int priority = 100;
        String value = readManifestEntry(fileName, "CTF-Customizations-Priority");
        if (value != null) {
            try {
                priority = Integer.parseInt(value);
                // priority is clamped to the range 1..100
                if (priority > 100) {
                    priority = 100;
                } else if (priority < 1) {
                    priority = 1;
                }
            } catch (NumberFormatException nfe) {
                // On a non-numeric value such as "high", priority still holds the default 100, so
                // the message reports that value.
                logger.warn("Wrong priority value: " + value
                        + ". Returning default (" + priority + ").");
            }
        }
        return priority;
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#isCustomizationEnabled(String,
     *      UserSessionKey[])
     */
    public boolean isCustomizationEnabled(String fileName, UserSessionKey... sessionKey) {
        String value = readManifestEntry(fileName, "CTF-Customizations-Enabled");
        if (value != null) {
            // Boolean.valueOf is true only for "true" in any letter case; any other text, such as
            // "yes", disables the customizations.
            return Boolean.valueOf(value);
        }
        // With no attribute, or no readable jar, customizations start enabled.
        return true;
    }

    private String readManifestEntry(String fileName, String entry) {
        JarFile jarFile = null;
        String value = null;
        // readManifestEntry returns null for a missing file, a missing manifest, a missing
        // attribute or an open error, so callers cannot tell these cases apart.
        File file = new File(eventsDir(), fileName);
        if (!file.exists())
            return value;
        try {
            jarFile = new JarFile(file);
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                value = manifest.getMainAttributes().getValue(entry);
            }
        } catch (IOException e) {
            logger.error("An error occur while opening jar file: " + fileName, e);
        } finally {
            if (jarFile != null) {
                try {
                    // An error while closing is ignored, so the value already read is still
                    // returned.
                    jarFile.close();
                } catch (IOException e) {
                }
            }
        }
        return value;
    }

    private File eventsDir() {
        // The directory is resolved on every call rather than cached.
        File eventsDir = new File(SfPaths.dataPath("events"));
        if (!eventsDir.exists()) {
            // When this is null, new File(null, name) acts as new File(name), so the jar name is
            // resolved on its own, relative to the working directory.
            return null;
        }
        return eventsDir;
    }

    /**
     * @see com.galroto.ctf.customizations.service.CustomizationService#readContent(JarFile,
     *      JarEntry, UserSessionKey[])
     */
    public byte[] readContent(JarFile jar, JarEntry entry, UserSessionKey... sessionKey) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = jar.getInputStream(entry)) {
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; try-with-resources closes the
            // entry stream even when a read fails.
            for (int count = is.read(buffer); count >= 0; count = is.read(buffer)) {
                baos.write(buffer, 0, count);
            }
        }
        return baos.toByteArray();
    }
}

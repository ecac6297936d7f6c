package com.galroto.ctf.customizations.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A bundle customization: the resources under one folder of a customization jar. The bundle has
 * no content of its own; each resource is kept as a child, by its path in the jar.
 */
public class BundleCustomization extends CustomizationContent {

    private static final long serialVersionUID = 1L;

    private final Map<String, CustomizationContent> children;

    /**
     * @param customizationName the name of the customization
     * @param fileName the name of the jar file
     * @param bundlePath the path of the folder of the bundle in the jar
     * @param children the resources of the bundle by their path in the jar
     */
    public BundleCustomization(String customizationName, String fileName, String bundlePath,
            Map<String, CustomizationContent> children) {
        super(customizationName, fileName, bundlePath, CustomizationType.BUNDLE, null);
        this.children = new HashMap<String, CustomizationContent>(children);
    }

    /**
     * @param resourceName the path of a resource in the jar
     * @return the content of the resource, or null if the bundle has no such resource
     */
    public byte[] getContent(String resourceName) {
        CustomizationContent child = children.get(resourceName);
        return child == null ? null : child.getContent();
    }
}

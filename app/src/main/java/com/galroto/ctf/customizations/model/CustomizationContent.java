package com.galroto.ctf.customizations.model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A resource of a customization read from a customization jar: its name, the jar it came from,
 * its path in the jar, its kind and its content. Whether it is enabled and its priority are taken
 * from the manifest of the jar and can be changed later.
 */
public class CustomizationContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String customizationName;

    private final String fileName;

    private final String resourceName;

    private final CustomizationType type;

    private final byte[] content;

    private boolean enabled;

    private int priority;

    /**
     * @param customizationName the name of the customization
     * @param fileName the name of the jar file
     * @param resourceName the path of the resource in the jar
     * @param type the kind of the resource
     * @param content the content of the resource
     */
    public CustomizationContent(String customizationName, String fileName, String resourceName,
            CustomizationType type, byte[] content) {
        this.customizationName = customizationName;
        this.fileName = fileName;
        this.resourceName = resourceName;
        this.type = type;
        this.content = content;
    }

    public String getCustomizationName() {
        return customizationName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public CustomizationType getType() {
        return type;
    }

    /**
     * @return the content, or null if the resource has none of its own
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * @return the content as UTF-8 text, or null if the resource has no content of its own
     */
    public String getStringContent() {
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the priority, 1 to 100; customizations of higher priority come first
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}

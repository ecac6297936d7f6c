/*
 * Bean describing one project menu entry. It holds the link path, image path, title, display text,
 * prefix, window-open type, target and application URLs, alt text, tool id and type, and a
 * visibility flag. Setters store values as given, with no checks or conversion.
 */
package com.galroto.ctf.saturn.client.apps.main;

public class SimpleProjectMenu {
    private String path;
    private String imagePath;
    private String title;
    private String menuText;
    private String prefix;
    /**
     * Free-form string; nothing here limits its values.
     */
    private String buildWindowOpenType;
    private String mTargetUrl;
    private String mAltText;
    /**
     * Defaults to true, so an entry is visible unless setVisible(false) is called.
     */
    private boolean mVisible = true;
    private String mApplicationUrl;
    private String mToolId;
    private String mToolType;
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String urlPath) {
        this.path = urlPath;
    }
    
    public String getImagePath() {
        return imagePath;
    }
    
    public void setImagePath(String imageUrlPath) {
        this.imagePath = imageUrlPath;
    }
    
    public String getTitle() {
        return title;
    }
    
    /**
     * Stored in title, which is separate from mAltText set by setAltText, so the two values are
     * independent.
     */
    public void setTitle(String titleAltText) {
        this.title = titleAltText;
    }
    
    public String getMenuText() {
        return menuText;
    }
    
    public void setMenuText(String menuDisplayText) {
        this.menuText = menuDisplayText;
    }
    
    public String getPrefix() {
        return prefix;
    }
    
    public void setPrefix(String appPrefix) {
        this.prefix = appPrefix;
    }

    public String getBuildWindowOpenType() {
        return buildWindowOpenType;
    }

    public void setBuildWindowOpenType(String windowOpenType) {
        this.buildWindowOpenType = windowOpenType;
    }
    
    public String getTargetUrl() {
        return mTargetUrl;
    }
    
    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public String getAltText() {
        return mAltText;
    }

    public void setAltText(String altText) {
        mAltText = altText;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
    
    public String getApplicationUrl() {
        return mApplicationUrl;
    }
    
    public void setApplicationUrl(String applicationUrl) {
        mApplicationUrl = applicationUrl;
    }
    
    public String getToolId() {
        return mToolId;
    }
    
    public void setToolId(String toolId) {
        mToolId = toolId;
    }
    
    public String getToolType() {
        return mToolType;
    }
    
    public void setToolType(String toolType) {
        mToolType = toolType;
    }
}

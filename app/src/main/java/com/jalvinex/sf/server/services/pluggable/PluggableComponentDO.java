package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 * Data object of an integrated (pluggable) application: how it is reached, what it shows in the
 * site and in projects, its configuration parameters, permissions, snippets and message bundles.
 */
public class PluggableComponentDO extends ObjectDO {

    private static final long serialVersionUID = -3802331677745237544L;

    private String mName;

    private String mDescription;

    private String mPrefix;

    private String mPrefixinxml;

    private String mBaseurl;

    private String mGourl;

    private String mEndpoint;

    private String mAdminurl;

    private String mServiceType;

    private String mCategory;

    private StoredFileKey mIconKey;

    private String mIsScmRequired;

    private String mIsPageComponentRequired;

    private String mPceInputType;

    private String mPceResultFormat;

    private String mPceDescription;

    private String mPceTitle;

    private String mIdPattern;

    private boolean mEnabled;

    private boolean mIsBaseApp;

    private boolean mIsSearchSupported;

    private String mLicense;

    private PluggableComponentParameterDO[] mConfigParameters;

    private PluggableComponentParameterDO[] mGlobalConfigParameters;

    private PluggablePermissionDO[] mPermissions;

    private PluggableComponentSnippetDO[] mSnippetParameters;

    private IntegratedAppResourceBundleDO[] mResourceBundles;

    /**
     * @return the key of the integrated application
     */
    @Override
    public PluggableComponentKey key() {
        return (PluggableComponentKey) getId();
    }

    /**
     * @return the name of the application
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the application
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the description of the application
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the application
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the object id prefixes of the application, separated by commas
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @param prefix the object id prefixes of the application, separated by commas
     */
    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    /**
     * @return whether each project gives the application its own prefix ("true" or "false")
     */
    public String getPrefixinxml() {
        return mPrefixinxml;
    }

    /**
     * @param prefixinxml whether each project gives the application its own prefix ("true" or "false")
     */
    public void setPrefixinxml(String prefixinxml) {
        mPrefixinxml = prefixinxml;
    }

    /**
     * @return the base address of the application
     */
    public String getBaseurl() {
        return mBaseurl;
    }

    /**
     * @param baseurl the base address of the application
     */
    public void setBaseurl(String baseurl) {
        mBaseurl = baseurl;
    }

    /**
     * @return the address the go box hands object ids to
     */
    public String getGourl() {
        return mGourl;
    }

    /**
     * @param gourl the address the go box hands object ids to
     */
    public void setGourl(String gourl) {
        mGourl = gourl;
    }

    /**
     * @return the address of the application's service
     */
    public String getEndpoint() {
        return mEndpoint;
    }

    /**
     * @param endpoint the address of the application's service
     */
    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    /**
     * @return the address of the application's administration page
     */
    public String getAdminurl() {
        return mAdminurl;
    }

    /**
     * @param adminurl the address of the application's administration page
     */
    public void setAdminurl(String adminurl) {
        mAdminurl = adminurl;
    }

    /**
     * @return the kind of the application's service (for example "SOAP" or "REST")
     */
    public String getServiceType() {
        return mServiceType;
    }

    /**
     * @param serviceType the kind of the application's service (for example "SOAP" or "REST")
     */
    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }

    /**
     * @return the name of the category of the application
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * @param category the name of the category of the application
     */
    public void setCategory(String category) {
        mCategory = category;
    }

    /**
     * @return the stored file of the application's icon, or null
     */
    public StoredFileKey getIconKey() {
        return mIconKey;
    }

    /**
     * @param iconKey the stored file of the application's icon, or null
     */
    public void setIconKey(StoredFileKey iconKey) {
        mIconKey = iconKey;
    }

    /**
     * @return whether the application needs an SCM integration ("true" or "false")
     */
    public String getIsScmRequired() {
        return mIsScmRequired;
    }

    /**
     * @param isScmRequired whether the application needs an SCM integration ("true" or "false")
     */
    public void setIsScmRequired(String isScmRequired) {
        mIsScmRequired = isScmRequired;
    }

    /**
     * @return whether the application offers a page component ("true" or "false")
     */
    public String getIsPageComponentRequired() {
        return mIsPageComponentRequired;
    }

    /**
     * @param isPageComponentRequired whether the application offers a page component ("true" or "false")
     */
    public void setIsPageComponentRequired(String isPageComponentRequired) {
        mIsPageComponentRequired = isPageComponentRequired;
    }

    /**
     * @return the input type of the page component
     */
    public String getPceInputType() {
        return mPceInputType;
    }

    /**
     * @param pceInputType the input type of the page component
     */
    public void setPceInputType(String pceInputType) {
        mPceInputType = pceInputType;
    }

    /**
     * @return the result format of the page component
     */
    public String getPceResultFormat() {
        return mPceResultFormat;
    }

    /**
     * @param pceResultFormat the result format of the page component
     */
    public void setPceResultFormat(String pceResultFormat) {
        mPceResultFormat = pceResultFormat;
    }

    /**
     * @return the description of the page component
     */
    public String getPceDescription() {
        return mPceDescription;
    }

    /**
     * @param pceDescription the description of the page component
     */
    public void setPceDescription(String pceDescription) {
        mPceDescription = pceDescription;
    }

    /**
     * @return the title of the page component
     */
    public String getPceTitle() {
        return mPceTitle;
    }

    /**
     * @param pceTitle the title of the page component
     */
    public void setPceTitle(String pceTitle) {
        mPceTitle = pceTitle;
    }

    /**
     * @return the pattern of the application's object ids
     */
    public String getIdPattern() {
        return mIdPattern;
    }

    /**
     * @param idPattern the pattern of the application's object ids
     */
    public void setIdPattern(String idPattern) {
        mIdPattern = idPattern;
    }

    /**
     * @return true if the application is enabled
     */
    public boolean getEnabled() {
        return mEnabled;
    }

    /**
     * @param enabled true if the application is enabled
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * @return true if the application is a base application
     */
    public boolean getIsBaseApp() {
        return mIsBaseApp;
    }

    /**
     * @param isBaseApp true if the application is a base application
     */
    public void setIsBaseApp(boolean isBaseApp) {
        mIsBaseApp = isBaseApp;
    }

    /**
     * @return true if the application can be searched
     */
    public boolean getIsSearchSupported() {
        return mIsSearchSupported;
    }

    /**
     * @param isSearchSupported true if the application can be searched
     */
    public void setIsSearchSupported(boolean isSearchSupported) {
        mIsSearchSupported = isSearchSupported;
    }

    /**
     * @return the licence type the application requires, or null
     */
    public String getLicense() {
        return mLicense;
    }

    /**
     * @param license the licence type the application requires, or null
     */
    public void setLicense(String license) {
        mLicense = license;
    }

    /**
     * @return the project configuration parameters
     */
    public PluggableComponentParameterDO[] getConfigParameters() {
        return mConfigParameters;
    }

    /**
     * @param configParameters the project configuration parameters
     */
    public void setConfigParameters(PluggableComponentParameterDO[] configParameters) {
        mConfigParameters = configParameters;
    }

    /**
     * @return the site-wide configuration parameters
     */
    public PluggableComponentParameterDO[] getGlobalConfigParameters() {
        return mGlobalConfigParameters;
    }

    /**
     * @param globalConfigParameters the site-wide configuration parameters
     */
    public void setGlobalConfigParameters(PluggableComponentParameterDO[] globalConfigParameters) {
        mGlobalConfigParameters = globalConfigParameters;
    }

    /**
     * @return the permissions of the application
     */
    public PluggablePermissionDO[] getPermissions() {
        return mPermissions;
    }

    /**
     * @param permissions the permissions of the application
     */
    public void setPermissions(PluggablePermissionDO[] permissions) {
        mPermissions = permissions;
    }

    /**
     * @return the snippets of the application
     */
    public PluggableComponentSnippetDO[] getSnippetParameters() {
        return mSnippetParameters;
    }

    /**
     * @param snippetParameters the snippets of the application
     */
    public void setSnippetParameters(PluggableComponentSnippetDO[] snippetParameters) {
        mSnippetParameters = snippetParameters;
    }

    /**
     * @return the message bundles of the application, one per locale
     */
    public IntegratedAppResourceBundleDO[] getResourceBundles() {
        return mResourceBundles;
    }

    /**
     * @param resourceBundles the message bundles of the application, one per locale
     */
    public void setResourceBundles(IntegratedAppResourceBundleDO[] resourceBundles) {
        mResourceBundles = resourceBundles;
    }
}

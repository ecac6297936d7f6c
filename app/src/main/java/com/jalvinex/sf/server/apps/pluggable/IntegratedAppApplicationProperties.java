/*
 * Holds the descriptive properties of a pluggable integrated application: scalar settings kept as
 * strings, an optional page component, and ordered lists of configuration parameters, global
 * parameters, permissions, snippets and locale bundles. Callers fill an instance through the
 * setters and add methods. The add methods for global and snippet parameters stamp a parameter
 * type on the way in, while plain configuration parameters keep whatever type they already carry.
 * The nested types are inner (non-static) classes, so each instance is created through an
 * enclosing object, for example props.new Param(). toString renders most of this state as a
 * multi-line report.
 */
package com.jalvinex.sf.server.apps.pluggable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Flag-like values such as the project-prefix, scm-integration and search settings are stored as
 * strings, not booleans, so their meaning rests on the text callers put in them.
 */
public class IntegratedAppApplicationProperties {


    /**
     * Nothing to set up here: the list fields get empty lists from their initializers, so the add
     * methods work straight after construction.
     */
    public IntegratedAppApplicationProperties(){

    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public String getRequireprefixproject() {
        return mRequirePrefixProject;
    }

    public void setRequireprefixproject(String requirePrefixProject) {
        mRequirePrefixProject = requirePrefixProject;
    }

    public String getRequirescmintegration() {
        return mRequireScmIntegration;
    }

    public void setRequirescmintegration(String requireScmIntegration) {
        mRequireScmIntegration = requireScmIntegration;
    }

    public String getIdPattern() {
        return mIdPattern;
    }

    public void setIdPattern(String idPattern) {
        mIdPattern = idPattern;
    }

    public PageComponent getPageComponent() {
        return mPageComponent;
    }

    public void setPageComponent(PageComponent pageComponent) {
        mPageComponent = pageComponent;
    }

    /**
     * Appends without touching the parameter's type and without any duplicate check, so the same
     * Param can be added twice or also appear in the global list.
     */
    public void addConfigParam(Param param) {
        mConfigParams.add(param);
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes this list changes this
     * object; the other list getters behave the same way.
     */
    public List<Param> getConfigParams() {
        return mConfigParams;
    }

    /**
     * Overwrites the parameter's type with "global" before appending, replacing any type set
     * earlier, including "snippet"; a null param throws NullPointerException at setParamType
     * before anything is added.
     */
    public void addGlobalConfigParam(Param param) {
        param.setParamType("global");
        mGlobalConfigParams.add(param);
    }

    public List<Param> getGlobalConfigParams() {
        return mGlobalConfigParams;
    }

    public void addSnippet(Snippet snip) {
        mSnippets.add(snip);
    }

    public List<Snippet> getSnippets() {
        return mSnippets;
    }

    public void addPermission(Permission perm) {
        mPermissions.add(perm);
    }

    public List<Permission> getPermissions() {
        return mPermissions;
    }

    public void addBundle(Bundle b) {
        mBundles.add(b);
    }

    public List<Bundle> getBundles() {
        return mBundles;
    }

    public String getIsSearchSupported() {
        return mIsSearchSupported;
    }

    public void setIsSearchSupported(String isSearchSupported) {
        mIsSearchSupported = isSearchSupported;
    }

    public String getLicense() {
        return mLicense;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    /**
     * Builds the report in a fixed order: scalar lines, then permissions, page component, global
     * parameters, configuration parameters and bundles, each under a dashed header. Null scalars
     * print as the text null through StringBuffer.append, and an empty list leaves only its
     * header. Snippets, the id pattern and the license are not part of the output.
     */
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("Name: ").append(getName()).append("\n");
        strBuf.append("Description: ").append(getDescription()).append("\n");
        strBuf.append("Prefix: ").append(getPrefix()).append("\n");
        strBuf.append("Require project prefix: ").append(getRequireprefixproject()).append("\n");
        strBuf.append("Require scm integration: ").append(getRequirescmintegration()).append("\n");
        strBuf.append("Is Search Supported: ").append(getIsSearchSupported()).append("\n");
        strBuf.append("\n ----------------Permissions---------------- \n");
        for (Permission perm : getPermissions()) {
            strBuf.append(perm.toString()).append("\n");
        }
        strBuf.append("\n ----------------PCE Component---------------- \n");
        // A missing page component prints as "-" instead of calling toString on null;
        // PageComponent has no toString of its own, so a present one prints in Object's
        // class-name-and-hash form.
        strBuf.append((getPageComponent() != null ? getPageComponent().toString() : "-")).append("\n");
        strBuf.append("\n ----------------Global Configuration Parameters---------------- \n");
        for (Param p : getGlobalConfigParams()) {
            strBuf.append(p.toString()).append("\n");
        }
        strBuf.append("\n ----------------Configuration Parameters---------------- \n");
        for (Param p : getConfigParams()) {
            strBuf.append(p.toString()).append("\n");
        }
        strBuf.append("\n ----------------Bundles---------------- \n");
        for (Bundle b : getBundles()) {
            strBuf.append(b.toString()).append("\n");
        }
        return strBuf.toString();
    }


    /**
     * Records whether a page component is required and holds its details; details are an inner
     * class of this one, so they are created as pageComponent.new PageComponentDetails().
     */
    public class PageComponent {
        private String mRequirePageComponent;
        private PageComponentDetails mPageComponentDetails;

        public void setRequirePageComponent(String requirePageComponent) {
            mRequirePageComponent = requirePageComponent;
        }

        public String getRequirePageComponent() {
            return mRequirePageComponent;
        }

        public void setPageComponentDetails(PageComponentDetails pageCompDetails) {
            mPageComponentDetails = pageCompDetails;
        }

        public PageComponentDetails getPageComponentDetails() {
            return mPageComponentDetails;
        }


        public class PageComponentDetails {
            private String mInputtype;
            private String mResultformat;
            private String mTitle;
            private String mDescription;

            public String getInputtype() {
                return mInputtype;
            }

            public void setInputtype(String inputType) {
                mInputtype = inputType;
            }

            public String getResultformat() {
                return mResultformat;
            }

            public void setResultformat(String resultformat) {
                mResultformat = resultformat;
            }

            public String getTitle() {
                return mTitle;
            }

            public void setTitle(String title) {
                mTitle = title;
            }

            public String getDescription() {
                return mDescription;
            }

            public void setDescription(String description) {
                mDescription = description;
            }

            /**
             * Produces four labelled lines (title, description, input type, result format), each
             * ending in a newline; unset values print as null.
             */
            public String toString() {
                StringBuffer strBuf = new StringBuffer();
                strBuf.append("PCE title: ").append(getTitle()).append("\n");
                strBuf.append("PCE description: ").append(getDescription()).append("\n");
                strBuf.append("Input type: ").append(getInputtype()).append("\n");
                strBuf.append("Result format: ").append(getResultformat()).append("\n");
                return strBuf.toString();
            }

        }


    }

    public class Permission {
        private String mName;
        private String mIsToolAdmin;
        private String mDefaultAccessPerm;

        /**
         * The tool-admin flag starts as the string "false", so a permission whose flag is never
         * set reports false rather than null; name and the mapped default access permission start
         * as null.
         */
        public Permission() {
            mIsToolAdmin = "false";
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getToolAdmin() {
            return mIsToolAdmin;
        }

        public void setToolAdmin(String isToolAdmin) {
            mIsToolAdmin = isToolAdmin;
        }

        public String getDapMappedTo() {
            return mDefaultAccessPerm;
        }

        public void setDapMappedTo(String defaultAccessPerm) {
            mDefaultAccessPerm = defaultAccessPerm;
        }

        /**
         * The mapped-permission line is added only when one is set and has no trailing newline;
         * the outer toString appends the newline after each permission.
         */
        public String toString() {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("Name: ").append(getName()).append("\n");
            strBuf.append("Is an admin permission: ").append(getToolAdmin()).append("\n");
            if (getDapMappedTo() != null)
                strBuf.append("Mapped to default access permission: ").append(getDapMappedTo());

            return strBuf.toString();
        }
    }

    public class Snippet {
        private String mAppname;
        private String mAction;
        private List<Param> mParams;


        /**
         * The parameter list is created here so addConfigParameter can append without a null
         * check.
         */
        public Snippet() {
            mParams = new ArrayList<Param>();
        }

        public String getAppname() {
            return mAppname;
        }

        public void setAppname(String name) {
            mAppname = name;
        }

        public String getAction() {
            return mAction;
        }

        public void setAction(String action) {
            mAction = action;
        }

        public List<Param> getConfigParams() {
            return mParams;
        }

        /**
         * Replaces the list reference itself: parameters already in the passed list are not
         * stamped with the "snippet" type, and later addConfigParameter calls append to that
         * caller-owned list.
         */
        public void setConfigParams(List<Param> mParamIds) {
            mParams = mParamIds;
        }

        /**
         * Stamps "snippet" as the type, overwriting any earlier type, then appends to the current
         * list.
         */
        public void addConfigParameter(Param param) {
            param.setParamType("snippet");
            mParams.add(param);
        }

        /**
         * Prints only the app name and action; the snippet's parameters are left out.
         */
        public String toString() {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("AppName: ").append(mAppname).append("\n");
            strBuf.append("Action: ").append(mAction).append("\n");
            return strBuf.toString();
        }
    }

    /**
     * Describes one configurable parameter; editable defaults to false and max length to 0 until
     * set, and options start as an empty list kept in insertion order.
     */
    public class Param {
        private String mTitle;
        private String mName;
        private String mDescription;
        private String mDefaultvalue;
        private String mDisplaytype;
        private String mValuetype;
        private boolean mEditable;
        private int mMaxlength;
        private List<Option> mOptions = new ArrayList<Option>();
        private String mParamType;


        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public String getDefaultvalue() {
            return mDefaultvalue;
        }

        public void setDefaultvalue(String defaultvalue) {
            mDefaultvalue = defaultvalue;
        }

        public String getDisplaytype() {
            return mDisplaytype;
        }

        public void setDisplaytype(String displaytype) {
            mDisplaytype = displaytype;
        }

        public String getValuetype() {
            return mValuetype;
        }

        public void setValuetype(String valuetype) {
            mValuetype = valuetype;
        }

        public int getMaxlength() {
            return mMaxlength;
        }

        public void setMaxlength(int maxlength) {
            mMaxlength = maxlength;
        }

        public boolean getEditable() {
            return mEditable;
        }

        public void setEditable(boolean editable) {
            mEditable = editable;
        }

        public List<Option> getOptions() {
            return mOptions;
        }

        public void addOption(Option o) {
            mOptions.add(o);
        }

        /**
         * A name/value pair offered as a choice for its parameter; as an inner class of Param it
         * is created through a Param instance.
         */
        public class Option {
            private String mName;
            private String mValue;

            public String getName() {
                return mName;
            }

            public void setName(String name) {
                mName = name;
            }

            public String getValue() {
                return mValue;
            }

            public void setValue(String value) {
                mValue = value;
            }

            /**
             * For name a and value b this yields "[ name = a, value = b, " followed by
             * Object.toString (class name, '@', hex hash code) and "]".
             */
            public String toString() {
                StringBuffer buffer = new StringBuffer("[ ");
                buffer.append("name = " + mName + ", ");
                buffer.append("value = " + mValue + ", ");
                buffer.append(super.toString() + "]");
                return buffer.toString();
            }
        }

        public String getParamType() {
            return mParamType;
        }

        public void setParamType(String paramType) {
            mParamType = paramType;
        }

        /**
         * Prints title, name, description, default value, display type, value type and editable,
         * then one " options: " line per option; max length and param type are not printed.
         */
        public String toString() {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("Title: ").append(mTitle).append("\n");
            strBuf.append(" Name: ").append(mName).append("\n");
            strBuf.append(" Description: ").append(mDescription).append("\n");
            strBuf.append(" Default value: ").append(mDefaultvalue).append("\n");
            strBuf.append(" Display type: ").append(mDisplaytype).append("\n");
            strBuf.append(" Value type: ").append(mValuetype).append("\n");
            strBuf.append(" Editable: ").append(mEditable).append("\n");
            if (mOptions != null) {
                for (Iterator<Option> it = mOptions.iterator(); it.hasNext(); ) {
                    Option o = it.next();
                    strBuf.append(" options: ").append(o.toString()).append("\n");
                }

            }

            return strBuf.toString();
        }
    }

    /**
     * Maps resource keys to text for one locale; keys and values are kept in a HashMap, so a
     * repeated key replaces the earlier value.
     */
    public class Bundle {
        private String mLocale;
        private HashMap<String, String> mResourceMap;

        public Bundle() {
            mResourceMap = new HashMap<String, String>();
        }

        public String getLocale() {
            return mLocale;
        }

        public void setLocale(String locale) {
            mLocale = locale;
        }


        public void addResource(String key, String value) {
            mResourceMap.put(key, value);
        }

        /**
         * Copies the current key set into a new array sized to the map, so later additions do not
         * affect it; order follows HashMap iteration, not insertion.
         */
        public String[] getKeys() {
            return mResourceMap.keySet().toArray(new String[mResourceMap.size()]);
        }

        /**
         * Returns null both for an unknown key and for a key stored with a null value.
         */
        public String getValue(String key) {
            return mResourceMap.get(key);
        }

        /**
         * Writes the locale line, then one tab-separated key/value line per key in getKeys order.
         */
        public String toString() {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("Bundle Locale: ").append(getLocale()).append("\n");
            for (String key : getKeys()) {
                strBuf.append("\tKey: ").append(key).append("\tValue: ").append(getValue(key)).append("\n");
            }
            return strBuf.toString();
        }
    }

    /**
     * Instance fields sit after the nested classes, but their initializers still run at
     * construction, so every list starts empty and non-null while the other fields start as null.
     */
    private String mName;
    private String mDescription;
    private String mPrefix;
    private String mRequirePrefixProject;
    private String mRequireScmIntegration;
    private String mIsSearchSupported;
    private String mIdPattern;
    private PageComponent mPageComponent;
    private List<Param> mConfigParams = new ArrayList<Param>();
    private List<Param> mGlobalConfigParams = new ArrayList<Param>();
    private List<Permission> mPermissions = new ArrayList<Permission>();
    private List<Snippet> mSnippets = new ArrayList<Snippet>();
    private List<Bundle> mBundles = new ArrayList<Bundle>();
    private String mLicense;

}

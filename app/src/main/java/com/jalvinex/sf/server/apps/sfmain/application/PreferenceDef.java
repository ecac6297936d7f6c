/*
 * Holds one preference, a name and value read from a descriptor XML element, together with the
 * application definition that owns it. readFromDescriptor must run before the getters, which
 * return null until then. It records the owner first and then fills the name and value from child
 * elements through the two private readers.
 */
package com.jalvinex.sf.server.apps.sfmain.application;

import com.jalvinex.sf.common.util.SfTypeXmlHelper;

import java.io.Serializable;

import org.w3c.dom.Element;

public class PreferenceDef implements Serializable
{

    private static final long serialVersionUID = 5322633342545369146L;
    private ApplicationDef mApplicationDef;
    private String mPreferenceName;
    private String mPreferenceValue;

    /**
     * Every call overwrites all three fields, so reusing an instance for another element leaves
     * nothing from the earlier one.
     */
    public void readFromDescriptor(ApplicationDef applicationDef, Element elPreference)
    {
        mApplicationDef = applicationDef;
        readPreferenceNameFromXml(elPreference);
        readPreferenceValueFromXml(elPreference);
    }

    /**
     * Return the application that uses this mPreference.
     */
    public ApplicationDef getApplicationDef()
    {
        return mApplicationDef;
    }

    /**
     * Return the name of this mPreference
     */
    public String getPreferenceName()
    {
        return mPreferenceName;
    }

    /**
     * Return the value of this mPreference
     */
    public String getPreferenceValue()
    {
        return mPreferenceValue;
    }

    // /////////////////////////////////////////////////////////////////////
    // Static Methods / Attributes
    // /////////////////////////////////////////////////////////////////////

    public class Tag
    {
        /**
         * The element names are looked up as direct children of the preference element. Tag is an
         * inner class, but these compile-time constants can be used without an instance.
         */
        public static final String PREFERENCE_NAME = "preference-name";
        public static final String PREFERENCE_VALUE = "preference-value";
    }

    private void readPreferenceNameFromXml(Element elPreference)
    {
        // Reads the text of the preference-name child, passing "SfName" as the type label.
        mPreferenceName = SfTypeXmlHelper
            .getChildElementText(elPreference, Tag.PREFERENCE_NAME, "SfName");
    }

    private void readPreferenceValueFromXml(Element elPreference)
    {
        // The value goes through the same helper with the label "String" instead of "SfName".
        mPreferenceValue = SfTypeXmlHelper.getChildElementText(elPreference, Tag.PREFERENCE_VALUE,
            "String");
    }
}

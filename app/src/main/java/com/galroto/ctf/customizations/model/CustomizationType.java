package com.galroto.ctf.customizations.model;

/**
 * The kinds of resources a customization can hold.
 */
public enum CustomizationType {

    /** A script added to every page. */
    JS,

    /** A style sheet added to every page. */
    CSS,

    /** A folder of resources of the customization jar, served by name. */
    BUNDLE
}

package com.galroto.ctf.saturn.client.apps.main;

/**
 * This simply supplies enumeration constants for SCM and ALM site modes. 
 */
public enum SiteMode {
    /**
     * Renaming a constant changes its name() text.
     */
    ALM,
    SCM
}

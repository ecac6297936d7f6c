package com.galroto.ctf.common.server.types;

/**
 * The kind of a stored key/value configuration: the settings of SAML 2 single sign-on or of an
 * LDAP directory. Stored by name.
 */
public enum ConfigType {

    SAML2,

    LDAP
}

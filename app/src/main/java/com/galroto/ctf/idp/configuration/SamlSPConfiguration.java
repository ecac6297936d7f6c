/*
 * Lists the SAML service-provider settings keys, each with a string default and a display
 * position, where a null default means none. Display order runs from 1 to 47 in declaration order,
 * so a new entry needs the next number or the rest must be renumbered. Defaults are plain strings,
 * so flags such as strict or debug carry "false" and callers must parse them.
 */
package com.galroto.ctf.idp.configuration;

public enum SamlSPConfiguration {

    /**
     * Identity-provider endpoints and certificate have no defaults, so each must be supplied.
     */
    IDP_ENTITY_ID("saml2.idp.entityid", null, 1),
    IDP_SSO_URL("saml2.idp.single_sign_on_service.url", null, 2),
    IDP_X509("saml2.idp.x509cert", null, 3),
    IDP_SLO_URL("saml2.idp.single_logout_service.url", null, 4),
    IDP_SLO_RESPONSE_URL("saml2.idp.single_logout_service.response.url", null, 5),
    /**
     * Service-provider identity, endpoints and key material also have no defaults.
     */
    SP_ENTITY_ID("saml2.sp.entityid", null, 6),
    SP_ACS_URL("saml2.sp.assertion_consumer_service.url", null, 7),
    SP_LOGOUT_URL("saml2.sp.single_logout_service.url", null, 8),
    /**
     * The assertion consumer service defaults to HTTP-POST, while SP logout and the IdP's sign-on
     * and logout services default to HTTP-Redirect.
     */
    SP_ACS_BINDING("saml2.sp.assertion_consumer_service.binding",
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", 9),
    SP_LOGOUT_BINDING("saml2.sp.single_logout_service.binding",
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", 10),
    /**
     * Name-ID format defaults to the unspecified format.
     */
    SP_NAMEID_FORMAT("saml2.sp.nameidformat",
            "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", 11),
    SP_X509("saml2.sp.x509cert", null, 12),
    SP_PRIVATE_KEY("saml2.sp.privatekey", null, 13),
    IDP_SSO_BINDING("saml2.idp.single_sign_on_service.binding",
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", 14),
    IDP_SLO_BINDING("saml2.idp.single_logout_service.binding",
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", 15),
    IDP_CERT_FINGER_PRINT("saml2.idp.certfingerprint", null, 16),
    IDP_CERT_FINGER_PRINT_ALOGRITHM("saml2.idp.certfingerprint_algorithm", null, 17),
    /**
     * From here through XML validation, the boolean switches default to "false", except
     * SECURITY_NEED_NAMEID, which defaults to "true".
     */
    STRICT("saml2.strict", "false", 18),
    DEBUG_MODE("saml2.debug", "false", 19),
    SECURITY_LOGOUT_NAMEID_ENCRYPTED("saml2.security.nameid_encrypted", "false", 20),
    SECURITY_AUTH_REQUEST_SIGNED("saml2.security.authnrequest_signed", "false", 21),
    SECURITY_LOGOUT_REQUEST_SIGNED("saml2.security.logoutrequest_signed", "false", 22),
    SECURITY_LOGOUT_RESPONSE_SIGNED("saml2.security.logoutresponse_signed", "false", 23),
    SECURITY_MESSAGE_SIGNED("saml2.security.want_messages_signed", "false", 24),
    SECURITY_ASSERTIONS_SIGNED("saml2.security.want_assertions_signed", "false", 25),
    SECURITY_ASSERTIONS_ENCRYPTED("saml2.security.want_assertions_encrypted", "false", 26),
    SECURITY_NEED_NAMEID("saml2.security.want_nameid", "true", 27),
    SECURITY_NAMEID_ENCRYPTED("saml2.security.want_nameid_encrypted", "false", 28),
    SECURITY_SIGN_METADATA("saml2.security.sign_metadata", "false", 29),
    /**
     * The requested authentication context defaults to the password class, and the next entry
     * compares it exactly.
     */
    SECURITY_AUTH_CONTEXT("saml2.security.requested_authncontext",
            "urn:oasis:names:tc:SAML:2.0:ac:classes:Password",
            30),
    SECURITY_AUTH_CONTEXT_COMPARE("saml2.security.requested_authncontextcomparison", "exact", 31),
    SECURITY_XML_VALIDATION("saml2.security.want_xml_validation", "false", 32),
    /**
     * The signature algorithm and the unsolicited-response rule have no default.
     */
    SECURITY_SIGNATURE_ALGORITHM("saml2.security.signature_algorithm", null, 33),
    SECURITY_REJECT_UNSOL_RESP("saml2.security.reject_unsolicited_responses_with_inresponseto",
            null, 34),
    /**
     * Request and response compression both default to "true".
     */
    COMPRESS_REQUEST("saml2.compress.request", "true", 35),
    COMPRESS_RESPONSE("saml2.compress.response", "true", 36),
    /**
     * Contact and organization metadata entries have no default.
     */
    CONTACT_TECH_NAME("saml2.contacts.technical.given_name", null, 37),
    CONTACT_TECH_EMAIL("saml2.contacts.technical.email_address", null, 38),
    CONTACT_SUPPORT_NAME("saml2.contacts.support.given_name", null, 39),
    CONTCAT_SUPPORT_EMAIL("saml2.contacts.support.email_address", null, 40),
    ORG_NAME("saml2.organization.name", null, 41),
    ORG_DISPLAY_NAME("saml2.organization.displayname", null, 42),
    ORG_URL("saml2.organization.url", null, 43),
    /**
     * These keys name the assertion attributes read for username, email and display name, and
     * lookups by key must use these strings exactly.
     */
    ATTRIBUTE_USERNAME_KEY("attr.username", null, 44),
    ATTRIBUTE_EMAIL_KEY("attr.eamil", null, 45),
    ATTRIBUTE_USER_DISPLAY_NAME_KEY("attr.user.displayname", null, 46),
    /**
     * Mapping the user to the email attribute defaults to "false".
     */
    ATTRIBUTE_MAP_USER_TO_EMAIL("attr.map.email", "false", 47);

    private String key;

    private String defaultValue;

    private int displayOrder;

    SamlSPConfiguration(String key, String defaultValue, int displayOrder) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayOrder = displayOrder;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Scans all 47 entries comparing keys exactly. An unknown or null key throws
     * IllegalArgumentException with the key as its message.
     */
    public static SamlSPConfiguration getInstance(String key) {
        for (SamlSPConfiguration config : values()) {
            if (config.getKey().equals(key)) {
                return config;
            }
        }

        throw new IllegalArgumentException(key);
    }
}

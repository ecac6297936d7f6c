/*
 * Holds the fixed strings shared by the OAuth code: a trusted issuer and a session claim name,
 * client identifiers, scope and grant-type strings built from shared prefixes, per-client scope
 * arrays, identity provider names and callback paths. Every field is public static final, but for
 * the arrays only the reference is final, so any caller can still reassign their elements.
 */
package com.galroto.ctf.oauth;

/**
 * Constants related to OAuth.
 */
public class OAuthConstants {

    // claims
    public static final String TRUSTED_ISSUER = "urn:ctf:iss:tf-idp";
    public static final String JSESSIONID_CLAIM = "claim_jsessionid";

    // client-id
    public static final String SOAP60_CLIENT = "soap60-client";
    public static final String API_CLIENT = "api-client";
    public static final String CTFWEB_CLIENT = "ctfweb";
    public static final String SCM_CLIENT = "scm-client";
    public static final String APP_CLIENT = "app-client";
    public static final String CODEBROWSER_CLIENT = "codebrowser";

    // scopes
    public static final String SERVICE_SCOPE_PREFIX = "urn:ctf:services:";
    /**
     * Custom grant types are built on this prefix; for example GRANT_TYPE_JSESSION resolves to
     * "urn:ctf:grant_type:jsession".
     */
    public static final String GRANT_TYPE_CUSTOM_PREFIX = "urn:ctf:grant_type:";
    // listing of scopes
    public static final String CTF_SERVICE_SCOPE = SERVICE_SCOPE_PREFIX + "ctf";
    /**
     * Each scope is the service prefix plus a short name, so this one resolves to
     * "urn:ctf:services:gerrit".
     */
    public static final String GERRIT_SCOPE = SERVICE_SCOPE_PREFIX + "gerrit";
    public static final String SOAP60_SCOPE = SERVICE_SCOPE_PREFIX + "soap60";
    public static final String SVN_SCOPE = SERVICE_SCOPE_PREFIX + "svn";

    // available scopes by client
    public static final String[] SOAP60_SCOPES = {SOAP60_SCOPE};
    public static final String[] CTFWEB_SCOPES = {CTF_SERVICE_SCOPE, SOAP60_SCOPE};
    public static final String[] CODEBROWSER_SCOPES = {CTF_SERVICE_SCOPE, SOAP60_SCOPE, SVN_SCOPE, GERRIT_SCOPE};
    /**
     * Holds the same four scopes, in the same order, as CODEBROWSER_SCOPES.
     */
    public static final String[] APICLIENT_SCOPES = {CTF_SERVICE_SCOPE, SOAP60_SCOPE, SVN_SCOPE, GERRIT_SCOPE};

    // list of system clients
    public static final String[] SYSTEM_OAUTH_CLIENTS = new String[] {CODEBROWSER_CLIENT, CTFWEB_CLIENT,
            SOAP60_CLIENT, API_CLIENT, SCM_CLIENT, APP_CLIENT};

    // grant types
    public static final String GRANT_TYPE_JSESSION = GRANT_TYPE_CUSTOM_PREFIX + "jsession";
    public static final String GRANT_TYPE_ANONYMOUS = GRANT_TYPE_CUSTOM_PREFIX + "anonymous";

    // special grant types
    public static final String GRANT_TYPE_SCM_ADMIN = GRANT_TYPE_CUSTOM_PREFIX + "scmrequestkey:scmadmin";
    /**
     * The two scmrequestkey grant types differ only in the segment after the last colon.
     */
    public static final String GRANT_TYPE_SCM_VIEWER = GRANT_TYPE_CUSTOM_PREFIX + "scmrequestkey:scmviewer";
    public static final String GRANT_TYPE_TOKEN = GRANT_TYPE_CUSTOM_PREFIX + "token";

    // intermediate grant types for initiating session
    public static final String GRANT_TYPE_PASSWORD = "password";
    /**
     * Unlike the custom grant types above, these plain names and the SAML bearer URN carry no
     * custom prefix.
     */
    public static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String GRANT_TYPE_SAML = "urn:ietf:params:oauth:grant-type:saml2-bearer";

    // system identity providers
    public static final String TEAMFORGE_IDP = "TeamForge";
    public static final String SAML_IDP = "SAML";
    public static final String LDAP_IDP = "LDAP";
    /**
     * Lists the three provider names declared just above, in the same order.
     */
    public static final String[] SYSTEM_IDPS = {TEAMFORGE_IDP, SAML_IDP, LDAP_IDP};

    // TeamForge IDP constants
    public static final String TEAMFORGE_REDIRECT_PATH = "/sf/auth/callback";
    public static final String TEAMFORGE_RETURN_TO_PATH = "/sf/sfmain/do/home";
    // SAML constants
    public static final String TEAMFORGE_SAML_CALLBACK = "/sf/saml/callback";
    public static final String TEAMFORGE_SAML_LOGOUT_CALLBACK = "/sf/saml/logout/callback";

}

/*
 * Lets OneLogin's Auth be built straight from a Properties object: SettingsBuilder turns the
 * properties into SAML settings, and Auth binds them to the current request and response.
 */
package com.galroto.ctf.idp;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CtfSamlAuth extends Auth
{
    public CtfSamlAuth(Properties samlProperties, HttpServletRequest request, HttpServletResponse response)
            throws IOException, SettingsException
    {
        super(new SettingsBuilder().fromProperties(samlProperties).build(), request, response);
    }
}

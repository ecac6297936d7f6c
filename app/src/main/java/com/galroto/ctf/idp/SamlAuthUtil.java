/*
 * Builds a OneLogin SAML Auth for the current request from SAML settings held by
 * OAuthConfigService. The settings are fetched under the system user session key, each key gets
 * the onelogin. prefix, and the resulting Properties go to CtfSamlAuth.
 */
package com.galroto.ctf.idp;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.jalvinex.sf.common.user.UserConstants;

import java.io.IOException;
import java.util.Properties;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlAuthUtil
{
    private static Logger smLogger = Logger.getLogger(SamlAuthUtil.class);

    public static Auth getSamlAuth(HttpServletRequest request, HttpServletResponse response)
            throws SettingsException, IOException
    {
        return new CtfSamlAuth(getOneloginSamlProperties(), request, response);
    }

    private static Properties getOneloginSamlProperties()
    {
        Properties samlProperties = new Properties();

        Iterable<KeyValue> samlConfigs = null;
        // This static utility has no injection, so the service is looked up through CDI, and the
        // instance obtained must be released in the finally block.
        Instance<OAuthConfigService> instance = CDI.current().select(OAuthConfigService.class);
        OAuthConfigService oAuthConfigService = instance.get();
        try
        {
            samlConfigs = oAuthConfigService.getAllSamlConfig(
                    new String[] { UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
        }
        catch (PermissionDeniedException e)
        {
            // On permission denial the error is only logged and samlConfigs stays null, so an
            // empty Properties object is returned.
            smLogger.error("Permission denied to rerieve saml config!", e);
        }
        finally
        {
            instance.destroy(oAuthConfigService);
        }

        // the configuration is missing if it could not be retrieved
        if (samlConfigs != null)
        {
            for (KeyValue keyValue : samlConfigs)
            {
                String value;
                // Properties rejects null values, so a missing value is stored as an empty string.
                if (keyValue.getConfigValue() == null)
                {
                    value = "";
                }
                else
                {
                    value = keyValue.getConfigValue();
                }
                // Example: config key saml2.sp.entityid becomes property
                // onelogin.saml2.sp.entityid, the key form the OneLogin settings builder reads.
                samlProperties.put("onelogin." + keyValue.getConfigKey(), value);
            }
        }

        return samlProperties;
    }
}

/*
 * Strategy that ApiTool uses to obtain a session key for its request.
 */
package com.jalvinex.sf.customization.tools;

public interface SoapSessionKeyGenerator {
    String generateSoapSessionKey(ApiTool apiTool);
}

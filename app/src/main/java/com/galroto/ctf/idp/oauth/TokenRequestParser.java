/*
 * Declares how a servlet request becomes an SDK TokenRequest. Malformed input surfaces as
 * ParseException, read failures as IOException and rejected grants as InvalidGrantException.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.InvalidGrantException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface TokenRequestParser {
  TokenRequest parse(HttpServletRequest request) throws ParseException, IOException, InvalidGrantException;
}

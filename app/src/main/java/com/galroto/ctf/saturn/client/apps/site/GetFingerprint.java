/*
 * Command that passes its string input as-is to SshUtil.calculateFingerprint and returns the
 * resulting fingerprint string.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.global.SshUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class GetFingerprint implements Command<String, String> {
	
	@Override
	public Class<String> getInputClass() {
		// Unlike the Void commands here, it names String.class as its input type, because the
		// input carries the data to fingerprint.
		return String.class;
	}
	
	@Override
	public String execute(UserSessionKey sessionKey, UserDO currentUserData, String input, Session session) {
		return SshUtil.calculateFingerprint(input);
	}
	
}

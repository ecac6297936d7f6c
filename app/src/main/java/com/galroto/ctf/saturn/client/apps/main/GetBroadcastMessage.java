/*
 * Returns the system broadcast message for the page together with a flag saying whether to hide it
 * for the current user. It loads the BROADCAST_MESSAGE template through the core service. The
 * message is hidden only when there is a template with a non-empty description, a known user, and
 * that user's stored closing date lies after the template's last change. The result array always
 * has three entries, and any of them may be an empty string.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.HtmlSanitizer;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetBroadcastMessage implements Command<Void, String[]> {

    @Inject
    Logger logger;

    @Inject
    CoreService coreService;

    /**
     * Returns null because the command takes no input.
     */
    public Class<Void> getInputClass() {
        return null;
    }

    /**
     * Gets the Broadcast Message displayed on page.
     * The message is hidden if the user closed it after its last modification,
     * as recorded in the user preference BROADCAST_MESSAGE_CLOSED_DATE.
     *
     * @param sessionKey
     * @param currentUserData
     * @param input
     * @param session
     * @return contains
     *          0 - broadcast message
     *          1 - sanitized broadcast message with HTML links
     *          2 - hideBroadCast Message
     */
    public String[] execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        MessagingTemplateDO broadCastMessageTemplate = null;
        broadCastMessageTemplate = coreService.getBroadcastMessageTemplateDO(
                "BROADCAST_MESSAGE", new UserSessionKey[]{sessionKey});
        // Slot 0 holds the raw text, slot 1 the sanitized text with links replaced, and slot 2
        // either "true" or an empty string.
        String[] messages = new String[3];
        String broadCastMessage = "";
        String hideBroadcast = "";
        if (broadCastMessageTemplate != null) {
            broadCastMessage = broadCastMessageTemplate.getDescription();
            if (!StringUtil.isEmpty(broadCastMessage)) {
                // get the closed date of the broadcast message
                if (currentUserData != null) {
                    try {
                        Object closedDateObject = coreService.getPreferenceValue(ObjectType.getType(),
                                currentUserData.getUsername(),
                                null,
                                "BROADCAST_MESSAGE_CLOSED_DATE",
                                new UserSessionKey[]{sessionKey});
                        // The preference value is cast to Date, so a stored value of any other
                        // type would throw ClassCastException. If the user closed the message at
                        // 10:00 and the template was last changed at 09:00, the message is hidden.
                        // If the template was changed at 11:00, it shows again, and equal times
                        // also show it because after is strict.
                        if (closedDateObject != null
                                && ((Date)closedDateObject)
                                .after(broadCastMessageTemplate
                                .getLastModifiedDate())) {
                            hideBroadcast = "true";
                        }
                    } catch (InvalidUsernameException e) {
                        logger.error("Unable to get the user preference data BROADCAST_MESSAGE_CLOSED_DATE :"
                                + e.getMessage(), e);
                    }
                }
            }
        }
        messages[0] = broadCastMessage;
        // Runs even when the message is empty, and it calls session.getHttpServletRequest() on
        // every path, so session must not be null.
        messages[1] = TagUtils.replaceLinks(HtmlSanitizer.sanitize(broadCastMessage), session.getHttpServletRequest());
        messages[2] = hideBroadcast;
        return messages;
    }
}

package com.jalvinex.sf.server.services.messaging;

import com.jalvinex.sf.server.apps.sfmain.messaging.EmailBodyPart;

import java.util.ArrayList;
import java.util.List;

/**
 * A message whose content is a tree of MIME body parts (e.g. a text and an HTML version, or a
 * notification with another message nested in it). The body is the plain text version; the body
 * parts are what is sent.
 */
public class GenericMessage extends TextMessage {

    private static final long serialVersionUID = 4905306373584103952L;

    private List<EmailBodyPart> mBodyParts;

    /**
     * @param title the title (subject)
     * @param body the plain text version of the body
     * @param bodyParts the body parts, the root part first
     */
    public GenericMessage(String title, String body, List<EmailBodyPart> bodyParts) {
        super(title, body, null, null);
        mBodyParts = bodyParts == null ? new ArrayList<EmailBodyPart>() : new ArrayList<EmailBodyPart>(bodyParts);
    }

    /**
     * @return the body parts, the root part first
     */
    public List<EmailBodyPart> getBodyParts() {
        return new ArrayList<EmailBodyPart>(mBodyParts);
    }
}

package com.jalvinex.sf.server.apps.sfmain.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvinex.sf.server.services.messaging.GenericMessage;
import com.jalvinex.sf.server.services.messaging.TextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/**
 * The mail that the e-mail transport makes of a message.
 */
public class EmailTransportTest {

    private static final Session SESSION = Session.getInstance(new Properties());

    /**
     * The messaging service sends the text and HTML versions of a notification as a generic message whose
     * "Content-Type" property repeats the root part's type without its boundary: the mail keeps the multipart type its
     * parts give, while the other properties become headers.
     */
    @Test
    public void aGenericMessageIsSentAsItsTreeOfParts() throws Exception {
        List<EmailBodyPart> parts = new ArrayList<EmailBodyPart>();
        EmailBodyPart root = EmailBodyPart.getRoot(
            Collections.singletonList(new Header("Content-Type", "multipart/alternative")), "");
        parts.add(root);
        parts.add(root.getChild("text/plain", null, "changed"));
        parts.add(root.getChild("text/html", null, "<b>changed</b>"));
        GenericMessage message = new GenericMessage("artf1001: changed", "changed", parts);
        message.setProperty("Content-Type", "multipart/alternative");
        message.setProperty("X-TeamForge-ItemId", "artf1001");

        MimeMessage mail = EmailTransport.createMail(SESSION, message);
        assertTrue(mail.getContentType(), mail.getContentType().startsWith("multipart/alternative;"));
        assertTrue(mail.getContentType(), mail.getContentType().contains("boundary="));
        assertEquals(2, ((MimeMultipart) mail.getContent()).getCount());
        assertEquals("artf1001", mail.getHeader("X-TeamForge-ItemId")[0]);
    }

    @Test
    public void textWithMultibyteCharactersIsSentInTheSiteCharacterSetBase64() throws Exception {
        TextMessage message = new TextMessage("Grüße\r\n", "Bitte prüfen: 日本", null, null);
        MimeMessage mail = EmailTransport.createMail(SESSION, message);
        assertEquals("text/plain; charset=UTF-8", mail.getContentType());
        assertEquals("base64", mail.getHeader("Content-Transfer-Encoding")[0]);
        assertEquals("Grüße", mail.getSubject());
        assertEquals("Bitte prüfen: 日本", mail.getContent());
    }
}

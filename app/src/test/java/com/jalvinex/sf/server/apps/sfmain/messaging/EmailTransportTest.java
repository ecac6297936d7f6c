package com.jalvinex.sf.server.apps.sfmain.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.GenericMessage;
import com.jalvinex.sf.server.services.messaging.TextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/**
 * The mail that the e-mail transport makes of a message.
 */
public class EmailTransportTest {

    private static final Session SESSION = Session.getInstance(new Properties());

    private static final EmailSource SYSTEM = new EmailSource("System user", "system@localhost");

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

        MimeMessage mail = EmailTransport.createMail(SESSION, message, SYSTEM, InternetAddress.parse("admin@localhost"));
        assertTrue(mail.getContentType(), mail.getContentType().startsWith("multipart/alternative;"));
        assertTrue(mail.getContentType(), mail.getContentType().contains("boundary="));
        assertEquals(2, ((MimeMultipart) mail.getContent()).getCount());
        assertEquals("artf1001", mail.getHeader("X-TeamForge-ItemId")[0]);
    }

    @Test
    public void textWithMultibyteCharactersIsSentInTheSiteCharacterSetBase64() throws Exception {
        TextMessage message = new TextMessage("Grüße\r\n", "Bitte prüfen: 日本", null, null);
        MimeMessage mail = EmailTransport.createMail(SESSION, message, SYSTEM, InternetAddress.parse("admin@localhost"));
        assertEquals("text/plain; charset=UTF-8", mail.getContentType());
        assertEquals("base64", mail.getHeader("Content-Transfer-Encoding")[0]);
        assertEquals("Grüße", mail.getSubject());
        assertEquals("Bitte prüfen: 日本", mail.getContent());
    }

    /** Monitoring sends one message to a batch of users: none of them sees the others' addresses. */
    @Test
    public void severalRecipientsAreBlindCopies() throws Exception {
        Address[] users = InternetAddress.parse("jane@localhost, joe@localhost");
        MimeMessage mail = EmailTransport.createMail(SESSION, new TextMessage("changed", "changed", null, null), SYSTEM,
            users);
        assertNull(mail.getHeader("To"));
        assertArrayEquals(users, mail.getRecipients(RecipientType.BCC));
        assertEquals("System user <system@localhost>", mail.getHeader("From")[0]);
    }
}

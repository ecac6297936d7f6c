package com.galroto.ctf.deploy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Mail: the program renders a mail template, sends the mail through its e-mail transport to GreenMail, and POP3 reads
 * it back from the recipient's mailbox.
 */
public class MailIT {

    private static final int OFFSET = JobsIT.OFFSET;

    /** The mails of a GreenMail mailbox, read over POP3 and deleted there. */
    static List<String> takeMails(String address) throws IOException {
        try (Socket socket = new Socket("localhost", 3110 + OFFSET)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            pop3(in, out, null);
            pop3(in, out, "USER " + address);
            pop3(in, out, "PASS any");
            int count = Integer.parseInt(pop3(in, out, "STAT").split(" ")[1]);
            List<String> mails = new ArrayList<String>();
            for (int i = 1; i <= count; i++) {
                pop3(in, out, "RETR " + i);
                StringBuilder mail = new StringBuilder();
                for (String line = in.readLine(); !".".equals(line); line = in.readLine()) {
                    mail.append(line).append('\n');
                }
                mails.add(mail.toString());
                pop3(in, out, "DELE " + i);
            }
            pop3(in, out, "QUIT");
            return mails;
        }
    }

    private static String pop3(BufferedReader in, Writer out, String command) throws IOException {
        if (command != null) {
            out.write(command + "\r\n");
            out.flush();
        }
        String reply = in.readLine();
        assertTrue(command + ": " + reply, reply.startsWith("+OK"));
        return reply;
    }

    /**
     * The JSON command main/sendHashEmail sends a user the mail with the activation code ("user_welcome"), here from a
     * template that the site overrides in its overrides directory; the test then removes the override, and the server,
     * told to read the template again (ScmListener.invalidateEmailTemplate), sends the stored one.
     */
    @Test
    public void theActivationCodeMailReachesTheUsersMailbox() throws Exception {
        Path template = Paths.get(System.getProperty("wildfly.home"),
            "standalone/data/sf/var/overrides/templates/mail/user_welcome.vm");
        Files.createDirectories(template.getParent());
        Files.write(template, ("##subject\nWelcome, $user.fullName\n##subject\n##body\nHello $user.username\n"
            + "#if($activationCode)Activation code: $activationCode\n#end##body\n").getBytes(UTF_8));
        try {
            String mail = sendHashEmail();
            assertTrue(mail, mail.contains("From: System user <system@localhost>\n"));
            assertTrue(mail, mail.contains("To: Administrator <admin@localhost>\n"));
            assertTrue(mail, mail.contains("Subject: Welcome, Administrator\n"));
            assertTrue(mail, mail.contains("\nHello admin\n"));
        } finally {
            Files.delete(template);
            SoapJobsIT.soap("ScmListener", "invalidateEmailTemplate", SoapJobsIT.requestKey(), "user_welcome");
        }
        String mail = sendHashEmail();
        assertTrue(mail, mail.contains("\nAn account admin was created for you.\n"));
    }

    /** The welcome mail that main/sendHashEmail sends the admin. */
    private static String sendHashEmail() throws Exception {
        takeMails("admin@localhost");
        HttpURLConnection c = (HttpURLConnection)
            new URL("http://localhost:" + (8080 + OFFSET) + "/sf/ctf-api/main/sendHashEmail").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream body = c.getOutputStream()) {
            body.write("{\"username\":\"admin\"}".getBytes(UTF_8));
        }
        try (InputStream answer = c.getInputStream()) {
            assertEquals(")]}',\n\"EmailSent\"", new String(answer.readAllBytes(), UTF_8));
        }
        List<String> mails = takeMails("admin@localhost");
        assertEquals(1, mails.size());
        return mails.get(0);
    }
}

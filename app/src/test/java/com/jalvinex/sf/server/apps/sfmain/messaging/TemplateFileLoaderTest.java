package com.jalvinex.sf.server.apps.sfmain.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvinex.sf.common.configuration.SfConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail templates in the overrides directory (templates/mail/NAME.vm): the subject and the body are the texts between
 * the ##subject and the ##body markers; a file without them gives no template, so the messaging service falls back to
 * the stored one.
 */
public class TemplateFileLoaderTest {

    private static File smOverrides;

    @BeforeClass
    public static void overridesDirectory() throws Exception {
        smOverrides = Files.createTempDirectory("overrides").toFile();
        new File(smOverrides, "templates/mail").mkdirs();
        System.setProperty("sf.config.overridesDir", smOverrides.getPath());
        SfConfiguration.setConfiguration(null);
    }

    @AfterClass
    public static void defaultConfiguration() {
        System.clearProperty("sf.config.overridesDir");
        SfConfiguration.setConfiguration(null);
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(smOverrides, "templates/mail/" + name + ".vm").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void subjectAndBodyAreTheTextsBetweenTheirMarkers() throws Exception {
        write("welcome", "##subject\nWelcome, $user.fullName ##subject\n##body\nCode: $activationCode\n##body\n");
        assertEquals("\nWelcome, $user.fullName ", TemplateList.getSubjectTemplate("welcome"));
        assertEquals("\nCode: $activationCode\n", TemplateList.getBodyTemplate("welcome"));
    }

    @Test
    public void aFileWithoutBodyMarkersGivesNoTemplate() throws Exception {
        write("broken", "##subject\nHello\n##subject\nno body markers\n");
        assertNull(TemplateList.getBodyTemplate("broken"));
        assertNull(TemplateList.getSubjectTemplate("broken"));
    }
}

/*
 * Checks lookups through Localizer and MessageUtil. Placeholders are filled from the arguments,
 * and a locale without its own strings falls back to the base bundle. An unknown key gives null
 * from Localizer but a string marked with "???" on both sides from MessageUtil.renderString.
 */
package com.jalvinex.sf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.types.TaskMgrApplication;

import java.io.File;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Localizer over the string resources descriptor that sf.war ships and the bundles on the class path.
 */
public class LocalizerTest {

    /**
     * Runs once before any test; every lookup below depends on this descriptor, so the path must
     * resolve from the working directory.
     */
    @BeforeClass
    public static void loadShippedDescriptor() throws Exception {
        Localizer.loadStringResource(new File("src/main/webapp/sf/META-INF/sf-string-resources.xml").toURI().toURL());
    }

    @Test
    public void bundleNamedAsTheCodeSpellsItFillsThePlaceholders() {
        assertEquals("User jdoe was created.", Localizer.getLocalizedApplicationString("create_user.message.success",
                new Object[] { "jdoe" }, "sfmain", Locale.ENGLISH));
        // renderString takes the application name and key rather than a bundle name, and formats
        // the number 3 into the message.
        assertEquals("3 tasks were deleted.", MessageUtil.renderString(Locale.ENGLISH, TaskMgrApplication.getName(),
                "delete.task.message.success", new Object[] { 3 }));
    }

    @Test
    public void otherLocalesFallBackToTheBaseBundle() {
        assertEquals("Invalid login.", Localizer.getLocalizedApplicationString("error.invalid-login", "sfmain",
                Locale.GERMANY));
        assertEquals("MM/dd/yyyy", Localizer.getLocalizedCommonString("date.datePattern", new Locale("fr")));
    }

    @Test
    public void unknownKeyIsNullAndRendersMarked() {
        assertNull(Localizer.getLocalizedApplicationString("no.such.key", "tracker", Locale.ENGLISH));
        assertEquals("???no.such.key???", MessageUtil.renderString(Locale.ENGLISH, "tracker", "no.such.key"));
    }
}

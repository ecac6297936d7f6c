/*
 * Loads the mode catalog once for the whole class, then parses text in a named edit mode and
 * checks the HTML that HtmlOutputTokenHandler writes for the tokens.
 */
package studio.calrotor.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import studio.calrotor.syntax.sample.HtmlOutputTokenHandler;

public class ModeLoaderTest {

    @BeforeClass
    public static void loadCatalog() throws IOException {
        // The catalog path is relative, so the tests must run from the app directory.
        ModeLoader.loadModeCatalog("src/main/modes/catalog", false);
    }

    @Test
    public void aCommentOverSeveralLinesStaysACommentOnTheNextLine() {
        HtmlOutputTokenHandler handler = new HtmlOutputTokenHandler();
        // The comment opened on the first line must still be a comment on the second, so the
        // parser's state carries across line ends.
        ModeLoader.parseTokens("<!-- one\ntwo -->\n<a/>", "xml", handler);
        String html = handler.getOutputText();
        assertTrue(html, html.contains("<span class=comment>two</span>"));
        assertTrue(html, html.contains("<span class=reservedWord>a</span>"));
    }

    @Test
    public void anUnknownModeIsRefused() {
        try {
            ModeLoader.parseTokens("x", "cobol", new HtmlOutputTokenHandler());
            fail();
        } catch (IllegalArgumentException e) {
            // The message names the mode that was asked for.
            assertEquals("No such edit mode: cobol", e.getMessage());
        }
    }

    @Test(expected = IOException.class)
    public void aMissingCatalogIsAnError() throws IOException {
        // A catalog path that does not exist throws IOException.
        ModeLoader.loadModeCatalog("src/main/modes/no-catalog", false);
    }
}

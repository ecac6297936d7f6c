package studio.calrotor.syntax.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The syntax highlighter's sample main, run as its users run it: in a directory that holds the mode catalog
 * (app/src/main/modes) under modes/ and the file to highlight as testfile.
 */
public class HtmlSyntaxHighlighterTest {

    @Test
    public void sampleMainPrintsTheTestFileAsHighlightedHtml() throws Exception {
        Path dir = Files.createTempDirectory("syntax");
        Files.createDirectory(dir.resolve("modes"));
        for (String name : new String[] {"catalog", "xml.xml"}) {
            Files.copy(Paths.get("src/main/modes", name), dir.resolve("modes").resolve(name));
        }
        Files.write(dir.resolve("testfile"), "<!-- menu -->\n<item name=\"tea &amp; cake\"/>\n".getBytes(StandardCharsets.UTF_8));

        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), HtmlSyntaxHighlighter.class.getName())
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String html = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, java.waitFor());

        assertTrue(html, html.startsWith("<pre><span class=comment>&lt;!--</span>"));
        assertTrue(html, html.contains("<span class=reservedWord>item</span>"));
        assertTrue(html, html.contains("<span class=operator>=</span><span class=literal>\"</span>"));
        // the text between the marks is escaped, so the entity in the attribute value shows as written
        assertTrue(html, html.contains("<span class=literal>&amp;amp;</span>"));
        assertTrue(html, html.trim().endsWith("</pre>"));
    }
}

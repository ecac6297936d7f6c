/*
 * Writes a small HTML page to a temporary file and checks that filterHtmlHead keeps only the body.
 */
package com.galroto.ctf.base.text;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class HTMLUtilTest {

    @Test
    public void filterHtmlHeadRemovesDoctypeHtmlAndHead() throws Exception {
        File file = File.createTempFile("page", ".html");
        try {
            Files.write(file.toPath(), "<!DOCTYPE html><HTML lang=\"en\"><head><title>t</title></head><body>x</body></html>"
                    .getBytes(StandardCharsets.UTF_8));
            // The doctype, the uppercase HTML start tag with its attribute, the head and the
            // closing html tag are all dropped, so tag case does not matter.
            assertEquals("<body>x</body>", HTMLUtil.filterHtmlHead(file));
        } finally {
            file.delete();
        }
    }
}

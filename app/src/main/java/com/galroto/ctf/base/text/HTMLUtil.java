package com.galroto.ctf.base.text;

import com.galroto.ctf.base.SfSystemException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Static helpers for HTML documents.
 */
public final class HTMLUtil {

    /** The document type declaration, the html tags and the whole head element. */
    private static final Pattern DOCUMENT_FRAME = Pattern.compile(
            "<!DOCTYPE[^>]*>|</?html(\\s[^>]*)?>|<head(\\s[^>]*)?>.*?</head\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private HTMLUtil() {
    }

    /**
     * Reads an HTML file (UTF-8) and removes its document type declaration, its html tags and
     * its head element, so the rest can be included in another page.
     *
     * @return the content of the file without html and head
     */
    public static String filterHtmlHead(File htmlFile) {
        String html;
        try {
            html = new String(Files.readAllBytes(htmlFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SfSystemException("Unable to read " + htmlFile, e);
        }
        return DOCUMENT_FRAME.matcher(html).replaceAll("");
    }
}

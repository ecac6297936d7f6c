package com.jalvinex.sf.common.wiki.parser;

import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * A collection of utilities for the wiki text parser.
 */
public class TextParserUtil {

    /**
     * Indexed by character code. Its 63 slots cover codes 0 to 62, the last being '>'. Slots other
     * than the five set below stay null.
     */
    private static char[][] smSpecialCharactersRepresentation = new char[62 + 1][];

    /**
     * Characters above this never need escaping, and the check keeps the table index in range.
     */
    private final static int HIGHEST_SPECIAL = '>';

    static {
        smSpecialCharactersRepresentation['&'] = "&amp;".toCharArray();
        smSpecialCharactersRepresentation['<'] = "&lt;".toCharArray();
        smSpecialCharactersRepresentation['>'] = "&gt;".toCharArray();
        smSpecialCharactersRepresentation['\"'] = "&#034;".toCharArray();
        smSpecialCharactersRepresentation['\''] = "&#039;".toCharArray();
    }

    /**
     * Only angle brackets are replaced; '&' and quotes pass through. A null text throws.
     */
    public static String escapeXmlMinimal(String text) {
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        return text;
    }

    /**
     * Replaces & < > " and ' with entities, so "a<b" becomes "a&lt;b". Runs of plain characters
     * are copied in bulk.
     */
    public static String escapeXml(String text) {
        StringBuffer s = new StringBuffer();

        final char[] buffer = text.toCharArray();
        final int length = text.length();

        int start = 0;

        // look for first special
        // loop invariant: [start,i> contains no specials
        for (int i = 0; i < length; i++) {
            char c = buffer[i];
            if (c <= HIGHEST_SPECIAL) {
                char[] escaped = smSpecialCharactersRepresentation[c];
                if (escaped != null) {
                    // The pending plain run must be written before the entity to keep the original
                    // order.
                    if (start < i) s.append(buffer, start, i - start); // flush
                    start = i + 1; // new start
                    s.append(escaped); // add entity
                }
            }
        }
        // Copies the tail after the last special character. With no specials, the whole text is
        // copied here once.
        if (start < length) s.append(buffer, start, length - start); // flush

        return s.toString();
    }

    /**
     * Translates the input wiki text for the given project.
     *
     * @param projectPath The project for which this translation applies.
     * @param projectKey  The project ID for which this translation applies.
     * @param text        The text to translate.
     * @param sessionKey  The user session key.
     * @return The text translated.
     */
    public static String translate(ProjectPath projectPath, ProjectKey projectKey, String text,
                                   UserSessionKey... sessionKey) {
        // Null input gives null output.
        if (text == null) {
            return null;
        }
        WikiTranslator translator = WikiHelper.createTranslator(projectPath);
        WikiTranslator ctfEntityTranslator = WikiHelper.createCTFEntityWikiTranslator(projectPath, "");
        WikiContextImpl context = (WikiContextImpl) translator.getContext();
        WikiContextImpl ctfEntityContext = (WikiContextImpl) ctfEntityTranslator.getContext();

        // Special optimized link verifier for SfTextParser.
        SfTextParserLinkVerifier linkVerifier = new SfTextParserLinkVerifier(projectKey, sessionKey);
        context.setLinkVerifier(linkVerifier);
        context.setProjectPath(projectPath);
        ctfEntityContext.setLinkVerifier(linkVerifier);
        ctfEntityContext.setProjectPath(projectPath);
        try {
            // Any Throwable, Errors included, makes this return the input text as given.
            return WikiHelper.translate(translator, ctfEntityTranslator, text);
        } catch (Throwable t) {
            // Fall back to the untranslated text if translation fails
            return text;
        }
    }
}

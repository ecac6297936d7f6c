package com.jalvinex.sf.common.tools;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.FileUtil;
import com.jalvinex.sf.common.util.HtmlSanitizer;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Formatting and escaping helpers for one locale, plus static word-wrapping of HTML text.
 */
public class StringTool {
    private Locale mLocale;

    public StringTool(Locale locale) {
        this.mLocale = locale;
    }

    /**
     * Calls <code>FileUtil.formatFileSize(long, Locale)</code> with this
     * tool's locale.
     * 
     * @see com.galroto.ctf.base.util.FileUtil#formatFileSize(long, java.util.Locale)
     */
    public String formatFileSize(long fileSize) {
        return FileUtil.formatFileSize(fileSize, mLocale);
    }

    public String escapeJs(String orig) {
        String result = StringEscapeUtils.escapeJavaScript(orig);

        // A null or empty result is passed through as is, since there is no "</" to rewrite.
        if (!(StringUtil.isEmpty(result))) {
            // slash should be escaped
            result = result.replaceAll("</", "<\\\\/");
        }

        return result;
    }

    /**
     * A null input gives an empty string. Only CRLF pairs become breaks; a lone "\n" or "\r" is
     * left as is.
     */
    public String convertCRLF(String data) {
        if (data == null) {
            return "";
        }

        data = data.replaceAll("\r\n", "<br/>");

        return data;
    }

    public String escapeHtml(String orig) {
        return StringEscapeUtils.escapeHtml(orig);
    }

    public String unEscapeHtml(String html) {
    	try {
    		html = StringEscapeUtils.unescapeHtml(html);
        } catch (NumberFormatException e) {
        	// malformed numeric entity: return the input unchanged
        }
        return html;
    }

    public static String collapseLines(String s, String delim, int maxlength) {
        return StringUtil.collapseLines(s, delim, maxlength);
    }

    public static String indent(String s, int amount) {
        return StringUtil.indent(s, amount);
    }
    
    public String sanitizeHtml(String html) {
        return HtmlSanitizer.sanitize(html);
    }

// -------------------------------------------------------------------
//              Start of code related to word wrapping
// -------------------------------------------------------------------

    /**
     * A TokenObject represents a token.  It has the countedLength of
     * the token, which is the number of characters counted for the
     * token, as well as the real content.
     */
    private static class TokenObject {
        /**
         * Width the token takes on screen. It can differ from the real length: a tag counts 0, a
         * valid entity counts 1 and a multibyte breakpoint character counts 2.
         */
        private int mCountedLength;
        private StringBuffer mContent;

	public int getCountedLength() {
	    return mCountedLength;
	}

	public void setCountedLength(int countedLength) {
	    this.mCountedLength = countedLength;
	}

	public StringBuffer getContent() {
	    return mContent;
	}

	public void setContent(StringBuffer content) {
	    this.mContent = content;
	}

	public int getRealLength() {
	    return mContent.length();
	}
    }

    /**
     * Extract first token from a string.
     * @param str The string to take a token from.
     * @param pos Starting position of token extraction.
     * @return The parsed token.
     */
    private static TokenObject nextToken(String str, int pos) {
        // Returns either a run of non-breakpoint characters or a single breakpoint item starting
        // at pos. Content is empty only when pos is at or past the end.
        int strlen = str.length();
        int tokenLength = 0;
        TokenObject result = new TokenObject();
        StringBuffer content = new StringBuffer();
        result.setContent(content);
        char currentChar;

        for (; pos < strlen; pos++) {
	    currentChar = str.charAt(pos);
            if (StringUtil.isBreakpointCharacter(currentChar)) {
                // If token is empty, and the current char is also a breakpoint character,
                // it is a breakpoint character or html-tag, and it needs to be returned
                // as an individual token.
                if (content.length() == 0) {
                    int tagEnd;
                    if (currentChar == '<') {
                        // Looks for the closing '>'. If none is found, the '<' falls through and
                        // becomes a one-character token.
                        for (tagEnd = pos; tagEnd < str.length() && str.charAt(tagEnd) != '>'; tagEnd++);
                        if (tagEnd < str.length()) {
                            content.append(str.substring(pos, tagEnd+1));
                            // This appended string contains no printable characters, so the
                            // tokenLength currently remain zero
                            result.setCountedLength(tokenLength);
                            return result;
                        }
                    }
                    else if (currentChar == '&') {
                        int escapeEnd;
                        // A complete entity such as "&amp;" is one token of real length 5 and
                        // counted length 1. Without a ';' or a valid entity, the '&' stands alone.
                        for (escapeEnd = pos + 1; escapeEnd < str.length() && str.charAt(escapeEnd) != ';' && str.charAt(escapeEnd) != '&'; escapeEnd++);
                        if (escapeEnd < str.length() && str.charAt(escapeEnd) == ';') {
                            String htmlEntity = str.substring(pos, escapeEnd+1);
                            // if the text is not a real html-escape, ignore it.
                            if (isValidHtmlEntity(htmlEntity)) {
                                content.append(htmlEntity);
                                tokenLength++;
                                result.setCountedLength(tokenLength);
                                return result;
                            }
                        }
                    }
                    content.append(currentChar);
                    tokenLength++;
                    if (StringUtil.isMultibyteCharacter(currentChar)) {
                        tokenLength++;
                    }
                }
                // A non-empty run stops before the breakpoint character and does not consume it.
                // The next call starts at that character.
                result.setCountedLength(tokenLength);
                return result;
            } else {
                content.append(currentChar);
                tokenLength++;
            }
        }
        result.setCountedLength(tokenLength);
        return result;
    }

    /**
     * Returns true if the given literal is a valid HTML entity (i.e.
     * if <code>StringEscapeUtils.unescapeHtml</code> translates it
     * into a different string) or false if it is not.
     * @param htmlEntityStr The string to check.
     * @return True if the string is a valid html entity; False if not.
     */
    private static boolean isValidHtmlEntity(String htmlEntityStr) {
        if (htmlEntityStr == null || htmlEntityStr.length() == 0) {
            return false;
        }
        // An entity is valid when unescaping changes it. Unrecognised text such as "&foo;" comes
        // back unchanged and is rejected.
        return !htmlEntityStr.equals(StringEscapeUtils.unescapeHtml(htmlEntityStr));
    }

    /**
     * Wrap a String comprised of HTML characters and HTML entities
     * into a multiline string with line breaks whereever necesary.
     * @param str The string to wrap.
     * @return The string with the breaks inserted.
     */
    public static String wordWrap(String str, int targetWidth) {
	return wordWrap(str, targetWidth, "<br/>");
    }


    /**
     * Wrap a String comprised of HTML characters and HTML entities
     * into a multiline string with line breaks whereever necesary.
     * Tokens that are longer than targetWidth are split up.
     * @param str              The string to wrap.
     * @param targetWidth      The width of each line to be returned, in characters.
     * @param delimiter        The delimiter to be used between each line, in stead of <br/>.
     * @return                 The string with the delimiters inserted.
     */
    public static String wordWrap(String str, int targetWidth, String delimiter) {
	int index = 0;
	// index is the read position in str. It advances by each token's real length, or by
	// targetWidth when a token is split, so every character is read exactly once.
	TokenObject token = StringTool.nextToken(str, 0);
        StringBuffer currentLine = new StringBuffer();
	int currentLineCountedLength = 0;
	StringBuffer result = new StringBuffer();
        // An empty token means the end of the string has been reached.
        while (token.getRealLength() > 0) {
	    // A token equal to the delimiter, such as an existing "<br/>" tag, ends the current line
	    // and resets the width count.
	    if (token.getContent().toString().equals(delimiter)) {
		currentLine.append(token.getContent());
		result.append(currentLine);
		currentLine = new StringBuffer();
		currentLineCountedLength = 0;
		index += token.getRealLength();
	    } else if (token.getCountedLength() + currentLineCountedLength <= targetWidth) {
		currentLine.append(token.getContent());
		currentLineCountedLength += token.getCountedLength();
		index += token.getRealLength();
            } else {
		result.append(currentLine);
		// No delimiter is added when the line is empty, so the output never starts with a break.
		if (currentLine.length() != 0) {
                    result.append(delimiter);
		}
		currentLine = new StringBuffer();
		currentLineCountedLength = 0;
		if (token.getCountedLength() <= targetWidth) {
		    currentLine.append(token.getContent());
		    currentLineCountedLength += token.getCountedLength();
		    index += token.getRealLength();
		} else {
		    // An overlong token is cut at targetWidth and the rest is tokenised again on the next
		    // pass. With width 4, "abcdefghij" becomes "abcd<br/>efgh<br/>ij".
		    currentLine.append(token.getContent().substring(0, targetWidth));
		    currentLineCountedLength += targetWidth;
		    index += targetWidth;
		}
            }
	    token = StringTool.nextToken(str, index);
        }
        result.append(currentLine);
        return result.toString();
    }

    // ------------------------------------------------------------------
    //              End of code related to word wrapping
    // ------------------------------------------------------------------

    public String escapeXml(String s) {
		// A null or empty string is returned unchanged.
		if (!StringUtil.isEmpty(s)) {
			return StringEscapeUtils.escapeXml(s);
		} else {
			return s;
		}
    }
}

package com.jalvinex.sf.httptest;

import java.util.Collection;

/**
 * This class encapsulates text together with a collection of links.
 */
public class MarkedUpText {

    private Collection mLinks;

    private String mText;

    public void setLinks(Collection links) {
        this.mLinks = links;
    }

    public void setText(String text) {
        int textLength = text.length();
        text = text.trim();
        // Trimmed characters are replaced by trailing 'a's to keep the original length: "  ab "
        // becomes "abaaa".
        while (text.length() < textLength) {  // Add padding
            text += 'a';
        }
        this.mText = text;
    }

    /**
     * @return the links
     */
    public Collection getLinks() {
        return mLinks;
    }

    /**
     * @return the text
     */
    public String getText() {
        return mText;
    }

}

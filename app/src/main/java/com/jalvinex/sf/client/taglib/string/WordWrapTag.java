/*
 * Overrides the string taglib's word-wrap tag so that wrapping goes through TagUtils.wordWrap,
 * using the tag's width parsed as an integer and its delimiter.
 */
package com.jalvinex.sf.client.taglib.string;

import com.jalvinex.sf.common.util.TagUtils;

public class WordWrapTag extends org.apache.taglibs.string.WordWrapTag {

    private static final long serialVersionUID = -1520572457570786395L;

    public String changeString(String originalString) {
        int width = Integer.parseInt(getWidth());
        String delimiter = getDelimiter();
        return TagUtils.wordWrap(originalString, width, delimiter);
    }


}

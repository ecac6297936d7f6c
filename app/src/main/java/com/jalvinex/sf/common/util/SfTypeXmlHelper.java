package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.InvalidValueException;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Reads typed values from the elements of the application descriptors.
 * <p>
 * Types: "String" (any text) and "SfName" (a name made of letters, digits, "_", "-" and ".",
 * starting with a letter or a digit).
 */
public final class SfTypeXmlHelper {

    private static final String TYPE_STRING = "String";
    private static final String TYPE_SF_NAME = "SfName";

    private static final Pattern SF_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.\\-]*");

    private SfTypeXmlHelper() {
    }

    /**
     * @param parent the element holding the child
     * @param tagName the tag of the child
     * @param typeName the type the text must have
     * @return the text of the child
     * @throws InvalidValueException if the child is missing or its text is not of the type
     */
    public static String getChildElementText(Element parent, String tagName, String typeName) {
        String text = XmlHelper.getChildElementText(parent, tagName);
        if (text == null) {
            throw new InvalidValueException("<" + tagName + ">");
        }
        String value = text.trim();
        if (TYPE_SF_NAME.equals(typeName)) {
            if (!SF_NAME.matcher(value).matches()) {
                throw new InvalidValueException("<" + tagName + "> is not a valid name: " + value);
            }
        } else if (!TYPE_STRING.equals(typeName)) {
            throw new IllegalArgumentException("Unknown type " + typeName);
        }
        return value;
    }
}

package com.jalvinex.sf.server.common.util;

import com.galroto.ctf.applicationregistry.ApplicationRegistry;
import com.galroto.ctf.common.exceptions.InvalidObjectGuidException;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the ids of objects named in free text, such as a commit message.
 */
public final class TextProcessingUtil {

    /** Key of the ObjectKey[] of the ids that name objects of registered types. */
    public static final String GOOD_IDS = "goodids";

    /** Key of the ArrayList of the other id-like words (e.g. "abc_12" or "PROJ-7"). */
    public static final String BAD_IDS = "badids";

    /**
     * An id-like word: a letter, then letters, digits, "_" or "-", holding at least one digit and
     * not ending in "_" or "-".
     */
    private static final Pattern ID_WORD =
            Pattern.compile("(?<![A-Za-z0-9_\\-])[A-Za-z][A-Za-z0-9_\\-]*?[0-9][A-Za-z0-9_\\-]*(?<![_\\-])");

    /** The form of the ids of registered objects: a prefix of letters followed by the number. */
    private static final Pattern OBJECT_ID = Pattern.compile("[A-Za-z]+[0-9]+");

    private TextProcessingUtil() {
    }

    /**
     * Splits the id-like words of a text into object ids and others. Each word is taken once, in
     * the order of the text.
     *
     * @param text the text, may be null
     * @return a HashMap: {@link #GOOD_IDS} to the ObjectKey[] of the words that are ids of objects of
     *         registered types, {@link #BAD_IDS} to the ArrayList of the other id-like words
     */
    public static Map parseText(String text) {
        Set<String> words = new LinkedHashSet<String>();
        if (text != null) {
            Matcher matcher = ID_WORD.matcher(text);
            while (matcher.find()) {
                words.add(matcher.group());
            }
        }
        Set<ObjectKey> goodIds = new LinkedHashSet<ObjectKey>();
        ArrayList<String> badIds = new ArrayList<String>();
        for (String word : words) {
            ObjectKey objectKey = null;
            if (OBJECT_ID.matcher(word).matches()) {
                try {
                    objectKey = ApplicationRegistry.getInstance().getObjectKeyFromGuid(word);
                } catch (InvalidObjectGuidException e) {
                    // not the id of a registered type
                }
            }
            if (objectKey != null) {
                goodIds.add(objectKey);
            } else {
                badIds.add(word);
            }
        }
        HashMap result = new HashMap();
        result.put(GOOD_IDS, goodIds.toArray(new ObjectKey[goodIds.size()]));
        result.put(BAD_IDS, badIds);
        return result;
    }
}

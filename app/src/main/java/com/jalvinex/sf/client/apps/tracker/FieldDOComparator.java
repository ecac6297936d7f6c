package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.services.field.FieldDO;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * A Comparator Class for sorting FieldDO objects . Uses the core name (not
 * translation name).
 */
public class FieldDOComparator implements Comparator {

    Collator mCollator;

    /**
     * Constructor.
     */
    public FieldDOComparator(Locale locale) {
        // The collator is locale-sensitive, so names sort by the locale's rules rather than by raw
        // character codes.
        mCollator = (Collator.getInstance(locale));
    }

    /**
     * Compare 2 FieldDO objects based on their name (core name, not translation name)
     *
     * @param o1 first Object
     * @param o2 second Object
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be FieldDO; anything else fails with ClassCastException.
        String d1 = ((FieldDO) o1).getName();
        String d2 = ((FieldDO) o2).getName();

        // This compares core names, so the order does not follow translated labels.
        return mCollator.compare(d1, d2);
    }
}

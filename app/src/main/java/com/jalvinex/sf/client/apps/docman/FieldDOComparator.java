/*
 * Sorts FieldDO objects by name with a Collator for the given locale, so names order by that
 * locale's rules instead of by raw character codes.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.server.services.field.FieldDO;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FieldDOComparator
    implements Comparator
{

    Collator mCollator;

    public FieldDOComparator(Locale locale)
    {
        // One Collator per comparator, reused for every comparison.
        mCollator = Collator.getInstance(locale);
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        String d1 = ((FieldDO) object1).getName();
        String d2 = ((FieldDO) object2).getName();
        return mCollator.compare(d1, d2);
    }
}

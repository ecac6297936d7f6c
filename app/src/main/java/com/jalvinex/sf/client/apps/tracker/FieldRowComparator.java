/*
 * Orders FieldRow objects by name using the Collator for the given locale, so names sort by that
 * locale's rules rather than by raw character codes.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.services.field.FieldRow;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FieldRowComparator implements Comparator {

	Collator mCollator;

	public FieldRowComparator(Locale locale) {
		mCollator = Collator.getInstance(locale);
	}

	@Override
	public int compare(Object o1, Object o2) {
		String d1 = ((FieldRow)o1).getName();
		String d2 = ((FieldRow)o2).getName();

		return mCollator.compare(d1, d2);
	}
}

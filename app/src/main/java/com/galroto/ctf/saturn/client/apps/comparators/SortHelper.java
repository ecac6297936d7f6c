/*
 * Applies a sequence of sort columns in one of two ways. It either sorts a list in memory with a
 * chain of per-column comparators, or passes each column's mercury field and direction to
 * SortAndFilter.sort. In the in-memory sort, earlier columns take priority and later ones only
 * break ties. It also supplies ready-made comparators for strings, dates and integers.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import com.galroto.ctf.common.pagination.SortAndFilter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;

@Dependent
public class SortHelper<T, U, F extends com.galroto.ctf.common.field.Field, R extends Field<U>> {

    public SortHelper() {
    }

    public void sort(List<U> list, Collection<SortElement<R>> order) {
        List<Comparator<U>> comparators = new ArrayList<Comparator<U>>();

        for ( SortElement<R> sort: order) {
            //a false order reverses the column's comparator (descending)

            comparators.add(new ReverseComparator<U>(sort.getColumn().getComparator(),!sort.isOrder()));
        }

        // Collections.sort is stable, so rows tied on every column keep their previous relative
        // order.
        Collections.sort(list, new CompositeComparator<U>(comparators));

    }

    /**
     * Feeds each column to sort on the accumulated value in collection order, with each call's
     * result going to the next; an empty collection returns defaultValue.
     */
    public SortAndFilter<F, T> applySorts(Collection<SortElement<R>> order, SortAndFilter<F, T> defaultValue) {
        SortAndFilter clonedSortAndFilter = defaultValue;
        for (SortElement<R> sort: order) {
            com.galroto.ctf.common.field.Field mercuryField = sort.getColumn().getMercuryField();
            clonedSortAndFilter = clonedSortAndFilter.sort(mercuryField,sort.isOrder());
        }

        return clonedSortAndFilter;
    }

    /**
     * A Collator at PRIMARY strength in the default locale ignores letter case and accents, so
     * "a", "A" and "á" compare equal.
     */
    public static Comparator<Object> getStringComparator() {
        Collator result = Collator.getInstance();
        result.setStrength(Collator.PRIMARY);

        return result;
    }

    /**
     * Both dates must be non-null, because compareTo is called on the first and reads the second.
     */
    public static Comparator<Date> getDateComparator() {
        return new Comparator<Date>() {

            @Override
            public int compare(Date date1, Date date2) {
                return date1.compareTo(date2);
            }
        };
    }

    /**
     * Both integers must be non-null, because compareTo is called on the first and unboxes the
     * second.
     */
    public static Comparator<Integer> getIntegerComparator() {
        return new Comparator<Integer>() {

            @Override
            public int compare(Integer integer1, Integer integer2) {
                return integer1.compareTo(integer2);
            }
        };
    }
}

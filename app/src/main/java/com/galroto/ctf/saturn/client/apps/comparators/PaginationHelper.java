/*
 * Cuts one page out of a list as a subList view, clamping the end index to the list size.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import java.util.List;

import javax.enterprise.context.Dependent;

@Dependent
public class PaginationHelper {

    public <T> List<T> getPaginatedList(int offSet, int limit, List<T> elements) {
        // Example with 10 elements: offSet 8 and limit 5 give indices 8 to 10, while offSet 12
        // clamps both to 10 and returns an empty list.
        int lastIndex = offSet + limit;

        lastIndex = lastIndex <= elements.size() ? lastIndex: elements.size();
        int firstIndex = offSet <= lastIndex ? offSet : lastIndex;

        //a negative limit returns the first elements, at most 50
        if (limit < 0) {
            firstIndex = 0;
            lastIndex = 50 <= elements.size() ? 50 : elements.size();
        }

        return elements.subList(firstIndex, lastIndex);
    }

}

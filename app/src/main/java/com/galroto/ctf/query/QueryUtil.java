package com.galroto.ctf.query;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.StringJoiner;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;

public class QueryUtil {

    private static final String INTEGER_MASK = "999999999999999999999999999";

    /**
     * Replaces the marker string in the sql query with the quoted values, joined in parts of at most 1000 values.
     *
     * @param query             represents the sql query that needs to modified
     * @param markerString      placeholder in the query that gets replaced by the values
     * @param stringJoiner      joins the parts of values
     * @param values            represents list of values to put into the query
     */
    public static void processInClauseInSQLQuery(StringBuilder query, String markerString, StringJoiner stringJoiner,
                                                 List<String> values) {
        // Each part of up to 1000 values becomes one quoted list, and the caller's joiner combines
        // the parts. Example: a and o'b give 'a', 'o''b'.
        List<List<String>> parts = Lists.partition(values, 1000);
        // With no values nothing is added, and the marker is replaced by the joiner's empty
        // output.
        parts.forEach(part -> {
            StringJoiner pathsString = new StringJoiner("', '", "'", "'");
            //escape single quotes so values stay string literals
            part.forEach(s -> pathsString.add(s.replace("'", "''")));
            stringJoiner.add(pathsString.toString());
        });

        // Only the first occurrence of the marker is replaced. If it is absent, indexOf returns -1
        // and replace throws StringIndexOutOfBoundsException.
        int startIndex = query.indexOf(markerString);
        int endIndex = startIndex + markerString.length();
        query.replace(startIndex, endIndex, stringJoiner.toString());
    }

    /**
     * Constructs an Expression that converts the field value, from its fifth character on, to a number so that it
     * can be sorted as an integer.
     *
     * @param criteriaBuilder  represents criteria builder object
     * @param fieldExpression  represents expression on which the integer conversion need to be applied
     * @return Expression representing the string that can be sorted as integer
     */
    public static Expression getIntegerExpression(CriteriaBuilder criteriaBuilder, Expression fieldExpression) {
        // substring is 1-based, so position 5 skips the first four characters: "abcd1234" becomes
        // "1234" and sorts as 1234. TO_NUMBER is passed to the database as a function call, and
        // the mask allows up to 27 digits.
        return criteriaBuilder.function("TO_NUMBER", Number.class,
                criteriaBuilder.substring(fieldExpression, 5), criteriaBuilder.literal(INTEGER_MASK));
    }
}

package com.galroto.ctf.saturn.client.apps.comparators;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A filter the client sets on one field of a list: the value to filter by. Requests carry
 * filters as a map from the field's JSON name to the filter; in JSON a filter names its kind in
 * its "type" property: "string" ({@link StringFilter}, contains the text), "select"
 * ({@link SelectFilter}, one of the values) or "date" ({@link DateFilter}, on the day). For
 * example <code>{"type":"select","value":["Open","Closed"]}</code>.
 *
 * @param <T> the type of the value
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = StringFilter.class, name = "string"),
    @JsonSubTypes.Type(value = SelectFilter.class, name = "select"),
    @JsonSubTypes.Type(value = DateFilter.class, name = "date")
})
public interface FilterElement<T> {

    /**
     * @return the value to filter by
     */
    T getValue();
}

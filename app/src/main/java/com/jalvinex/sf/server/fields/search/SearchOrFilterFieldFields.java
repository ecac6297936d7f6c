/*
 * Maps search_or_filter_field, one named value per row belonging to a saved search or filter.
 * describe registers id, name and three value columns of different types: String, Date and
 * Boolean. Each column accessor returns field's String for its logical name, and
 * searchOrFilterId() wraps the link to the parent row.
 */
package com.jalvinex.sf.server.fields.search;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the search_or_filter_field table: the field values of saved searches and filters.
 */
public class SearchOrFilterFieldFields extends AbstractFields {

    private static final String TYPE = "Search.SearchOrFilterField";

    public SearchOrFilterFieldFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public SearchOrFilterFieldFields(String path) {
        super(path);
    }

    /**
     * The three value columns are separate, so a reader picks stringValue, dateValue or
     * booleanValue by the expected type. Each of them still comes back as a String.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "search_or_filter_field")
            .column("id", "id", "SearchOrFilterFieldKey")
            .column("name", "name", "String")
            .column("stringValue", "string_value", "String")
            .column("dateValue", "date_value", "Date")
            .column("booleanValue", "boolean_value", "Boolean")
            .link("searchOrFilterId", SearchOrFilterFields.class, "search_or_filter_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String stringValue() {
        return field("stringValue");
    }

    public String dateValue() {
        return field("dateValue");
    }

    public String booleanValue() {
        return field("booleanValue");
    }

    /**
     * Returns the parent's fields rather than an id, through SearchOrFilterFields(String) with the
     * link's path.
     */
    public SearchOrFilterFields searchOrFilterId() {
        return new SearchOrFilterFields(link("searchOrFilterId"));
    }
}

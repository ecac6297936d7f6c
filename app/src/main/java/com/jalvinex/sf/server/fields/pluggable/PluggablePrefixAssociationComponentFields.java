package com.jalvinex.sf.server.fields.pluggable;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the ia_prefix_association table: the id prefixes of integrated applications in projects.
 */
public class PluggablePrefixAssociationComponentFields extends AbstractFields {

    private static final String TYPE = "Pluggable.PluggablePrefixAssociationComponent";

    public PluggablePrefixAssociationComponentFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PluggablePrefixAssociationComponentFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "ia_prefix_association")
            .column("id", "id", "GuidKey")
            .column("prefix", "prefix", "String")
            .link("linkedPluggableId", LinkPluggableComponentFields.class, "prpl_id");
    }

    public String id() {
        return field("id");
    }

    public String prefix() {
        return field("prefix");
    }

    public LinkPluggableComponentFields linkedPluggableId() {
        return new LinkPluggableComponentFields(link("linkedPluggableId"));
    }
}

/*
 * Unpaged collection of required-field entities, one per FieldNamedValueExtension in the input, in
 * the same order. fromFieldValueList builds each item through GetRequiredFieldEntity's factory
 * with the requested version.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.field.FieldNamedValueExtension;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@ApiModel(value = "listRequiredFields", description = "Model to describe about list of required field")
@EntityVersion(1)
public class ListRequiredFieldsEntity extends UnpagedEntityCollection<GetRequiredFieldEntity> {

    public ListRequiredFieldsEntity(final Collection<GetRequiredFieldEntity> items) {
        super(items);
    }

    /**
     * An empty input list yields an empty collection; a null list throws NullPointerException at
     * the loop.
     */
    public static ListRequiredFieldsEntity fromFieldValueList(List<FieldNamedValueExtension> fieldList, int version) {
        List<GetRequiredFieldEntity> items = new ArrayList<>();

        for (FieldNamedValueExtension value : fieldList) {
            // Each item takes the parent field id, children ids, name and value of its extension,
            // so version handling rests with that factory.
            items.add(GetRequiredFieldEntity.fromFieldNamedValueExtenstion(value.getParentFieldId(), value.getChildrenIds(),
                    value.getName(), value.getValue(), version));
        }

        return new ListRequiredFieldsEntity(items);
    }
}

/*
 * Turns an array of field values into an unpaged collection of GetFieldValueEntity items in the
 * same order, each paired with its related values.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@ApiModel(value="listFieldValues",description="Model to describe about list of field values")
@EntityVersion(1)
public class ListFieldValuesEntity extends UnpagedEntityCollection<com.galroto.ctf.rest.entities.GetFieldValueEntity>{
    
    public ListFieldValuesEntity(Collection<com.galroto.ctf.rest.entities.GetFieldValueEntity> items) {
        super(items);
    }
    
    public static ListFieldValuesEntity fromFieldValueList(String fieldId, FieldValueDO[] fieldValueList,
            Map<String, List<String>> relationship, int version) {
        List<com.galroto.ctf.rest.entities.GetFieldValueEntity> items = new ArrayList<com.galroto.ctf.rest.entities.GetFieldValueEntity>();
        // The array must be non-null since it is iterated directly; each value's related list is
        // looked up by its id's GUID, and a null map or an absent key gives null.
        for (FieldValueDO fieldValueDO : fieldValueList) {
            items.add(com.galroto.ctf.rest.entities.GetFieldValueEntity.fromFieldValueDO(fieldValueDO,
                    relationship != null ? relationship.get(fieldValueDO.getId().getGuid()) : null, version));
        }
        return new ListFieldValuesEntity(items);
    }
}

/*
 * Converts an array of field value records into an unpaged collection of field value entities, in
 * array order. Each record is passed on together with its list from the relationship map, looked
 * up by the record's id guid, and with the requested version.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.entities.GetFieldValueEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@ApiModel(value = "listFieldValues", description = "Model to describe about list of field values")
@EntityVersion(1)
public class ListFieldValuesEntity extends UnpagedEntityCollection<GetFieldValueEntity> {

    public ListFieldValuesEntity(Collection<GetFieldValueEntity> items) {
        super(items);
    }

    public static ListFieldValuesEntity fromFieldValueList(String fieldId, FieldValueDO[] fieldValueList,
            Map<String, List<String>> relationship, int version) {
        List<GetFieldValueEntity> items = new ArrayList<GetFieldValueEntity>();
        for (FieldValueDO fieldValueDO : fieldValueList) {
            // A null relationship map passes null for every value, and a guid missing from the map
            // also gives null.
            items.add(GetFieldValueEntity.fromFieldValueDO(fieldValueDO,
                    relationship != null ? relationship.get(fieldValueDO.getId().getGuid()) : null, version));
        }
        return new ListFieldValuesEntity(items);
    }

}
